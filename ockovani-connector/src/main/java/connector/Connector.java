package connector;

import java.io.File;
import java.util.Arrays;

/** Hlavní třída connectoru - zjištění vstupních parametrů */

public class Connector {
    
    /**
     * Set only by the sendJSON branch from the second argument; for the other functions it stays
     * null.
     */
    public static RequestType REQUEST_TYPE;
    
    /**
     * @param args Parametry jsou:
     * sendJSON typ(typ požadavku) URI(Cílové URL) JSONName(název zprávy) passw(Heslo do modulu)
     * setEOckovani + 5 parametrů nastavení
     * setEOckovani + 7 parametrů nastavení (včetně nastavení SUKL)
     * changeEOckovani passw(Heslo do modulu)
     * setCertSSL passw(Heslo do modulu)
     */
    public static void main(String[] args) {
        // Both paths are relative to the working directory. sendJSON, changeEOckovani and
        // setCertSSL all require both files to exist.
        File setup = new File("./SystemXML/setupOckovani.xml");
        File store = new File("./SystemXML/UZISStore");
        
        String JSONName = null;
        // Accepts 1 to 12 arguments, counting the function name. Each function then checks its own
        // exact count.
        if (args.length >0 && args.length < 13){
            String function = args[0];
            switch (function) {
                case "sendJSON":                    //sendJSON typ(typ požadavku) URI(Cílové URL) JSONName passw
                    if (setup.exists() && store.exists()){
                        if (args.length == 5){
                            String method = args[1];
                            boolean methodTypeAllowed = true;
                            try {
                                // valueOf is case-sensitive and matches only GET, POST or DELETE.
                                // Any other text, e.g. "post", throws and is reported as an
                                // unknown method.
                                REQUEST_TYPE = RequestType.valueOf(method);
                            } catch (IllegalArgumentException e) {
                                methodTypeAllowed = false;
                            }
                            if (methodTypeAllowed) {
                                String endpoint = args[2];
                                JSONName = args[3];
                                String password = args[4];
                                // Set before Identity is created, since its constructor calls
                                // PasswCrypto.decryptPassw.
                                PasswCrypto.KEY_STORE_PASSW = password;
                                Identity doctor = new Identity();       // Odekódování parametrů z UZIStore
                                // The password must equal the stored module password. On a
                                // mismatch this branch ends without showing any dialog.
                                if (password.equals(doctor.getPasswStore())){   // Nutnost zadat správné heslo do modulu pro přístup k .xml
                                    WaitDialog.printWait();
                                    File storeSSL = new File("./cert/UZISstoreSSL");
                                    // The SSL trust store is created only when the file is
                                    // missing. Later runs reuse the existing one.
                                    if (!storeSSL.exists()) {
                                        SetupConnector.createTrustStore();
                                    }
                                    SetupConnector.setProperties(doctor);
                                    String message = null;
                                    // Only POST loads a message body from JSONName. GET and DELETE
                                    // pass a null message.
                                    if (REQUEST_TYPE == RequestType.POST) {
                                        message = XMLLoader.loadXML(JSONName);
                                   }
                                    WSDLConnection.sendMessage(doctor, endpoint, message, JSONName);
                                }
                            }
                            else {
                                FullReplyDialog.printSystemError("Špatné volání aplikace", "Neznámá metoda pro zaslání zprávy", false);
                            }
                        }
                        else {
                            FullReplyDialog.printSystemError("Špatné volání aplikace", "Chybný počet argumentů", false);   // Chybně nastaven počet parametrů pro sendJSON
                        }
                    }
                    else {
                        FullReplyDialog.printSystemError("Aplikace není nastavena", "Jako první musí být zavolána funkce setEOckovani", false);
                    }           
                    break;
                case "setEOckovani":                // setEOckovani + 5 parametrů
                                                    // setEOckovani + 7 parametrů (včetně nastavení SUKL)
                    if (args.length == 6 || args.length == 8){          // |--->6          |--->8      Počet argumentů pro oba případy kontrola
                        SetupConnector.createSetupXML(Arrays.copyOfRange(args, 1, args.length));
                    }
                    else {
                        // A wrong count here does not show an error dialog. It calls setConnector
                        // with false and no identity instead.
                        SetupConnector.setConnector(false, null);    //Chybný počet parametrů
                    }
                    break;
                case "changeEOckovani":             // changeEOckovani passw(Heslo do modulu)
                    if (setup.exists() && store.exists()){          // Soubory se nastavením musí existovat
                        if (args.length == 2){
                            String password = args[1];
                            PasswCrypto.KEY_STORE_PASSW = password;
                            Identity doctor = new Identity();
                            if (password.equals(doctor.getPasswStore())){    // Nutnost zadat správné heslo do modulu pro přístup k .xml
                                SetupConnector.setConnector(true, doctor);
                            }
                        }
                        else {
                            FullReplyDialog.printSystemError("Špatné volání aplikace", "Chybný počet argumentů", false);   // Chybně nastaven počet parametrů pro changeEOckovani
                        }
                    }
                    else {                                                  // Chybí jeden ze dvou souborů pro nastavení aplikace
                        FullReplyDialog.printSystemError("Aplikace není nastavena", "Jako první musí být zavolána funkce setEOckovani", false);
                    }           
                    break;
                case "setCertSSL":                  // setCertSSL passw(Heslo do modulu)
                    if (setup.exists() && store.exists()){          // Soubory se nastavením musí existovat
                        if (args.length == 2){                       // setCertSSL passw(Heslo do modulu)
                            String passw = args[1];
                            // Unlike the other branches, the password is not compared with the
                            // stored one here. It is only handed to PasswCrypto.
                            PasswCrypto.KEY_STORE_PASSW = passw;
                            ChangeCert.change(true);
                        }
                        else {
                            FullReplyDialog.printSystemError("Špatné volání aplikace", "Chybný počet argumentů", false);   // Chybně nastaven počet parametrů pro setCertSSL
                        }
                    }
                    else {                                                  // Chybí jeden ze dvou souborů pro nastavení aplikace
                        FullReplyDialog.printSystemError("Aplikace není nastavena", "Jako první musí být zavolána funkce setEOckovani", false);
                    }           
                    break;
                default:
                    FullReplyDialog.printSystemError("Daná funkce neexistuje", "Kontaktujte poskytovatele", false);
            }
        } else {   // Chybně nastaven počet parametrů 
            FullReplyDialog.printSystemError("Špatné volání aplikace", "Chybný počet argumentů", false);
        }
    }
}
