package connector;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/** Šifrování a dešifrování hesel klíčem DES uloženým v KeyStore <br>
 * KeyStore je chráněn heslem do modulu
 */
public class PasswCrypto {
    
    /** Heslo ke KeyStore pro otevírání jeho souboru UZISStore */
    public static String KEY_STORE_PASSW = "";           // neploche heslo --> nezobrazovat (heslo do modulu)
    /**
     * createKeystore stores the key under this alias, and getKey reads it back by the same name.
     */
    private static final String KEY_ALIAS = "passwKey";
    
    /**
     * Each call makes a new random DES key and overwrites UZISStore. Passwords encrypted with the
     * previous key can then no longer be decrypted and have to be encrypted again after this.
     */
    public static void createKeystore() throws Exception {
        try {
            // vygenerování klíče
            KeyGenerator generator = KeyGenerator.getInstance("DES");
            generator.init(new SecureRandom());
            SecretKey secretKey = generator.generateKey();
            // vytvoření Keystore
            KeyStore ks = KeyStore.getInstance("JCEKS");
            // The same KEY_STORE_PASSW protects the store file and the key entry; getKey must open
            // both with the same value.
            char[] password = KEY_STORE_PASSW.toCharArray();            // heslo v char
            ks.load(null, password);                                    // inicializace
            // uložení klíče do KeyStore
            KeyStore.SecretKeyEntry skEntry = new KeyStore.SecretKeyEntry(secretKey);
            ks.setEntry(KEY_ALIAS, skEntry, new KeyStore.PasswordProtection(password));
            // vytvoření souboru UZISStore
            FileOutputStream fos = new FileOutputStream("./SystemXML/UZISStore");
            ks.store(fos, password);
            fos.close();
        } catch(Exception ex) {
            throw new Exception(ex);
        }
    }
    
    /**
     * Funkce zašifruje heslo klíčem z KeyStore <br>
     * @param passw password string 
     * @return obsahuje šifrované heslo v Base64
     * @throws Exception Základní typ vyjímky
     */
    public static String encryptPassw(String passw) throws Exception {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, getKey(null));
            // šifrování
            byte[] stringBytes = passw.getBytes("UTF8");
            byte[] raw = cipher.doFinal(stringBytes);
            return Base.encode(raw);
        } catch(Exception ex) {
            throw new Exception(ex);
        }
    }
    
    /**
     * Funkce dešifruje heslo z uložené ve formě Base64 do UTF8 stringu <br>
     * @param passw obsahuje šifrované heslo v Base64
     * @param storePath adresář se souborem Store, kde je klíč k tomuto šifrovanému heslu. null = výchozí UZISStore
     * @return dešifrované heslo jako String v UTF8
     */
    public static String decryptPassw(String passw, String storePath) {
        // Stays null when anything fails, e.g. a different KEY_STORE_PASSW, a missing store or bad
        // Base64. The error dialog then sets its flag and callers receive null.
        String deCipherPassw = null;
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, getKey(storePath));               //Nastaví se typ Cipher
            // dešifrování
            byte[] raw = Base.decode(passw);
            byte[] stringBytes = cipher.doFinal(raw);
            deCipherPassw = new String(stringBytes, "UTF8");
        }
        catch(Exception ex) {
            FullReplyDialog.printSystemError("Špatné heslo lékaře do modulu - jste oprávněný uživatel?",
                    "Opakujte akci.\nPokud problém přetrvává, volejte správce\n" + ex.toString(), false);
        }
        return deCipherPassw;
    }
    
    /** Vrátí SecretKey pro odšifrování hesla <br>
     * @param storePath adresář se souborem Store, null = ./SystemXML/UZISStore
     */
    private static SecretKey getKey(String storePath) throws Exception {
        try {
            String storeFile = null;
            if (storePath == null) {
                storeFile = "./SystemXML/UZISStore";               // výchozí keyStore
            } else {
                // storePath is a folder; the file inside it is always named Store.
                storeFile = storePath + "/Store";
            }
            // otevírání Keystore
            KeyStore ks = KeyStore.getInstance("JCEKS");
            char[] password = KEY_STORE_PASSW.toCharArray();
            try (FileInputStream fis = new FileInputStream(storeFile)) {
                ks.load(fis, password);
            }
            // získaní klíče z Keystore
            KeyStore.SecretKeyEntry skEntry = 
                (KeyStore.SecretKeyEntry) ks.getEntry(KEY_ALIAS, 
                    new KeyStore.PasswordProtection(password));
            return skEntry.getSecretKey();
        }
        catch (Exception ex) {
            throw new Exception(ex);
        }
    }
    
}
