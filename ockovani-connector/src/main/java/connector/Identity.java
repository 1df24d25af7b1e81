package connector;

/** Třída obsahuje potřebné identity pro zachování komunikace s UZIS, které nastaví konektor <br>
 * Většinou jsou data šifrovaná spolu s klíčem a musí se nejprve dešifrovat
 */
public class Identity {
    
    /**
     * These static fields are overwritten on every construction and are shared by all instances.
     */
    public static String NAME_SW = "";
    public static String COMMUNICATE_FILE;
    public static String SUKL_SETUP_FILE;
    private String passwStore;
    private String nameSSLCert;
    private String passwSSLCert;
    private String fileSSLCert;
    private String broker;
     
    /** Běžný konstruktor třídy <br>
     * Většinou jsou data šifrovaná spolu s klíčem a musí se nejprve dešifrovat 
     */
    public Identity() {
        String xml = XMLLoader.loadXML("setupOckovani");   //Nastavení konektoru
        
        SUKL_SETUP_FILE = XMLMessage.getElementText("suklSetup", xml);
        String xmlSukl;
        String storeForDecrypt;
        // An empty suklSetup means the SSL certificate settings come from the main setup and are
        // decrypted with a null store. Otherwise they are read from setupSUKL and decrypted with
        // the suklSetup value.
        if ("".equals(SUKL_SETUP_FILE)) {
            xmlSukl = xml;
            storeForDecrypt = null;
        } else {
            xmlSukl = XMLLoader.loadXML("setupSUKL");
            storeForDecrypt = SUKL_SETUP_FILE;
        }
        
        NAME_SW = XMLMessage.getElementText("nameSW", xml);
        COMMUNICATE_FILE = XMLMessage.getElementText("communicateFile", xml);
        // The module password is always decrypted with a null store, whatever suklSetup holds.
        passwStore = PasswCrypto.decryptPassw(XMLMessage.getElementText("passwStore", xml), null);

        
        //Certifikát SSL
        nameSSLCert = XMLMessage.getElementText("nameSSLCert", xmlSukl);
        passwSSLCert = PasswCrypto.decryptPassw(XMLMessage.getElementText("passwSSLCert", xmlSukl), storeForDecrypt);
        fileSSLCert = XMLMessage.getElementText("fileSSLCert", xmlSukl);
        
        // The broker is always read from the main setup, never from setupSUKL.
        broker = XMLMessage.getElementText("broker", xml);
    }

    
    //-------getry------------------------------------------------------------------
    
    public String getPasswStore() {
        return passwStore;
    }

    public String getNameSSLCert() {
        return nameSSLCert;
    }

    public String getPasswSSLCert() {
        return passwSSLCert;
    }

    public String getFileSSLCert() {
        return fileSSLCert;
    }

    public String getBroker() {
        return broker;
    }
    
    
}
