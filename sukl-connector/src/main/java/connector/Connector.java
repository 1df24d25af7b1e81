package connector;

import java.io.File;
import java.util.Arrays;

/**
 *
 * Třída main - řídí celou aplikaci.
 *
 */
public class Connector {

    /**
     * Používá se v celé aplikaci a umožňuje ukládání jednotlivých parametrů
     * hlavní služby ze seznamu parametrů všech služeb.
     */
    public static ServiceType SERVICE_TYPE;

    /**
     * Hlavní vstupní bod.
     *
     * V první řadě se kontroluje, zda-li existuje setupxml (důležitý pro řádné
     * spuštění všech služeb) a jestli existuje složka se zpravidla důležitými
     * certifikáty, u kterých je vyžadováno zadání hesla.
     *
     * Následně se pomocí switche volají jednotlivé funkce, které mají za úkol
     * zasílat XML dokumenty na SÚKL, výpis zaevidovaných předpisů a případnou
     * změnu certifikátů a úvodní nastavení spojovací služby.
     *
     * @param args argumenty příkazové řádky
     * <br>
     * Argumenty jsou - sendJSON METODA URL JSON HESLO_KE_STORE<br>
     * nebo changeConnector HESLO_KE_STORE.<br>
     */
    public static void main(String[] args) {
        File setup = new File("./SystemXML/setup.xml");
        File store = new File("./SystemXML/Store");
        String endpointSuffix = "";
        // Only 1 to 17 arguments get past this check; the longest accepted form is setERecept with
        // exactly 16, so the upper bound leaves headroom and the zero-argument call falls to the
        // error at the end.
        if (args.length > 0 && args.length < 18) {
            String function = args[0];
            switch (function) {
                case "sendXML":
                    //Zkontroluje zda-li existuje SetupXML a složka Store
                    if (setup.exists() && store.exists()) {
                        //Kontroluje zda-li je volání správně z příkazové řádky
                        if (args.length != 4 && args.length != 5) {
                            FullReplyDialog.printSystemError("Špatné volání aplikace", "Chybný počet argumentů", false);
                        } else {
                            String service = args[1];
                            ServiceType[] allowedTypes = ServiceType.values();
                            boolean serviceTypeAllowed = false;
                            //Získá a uloží první parametr - typ hlavní služby (např. eRecept)
                            for (int i = 0; i < allowedTypes.length; i++) {
                                // The service name is matched without regard to case against every
                                // ServiceType name; the loop does not stop at a hit, so if two
                                // names matched case-insensitively the last one would win.
                                if (allowedTypes[i].getName().equalsIgnoreCase(service)) {
                                    // SERVICE_TYPE is a static shared by the whole run and is set
                                    // only here, so any code reading it before this point, or in
                                    // another branch of the switch, sees null.
                                    SERVICE_TYPE = allowedTypes[i];
                                    serviceTypeAllowed = true;
                                }
                            }
                            if (serviceTypeAllowed) {
                                String XMLName;
                                String password;
                               //Kontroluje, zda-li je uvedena přípona endpointu
                                if (args.length == 4) {
                                    XMLName = args[2];
                                    password = args[3];
                                } else {
                                    endpointSuffix = args[2];
                                    XMLName = args[3];
                                    password = args[4];
                                }
                                // The password is stored before Identity is built, because the
                                // comparison on the next lines checks it against what Identity
                                // reports from the store.
                                PasswCrypto.KEY_STORE_PASSW = password;
                                Identity doctor = new Identity();
                                //Ověřuje heslo
                                if (password.equals(doctor.getPasswStore())) {
                                    WaitDialog.printWait();
                                    // Properties are set from the identity before the XML is
                                    // loaded and sent, so loading and sending run with this
                                    // configuration in place.
                                    SetupConnector.setProperties(doctor);
                                    //Načte a zkontroluje daný XML dokument
                                    XMLMessage xml = new XMLMessage(XMLName, XMLLoader.loadXML(XMLName), endpointSuffix);
                                    //Pokud je XML dokument platný, případně ho podepíše a odešle na SÚKL
                                    if (xml.getValid()) {
                                        // Only a message that needs a signature goes through
                                        // SignXML; the rest are sent unchanged.
                                        if (xml.getSignatureRequired()) {
                                            String signedXML = SignXML.sign(xml.getMessage(), doctor);
                                            // SignXML.sign reports failure by returning the text
                                            // "false" instead of a document, so that text is
                                            // compared case-insensitively and never sent.
                                            if (!signedXML.equalsIgnoreCase("false")) {
                                                WSDLConnection.sendXML(doctor,endpointSuffix,signedXML);
                                            } else {
                                                FullReplyDialog.printSystemError("Elektornický podpis neni v pořádku - opakujte akci", "Ujistěte se, zda-li máte platný certifikát\nPokud problém přetrvává, volejte správce", false);
                                            }
                                        } else {
                                            WSDLConnection.sendXML(doctor,endpointSuffix, xml.getMessage());
                                        }
                                    }
                                }
                            } else {
                                FullReplyDialog.printSystemError("Špatné volání aplikace", "Neznámý typ služby pro zaslání zprávy", false);
                            }
                        }
                    } else {
                        FullReplyDialog.printSystemError("Aplikace není nastavena", "Jako první musí být zavolána funkce setERecept", false);
                    }
                    break;
                // Lists registered documents; the only argument after the function name is the key
                // store password.
                case "vypisZalozeneDoklady":
                    //Kontroluje zda-li existuje SetupXML a složka Store
                    if (setup.exists() && store.exists()) {
                        //Kontroluje zda-li je volání správně z příkazové řádky
                        if (args.length == 2) {
                            String password = args[1];
                            PasswCrypto.KEY_STORE_PASSW = password;
                            Identity doctor = new Identity();
                            //Ověřuje heslo
                            if (password.equals(doctor.getPasswStore())) {
                                //Spustí čekací dialog
                                WaitDialog.printWait();
                                //Načítá zaevidované doklady
                                XMLLoader.nactiDoklady();
                            }
                        } else {
                            FullReplyDialog.printSystemError("Špatné volání aplikace", "Chybný počet argumentů", false);
                        }
                    } else {
                        FullReplyDialog.printSystemError("Aplikace není nastavena", "Jako první musí být zavolána funkce setERecept", false);
                    }
                    break;
                // setERecept is the only function that runs without setup.xml and the Store
                // folder, since it creates them; 16 arguments means the function name plus 15
                // setup values, which are passed on without the name.
                case "setERecept":
                    //Kontroluje zda-li je volání správně z příkazové řádky
                    if (args.length == 16) {
                        //Vytvoří setup XML z předaných parametrů
                        SetupConnector.createSetupXML(Arrays.copyOfRange(args, 1, args.length));
                    } else {
                        // Any other argument count opens the interactive setup with no identity,
                        // so it does not fail on a wrong count.
                        SetupConnector.setConnector(false, null);
                    }
                    break;
                case "changeERecept":
                    //Kontroluje zda-li existuje SetupXML a složka Store
                    if (setup.exists() && store.exists()) {
                        //Kontroluje zda-li je volání správně z příkazové řádky
                        if (args.length == 2) {
                            String password = args[1];
                            PasswCrypto.KEY_STORE_PASSW = password;
                            Identity doctor = new Identity();
                            //Ověřuje heslo
                            if (password.equals(doctor.getPasswStore())) {
                                // Unlike setERecept, the change runs with the verified identity
                                // passed in.
                                SetupConnector.setConnector(true, doctor);
                            }
                        } else {
                            FullReplyDialog.printSystemError("Špatné volání aplikace", "Chybný počet argumentů", false);
                        }
                    } else {
                        FullReplyDialog.printSystemError("Aplikace není nastavena", "Jako první musí být zavolána funkce setERecept", false);
                    }
                    break;
                case "setCertCA":
                    //Kontroluje zda-li existuje SetupXML a složka Store
                    if (setup.exists() && store.exists()) {
                        //Kontroluje zda-li je volání správně z příkazové řádky
                        if (args.length == 2) {
                            String passw = args[1];
                            PasswCrypto.KEY_STORE_PASSW = passw;
                            // Certificate changes do not check the password here; it is only
                            // stored for ChangeCert to use, and false selects the CA certificate
                            // while true selects SSL.
                            ChangeCert.change(false);
                        } else {
                            FullReplyDialog.printSystemError("Špatné volání aplikace", "Chybný počet argumentů", false);
                        }
                    } else {
                        FullReplyDialog.printSystemError("Aplikace není nastavena", "Jako první musí být zavolána funkce setERecept", false);
                    }
                    break;
                case "setCertSSL":
                    //Kontroluje zda-li existuje SetupXML a složka Store
                    if (setup.exists() && store.exists()) {
                        //Kontroluje zda-li je volání správně z příkazové řádky
                        if (args.length == 2) {
                            String passw = args[1];
                            PasswCrypto.KEY_STORE_PASSW = passw;
                            ChangeCert.change(true);
                        } else {
                            FullReplyDialog.printSystemError("Špatné volání aplikace", "Chybný počet argumentů", false);
                        }
                    } else {
                        FullReplyDialog.printSystemError("Aplikace není nastavena", "Jako první musí být zavolána funkce setERecept", false);
                    }
                    break;
                case "sendJSON":
                    // odeslat požadavek
                    if (setup.exists() && store.exists()) { 
                        // pro odeslání požadavku je nutné, aby aplikace byla nastavena
                        if (args.length == 5) {
                            String method = args[1];
                            
                            boolean methodTypeAllowed = false;
                            // Only GET, POST and DELETE pass, compared case-insensitively; any
                            // other method shows an error and nothing is sent.
                            if (method.equalsIgnoreCase("GET") || method.equalsIgnoreCase("POST") || method.equalsIgnoreCase("DELETE")) {
                                methodTypeAllowed = true;
                            }
                            if (methodTypeAllowed) {
                                String url = args[2];
                                String JSONName = args[3];
                                String password = args[4];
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
                            String password = args[1];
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
                    FullReplyDialog.printSystemError("Daná funkce neexistuje", "Kontaktujte poskytovatele", false);
                    break;
            }
        } else {
            FullReplyDialog.printSystemError("Špatné volání aplikace", "Chybný počet argumentů", false);
        }
    }
}
