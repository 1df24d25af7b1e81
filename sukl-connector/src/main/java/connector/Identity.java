package connector;

/**
 * Identita pro komunikaci se systémem, konstanty.
 *
 */
public class Identity {

    /**
     * Název SW, použitý jako titulek oken.
     */
    public static String NAME_SW = "";
    /**
     * Nastavení komunikačního souboru.
     */
    public static String COMMUNICATE_FILE;
    /**
     * Kód pracoviště. Unikátní identifikovatel daného pracoviště a kód zařízení
     * ZUM.
     */
    private final String codeClinic;
    /**
     * UID.
     */
    private final String loginUID;
    /**
     * Heslo k UID.
     */
    private final String passwordUID;
    /**
     * Heslo k souboru store.
     */
    private final String passwStore;
    /**
     * Alias CA certifikátu uloženého v souboru PKCS12.
     */
    private final String nameCACert;
    /**
     * Heslo k certifikátu uloženého v souboru PKCS12.
     */
    private final String passwCACert;
    /**
     * Cesta k PKCS12 souboru.
     */
    private final String fileCACert;
    /**
     * Alias SSL certifikátu uloženého v souboru PKCS12.
     */
    private final String nameSSLCert;
    /**
     * Heslo k certifikátu uloženého v souboru PKCS12.
     */
    private final String passwSSLCert;
    /**
     * Cesta k PKCS12 souboru.
     */
    private final String fileSSLCert;
    /**
     * Adresa broker pro službu Recept.
     */
    private final String broker;
    /**
     * Adresa broker pro službu Poukaz.
     */
    private final String brokerPoukaz;
    /**
     * Adresa broker pro službu Ockovani.
     */
    private final String brokerOckovani;

    /**
     * Bezpečnostní element hlavička.
     */
    private final String authorization;

    /**
     * Konstruktor získávající data ze systémového nastavení.
     */
    public Identity() {
        // Every field is read from the setup file at construction, so each new Identity rereads
        // and decrypts the stored settings.
        String xml = XMLLoader.loadXML("setup");
        codeClinic = XMLMessage.getElementText("kodPracoviste", xml);
        loginUID = XMLMessage.getElementText("loginUID", xml);
        // Passwords are stored encrypted in setup and decrypted here, so
        // PasswCrypto.KEY_STORE_PASSW must be set before construction.
        passwordUID = PasswCrypto.decryptPassw(XMLMessage.getElementText("passwordUID", xml));
        // These two are static, so building any Identity overwrites the software name and
        // communication file for the whole program.
        NAME_SW = XMLMessage.getElementText("nameSW", xml);
        COMMUNICATE_FILE = XMLMessage.getElementText("communicateFile", xml);
        passwStore = PasswCrypto.decryptPassw(XMLMessage.getElementText("passwStore", xml));
        nameCACert = XMLMessage.getElementText("nameCACert", xml);
        passwCACert = PasswCrypto.decryptPassw(XMLMessage.getElementText("passwCACert", xml));
        fileCACert = XMLMessage.getElementText("fileCACert", xml);
        nameSSLCert = XMLMessage.getElementText("nameSSLCert", xml);
        passwSSLCert = PasswCrypto.decryptPassw(XMLMessage.getElementText("passwSSLCert", xml));
        fileSSLCert = XMLMessage.getElementText("fileSSLCert", xml);
        // Each broker address is read from the settings element named by its service type, so
        // renaming that element in ServiceType changes which setup entry is used.
        broker = XMLMessage.getElementText(ServiceType.RECEPT.getSettingsElement(), xml);
        brokerPoukaz = XMLMessage.getElementText(ServiceType.POUKAZ.getSettingsElement(), xml);
        brokerOckovani = XMLMessage.getElementText(ServiceType.OCKOVANI.getSettingsElement(), xml);
        // Credentials for HTTP Basic authentication: login and password joined by a colon and Base
        // encoded, e.g. user "a" with password "b" gives the encoding of "a:b".
        authorization = "BASIC " + Base.encode(loginUID + ":" + passwordUID);
    }

    /**
     * Getr kódu pracoviště.
     *
     * @return kód pracoviště
     */
    public String getCodeClinic() {
        return codeClinic;
    }

    /**
     * Getr UID.
     *
     * @return UID
     */
    public String getLoginUID() {
        return loginUID;
    }

    /**
     * Getr hesla k UID.
     *
     * @return heslo k UID
     */
    public String getPasswordUID() {
        return passwordUID;
    }

    /**
     * Getr hesla k souboru store.
     *
     * @return heslo k souboru store
     */
    public String getPasswStore() {
        return passwStore;
    }

    /**
     * Getr aliasu CA certifikátu uloženého v souboru PKCS12.
     *
     * @return alias CA certifikátu uloženého v souboru PKCS12
     */
    public String getNameCACert() {
        return nameCACert;
    }

    /**
     * Getr hesla k certifikátu uloženého v souboru PKCS12.
     *
     * @return heslo k certifikátu uloženého v souboru PKCS12
     */
    public String getPasswCACert() {
        return passwCACert;
    }

    /**
     * Getr cesty k PKCS12 souboru.
     *
     * @return cesta k PKCS12 souboru
     */
    public String getFileCACert() {
        return fileCACert;
    }

    /**
     * Getr aliasu SSL certifikátu uloženého v souboru PKCS12.
     *
     * @return alias SSL certifikátu uloženého v souboru PKCS12
     */
    public String getNameSSLCert() {
        return nameSSLCert;
    }

    /**
     * Getr hesla k certifikátu uloženého v souboru PKCS12.
     *
     * @return heslo k certifikátu uloženého v souboru PKCS12.
     */
    public String getPasswSSLCert() {
        return passwSSLCert;
    }

    /**
     * Getr cesty k  PKCS12 souboru.
     *
     * @return cesta k  PKCS12 souboru
     */
    public String getFileSSLCert() {
        return fileSSLCert;
    }

    /**
     * Getr adresy broker pro službu Recept.
     *
     * @return adresa brokeru pro službu Recept
     */
    public String getBroker() {
        return broker;
    }

    /**
     * Getr adresy broker pro službu Poukaz.
     *
     * @return adresa brokeru pro službu Poukaz
     */
    public String getBrokerPoukaz() {
        return brokerPoukaz;
    }

    /**
     * Getr adresy broker pro službu Ockovani.
     *
     * @return adresa brokeru pro službu Ockovani
     */
    public String getBrokerOckovani() {
        return brokerOckovani;
    }

    /**
     * Getr bezpečnostního elementu hlavičky.
     *
     * @return authorization
     */
    public String getAuthorization() {
        return authorization;
    }

}
