package connector;

/**
 * Typ služby SÚKL, na kterou se zpráva zasílá.
 *
 */
public enum ServiceType {

    /**
     * Each constant pairs a service name, passed to sendXML, with the setup.xml element holding
     * its URL. createSetupXML uses the element names when writing the file.
     */
    RECEPT("eRecept", "broker"),
    POUKAZ("ePoukaz", "brokerPoukaz"),
    OCKOVANI("eOckovani", "brokerOckovani");

    /**
     * Název služby, jak se zadává za funkcí sendXML.
     */
    private final String name;
    /**
     * Element souboru setup.xml s adresou služby.
     */
    private final String settingsElement;

    ServiceType(String name, String settingsElement) {
        this.name = name;
        this.settingsElement = settingsElement;
    }

    /**
     * Getr názvu služby.
     *
     * @return název služby (např. eRecept)
     */
    public String getName() {
        return name;
    }

    /**
     * Getr názvu elementu nastavení s adresou služby.
     *
     * @return název elementu v setup.xml
     */
    public String getSettingsElement() {
        return settingsElement;
    }
}
