package connector;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Načítání souborů nastavení a zpráv z komunikačního adresáře */
public class XMLLoader {

    /** Načte text souboru (UTF-8) <br>
     * setupOckovani se čte ze složky ./SystemXML, setupSUKL je setup.xml v adresáři nastavení SÚKL modulu,
     * ostatní z komunikačního adresáře; název bez přípony dostane příponu ".xml" <br>
     * @param name název souboru
     * @return obsah souboru, "" pokud soubor chybí
     */
    public static String loadXML(String name) {
        File file;
        // This is a path relative to the working directory.
        if (name.equals("setupOckovani")) {
            file = new File("./SystemXML", name + ".xml");
        } else if (name.equals("setupSUKL")) {
            file = new File(Identity.SUKL_SETUP_FILE, "setup.xml");
        } else {
            // A name with any dot is kept as it is, e.g. "davka.json"; "davka" becomes
            // "davka.xml".
            file = new File(Identity.COMMUNICATE_FILE, name.contains(".") ? name : name + ".xml");
        }
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            FullReplyDialog.printSystemError("Soubor " + file.getPath() + " nelze načíst",
                    "Zkontrolujte nastavení a název souboru\n" + e.toString(), false);
            // On failure the error dialog is shown and "" is returned, so callers cannot tell a
            // missing file from an empty one.
            return "";
        }
    }
}
