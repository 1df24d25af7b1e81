package connector;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Načítání souborů nastavení a zpráv z komunikačního adresáře.
 *
 */
public class XMLLoader {

    /**
     * Načte text souboru (UTF-8). Soubor nastavení "setup" se čte ze složky
     * ./SystemXML, ostatní z komunikačního adresáře; název bez přípony
     * dostane příponu ".xml".
     *
     * @param name název souboru
     * @return obsah souboru, "" pokud soubor chybí
     */
    public static String loadXML(String name) {
        // Any dot counts as an extension, so "a.b" is used unchanged.
        String fileName = name.contains(".") ? name : name + ".xml";
        // Only the exact name "setup" is read from SystemXML. "setup.xml" comes from the
        // communication directory.
        File file = name.equals("setup") ? new File("./SystemXML", fileName)
                : new File(Identity.COMMUNICATE_FILE, fileName);
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            FullReplyDialog.printSystemError("Soubor " + file.getPath() + " nelze načíst",
                    "Zkontrolujte komunikační adresář a název souboru\n" + e.toString(), false);
            // Returns "" after the error is shown, so callers get an empty text for a missing
            // file.
            return "";
        }
    }

    /**
     * Vypíše doklady uložené v komunikačním adresáři jako *_u.xml.
     */
    public static void nactiDoklady() {
        File[] list = new File(Identity.COMMUNICATE_FILE).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // matches() needs the whole name to fit, so the name must end in "_u.xml".
                return name.matches(".*_u\\.xml");
            }
        });
        StringBuilder vypis = new StringBuilder();
        // listFiles returns null when the directory is missing or cannot be read.
        if (list != null) {
            for (File file : list) {
                // Strips the 6 characters "_u.xml". Example: "doklad1_u.xml" gives "doklad1",
                // which is loaded again as "doklad1_u" plus ".xml".
                String nazev = file.getName().substring(0, file.getName().length() - 6);
                String xml = loadXML(nazev + "_u");
                vypis.append(nazev).append(": IDDokladu ").append(XMLMessage.getElementText("IDDokladu", xml))
                        .append(", IDPodani ").append(XMLMessage.getElementText("IDPodani", xml)).append("\n");
            }
        }
        if (vypis.length() == 0) {
            FullReplyDialog.printSystemReply("Nejsou uloženy žádné založené doklady");
        } else {
            FullReplyDialog.printSystemReply("Založené doklady:\n" + vypis);
        }
    }
}
