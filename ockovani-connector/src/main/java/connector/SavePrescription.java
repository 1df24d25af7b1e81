package connector;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/** Třída pro uložení odpovědi od UZIS */
public class SavePrescription {
    
    /** Uloží zprávu odpovědi do souboru <br>
     * Ukládá se jako JSONName_resp.txt v adresáři komunikačního souboru <br>
     * Při již existujícím stejném nejprve smaže <br>
     * @param message zpráva odpovědi
     * @param JSONName název zprávy, podle kterého se pojmenuje soubor
     */
    public static void ulozOdpoved(String message, String JSONName) {
        try {
            // Example: "out" and "msg1" give out/msg1_resp.txt. If Identity was never constructed,
            // COMMUNICATE_FILE is null and the path starts with "null".
            File file = new File(Identity.COMMUNICATE_FILE + File.separator + JSONName + "_resp.txt");
            if(file.exists()) {
                // The result of delete is ignored. FileWriter truncates an existing file anyway.
                file.delete();
            }
            try (FileWriter writer = new FileWriter(file)) {
                try (BufferedWriter bw = new BufferedWriter(writer)){
                    // A null message throws NullPointerException, which the outer catch reports.
                    bw.write(message);
                }
            }
            catch(IOException e) {
                FullReplyDialog.printSystemError("Chyba při ukládání zprávy UZIS - volejte správce",
                    e.toString(), false);
            }
        }
        catch (Exception ex) {
            FullReplyDialog.printSystemError("Chyba při ukládání zprávy od UZIS - volejte správce",
                    ex.toString(), false);
        }
    }
}
