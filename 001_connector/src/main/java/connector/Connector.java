package connector;

import java.io.File;

/**
 * Connector je přenosové řešení které umožňuje ordinaci zakládat, měnit nebo
 * rušit elektronické předpisy bezprostředně při ordinaci pacienta.
 *
 */
public class Connector {
    
    /**
     * Funkce požadavku.
     */
    public static ServiceType SERVICE_TYPE;
    
    /**
     * @param args argumenty programu
     * <br>
     * Argumenty jsou - sendJSON METODA URL JSON HESLO_KE_STORE<br>
     * nebo changeConnector HESLO_KE_STORE.<br>
     */
    public static void main(String[] args) {
        
        // testování existence potřebných systémových souborů - aplikace je nastavena
        File setup = new File("./SystemXML/setup.xml");
        // Both files must exist before either function runs; their absence means setup has not
        // been done and only an error dialog is shown.
        File store = new File("./SystemXML/Store");
        
        // data požadavku
        String url = "";
        String JSONName = null;
        String password;
        
        // Accepts one to five arguments; sendJSON then requires exactly five and changeConnector
        // exactly two, so other counts inside this range are rejected per function.
        if (args.length > 0 && args.length < 6) {
            String function = args[0];
            
            switch (function) {
                case "sendJSON":
                    // odeslat požadavek
                    if (setup.exists() && store.exists()) { 
                        // pro odeslání požadavku je nutné, aby aplikace byla nastavena
                        if (args.length == 5) {
                            String method = args[1];
                            
                            // The returned array is discarded, so this call has no effect on which
                            // methods are accepted.
                            ServiceType.values();
                            boolean serviceTypeAllowed = false;
                            // Only GET, POST and DELETE pass, compared case-insensitively; any
                            // other method shows an error and nothing is sent.
                            if (method.equalsIgnoreCase("GET") || method.equalsIgnoreCase("POST") || method.equalsIgnoreCase("DELETE")) {
                                serviceTypeAllowed = true;
                            }
                            if (serviceTypeAllowed) {
                                url = args[2];
                                JSONName = args[3];
                                password = args[4];
                                // The key store password must be set before Identity is built,
                                // because the constructor decrypts the stored passwords through
                                // PasswCrypto.
                                PasswCrypto.KEY_STORE_PASSW = password;
                                Identity doctor = new Identity();
                                // If the given password does not match the decrypted stored one,
                                // the program does nothing further and shows no dialog.
                                if (password.equals(doctor.getPasswStore())) {
                                    WaitDialog.printWait();
                                    SetupConnector.setProperties(doctor);
                                    String message = null;
                                    // Only POST carries a body; for GET and DELETE the message
                                    // stays null.
                                    if (method.equalsIgnoreCase("POST")) {
                                        message = XMLLoader.loadXML(JSONName);
                                    }
                                    WSDLConnection.sendXML(doctor, url, method, message, JSONName);
                                }
                            } else {
                                FullReplyDialog.printSystemError("\u0160patn\u00e9 vol\u00e1n\u00ed aplikace", "Nezn\u00e1m\u00fd typ slu\u017eby pro zasl\u00e1n\u00ed zpr\u00e1vy", false);
                            }
                        } else {
                            FullReplyDialog.printSystemError("\u0160patn\u00e9 vol\u00e1n\u00ed aplikace", "Chybn\u00fd po\u010det argument\u016f", false);
                        }
                    } else {
                        FullReplyDialog.printSystemError("Aplikace nen\u00ed nastavena", "Jako prvn\u00ed mus\u00ed b\u00fdt zavol\u00e1na funkce setERecept", false);
                    }   
                        break;
                case "changeConnector":
                    // změna konektoru
                    if (setup.exists() && store.exists()) {
                        if (args.length == 2) {
                            password = args[1];
                            PasswCrypto.KEY_STORE_PASSW = password;
                            Identity doctor = new Identity();
                            if (password.equals(doctor.getPasswStore())) {
                                SetupConnector.setConnector(true, doctor);
                            }
                        } else {
                            FullReplyDialog.printSystemError("\u0160patn\u00e9 vol\u00e1n\u00ed aplikace", "Chybn\u00fd po\u010det argument\u016f", false);
                        }
                    } else {
                        FullReplyDialog.printSystemError("Aplikace nen\u00ed nastavena", "Jako prvn\u00ed mus\u00ed b\u00fdt zavol\u00e1na funkce setConnector", false);
                    }   
                        break;
                default:
                    FullReplyDialog.printSystemError("Dan\u00e1 funkce neexistuje", "Kontaktujte poskytovatele", false);
            }
        } else {
            FullReplyDialog.printSystemError("\u0160patn\u00e9 vol\u00e1n\u00ed aplikace", "Chybn\u00fd po\u010det argument\u016f", false);
        }
    }
    
}
