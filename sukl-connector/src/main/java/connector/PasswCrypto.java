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

    /** Heslo ke KeyStore pro otevírání jeho souboru Store */
    public static String KEY_STORE_PASSW = "";           // neploche heslo --> nezobrazovat (heslo do modulu)
    /**
     * createKeystore stores the key under this alias and getKey reads it back; both must use the
     * same alias.
     */
    private static final String KEY_ALIAS = "passwKey";
    /**
     * A relative path, so it resolves against the working directory of the process.
     */
    private static final String STORE_FILE = "./SystemXML/Store";

    /**
     * Writing a new key overwrites the Store file, so passwords encrypted with the old key can no
     * longer be decrypted.
     */
    public static void createKeystore() throws Exception {
        // vygenerování klíče
        KeyGenerator generator = KeyGenerator.getInstance("DES");
        generator.init(new SecureRandom());
        SecretKey secretKey = generator.generateKey();
        // vytvoření Keystore
        KeyStore ks = KeyStore.getInstance("JCEKS");
        char[] password = KEY_STORE_PASSW.toCharArray();
        // Loading from null creates an empty key store to put the new key in.
        ks.load(null, password);
        // uložení klíče do KeyStore
        ks.setEntry(KEY_ALIAS, new KeyStore.SecretKeyEntry(secretKey), new KeyStore.PasswordProtection(password));
        // vytvoření souboru Store
        try (FileOutputStream fos = new FileOutputStream(STORE_FILE)) {
            // The same password protects both the file and the key entry, and getKey opens both
            // with it.
            ks.store(fos, password);
        }
    }

    /**
     * Funkce zašifruje heslo klíčem z KeyStore <br>
     * @param passw heslo
     * @return šifrované heslo v Base64
     * @throws Exception Základní typ vyjímky
     */
    public static String encryptPassw(String passw) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, getKey());
        // The password is encrypted as UTF-8 bytes and the ciphertext is returned as Base64 text,
        // so it can be stored as a string.
        return Base.encode(cipher.doFinal(passw.getBytes("UTF8")));
    }

    /**
     * Funkce dešifruje heslo uložené ve formě Base64 do UTF8 stringu <br>
     * @param passw šifrované heslo v Base64
     * @return dešifrované heslo, null při špatném hesle do modulu
     */
    public static String decryptPassw(String passw) {
        String deCipherPassw = null;
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, getKey());
            // Any failure, such as a wrong module password or a damaged value, returns null after
            // the error dialog; that dialog also blocks later replies.
            deCipherPassw = new String(cipher.doFinal(Base.decode(passw)), "UTF8");
        } catch (Exception ex) {
            FullReplyDialog.printSystemError("Špatné heslo lékaře do modulu - jste oprávněný uživatel?",
                    "Opakujte akci.\nPokud problém přetrvává, volejte správce\n" + ex.toString(), false);
        }
        return deCipherPassw;
    }

    /** Vrátí SecretKey ze souboru ./SystemXML/Store */
    private static SecretKey getKey() throws Exception {
        // The key store is read from disk again on every encrypt and decrypt call.
        KeyStore ks = KeyStore.getInstance("JCEKS");
        char[] password = KEY_STORE_PASSW.toCharArray();
        try (FileInputStream fis = new FileInputStream(STORE_FILE)) {
            ks.load(fis, password);
        }
        KeyStore.SecretKeyEntry skEntry =
                (KeyStore.SecretKeyEntry) ks.getEntry(KEY_ALIAS, new KeyStore.PasswordProtection(password));
        return skEntry.getSecretKey();
    }
}
