package connector;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilenameFilter;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.sourceforge.barbecue.Barcode;
import net.sourceforge.barbecue.BarcodeFactory;
import net.sourceforge.barbecue.BarcodeImageHandler;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Třída zajišťující ukládání informací o úspěšně prezentovaných dokladech
 * a dokladech, které byly z vnitřní databáze vymazány.
 */
public class SavePrescription {
    
    /**
     * Vytvoření a uložení údajů o prezentovaném dokladu
     * @param message - odpověď na zaslanou zprávu (viz. XMLMessage.class).
    */
    
    public static void ulozUdaje(XMLMessage message) {
        // Each presented document leaves two files named after its message: "_u.xml" with the IDs
        // and "_ck.jpg" with the barcode image.
        File dataFile = new File(Identity.COMMUNICATE_FILE + "/" + message.getXMLName() + "_u.xml");
        File barcodeFile = new File(Identity.COMMUNICATE_FILE + "/" + message.getXMLName() + "_ck.jpg");
        String prescriptionID = XMLMessage.getElementText("ID_Dokladu", message.getMessage());
        String deliveryUUID = XMLMessage.getElementText("ID_Podani", message.getMessage());
        // Old files of the same name are removed first, so a resend replaces them instead of
        // leaving stale data.
        if (dataFile.exists()) {
            dataFile.delete();
        }
        if (barcodeFile.exists()) {
            barcodeFile.delete();
        }
        //Obsah XML souboru s údaji o dokladu
        try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

            Document doc = docBuilder.newDocument();
            Element rootElement = doc.createElement("udaje");
            doc.appendChild(rootElement);

            Element destination = doc.createElement("IDPodani");
            destination.appendChild(doc.createTextNode(deliveryUUID));
            rootElement.appendChild(destination);

            Element id = doc.createElement("IDDokladu");
            id.appendChild(doc.createTextNode(prescriptionID));
            rootElement.appendChild(id);
            //Uložení XML souboru
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(dataFile);

            transformer.transform(source, result);
        } catch (ParserConfigurationException pce) {
            FullReplyDialog.printSystemError("Nebyly uloženy udaje dokladu - volejte správce", pce.toString(), false);
        } catch (TransformerException tfe) {
            FullReplyDialog.printSystemError("Nebyly uloženy udaje dokladu - volejte správce", tfe.toString(), false);
        }
        //Vytvoření a uložení čárového kódu s číslem daného dokladu
        try {
            // Spaces are inserted at position 8 first and then at 4 so the earlier insert does not
            // shift the later one; an ID of 12 characters "ABCDEFGHIJKL" becomes "ABCD EFGH IJKL",
            // while an ID shorter than 8 characters throws and no barcode is written.
            String prescriptionIDWithWhitespace = new StringBuilder(prescriptionID).insert(8, " ").insert(4, " ").toString();
            int bottomSpace = 19;
            // The barcode encodes the ID without the spaces; the spaced text is only drawn beneath
            // it for people to read.
            Barcode barcode = BarcodeFactory.createCode128A(prescriptionID);
            barcode.setBarWidth(1);
            barcode.setResolution(150);
            barcode.setDrawingText(false);
            BufferedImage image = BarcodeImageHandler.getImage(barcode);
            // The image is made 19 pixels taller than the barcode to leave a white strip for the
            // text, which is drawn with its baseline 16 pixels below the bars.
            BufferedImage img = new BufferedImage(image.getWidth(), image.getHeight() + bottomSpace, BufferedImage.TYPE_BYTE_GRAY);
            Graphics g = img.getGraphics();
            g.setColor(Color.WHITE);
            // The whole canvas is filled white first, because a new grayscale image starts black
            // and the text strip would otherwise be unreadable.
            g.fillRect(0, 0, image.getWidth(), image.getHeight() + bottomSpace);
            g.drawImage(image, 0, 0, image.getWidth(), image.getHeight(), null);
            g.setFont(new Font("Monospaced", Font.BOLD, 20));
            g.setColor(Color.BLACK);
            g.drawString(prescriptionIDWithWhitespace, 10, image.getHeight() + 16);
            g.dispose();
            ImageIO.write(img, "jpg", barcodeFile);
        } catch (Exception e) {
            FullReplyDialog.printSystemError("System: Nebyl vytvořen čárový kód ", e.toString(), false);
        }
    }
    
    /**
    * Jestliže v databázi existuje záznam prezentovaného dokladu, tato funkce jej vyhledá podle ID a vymaže
    * @param message - odpověď na zaslanou zprávu (viz. XMLMessage.class).
     */
    public static void vymazUdaje(XMLMessage message) {
        String removedPrescriptionUUID = XMLMessage.getElementText("ID_Dokladu", message.getMessage());
        boolean found = false;
        File file = new File(Identity.COMMUNICATE_FILE);
        if (file.exists()) {
            File[] files = file.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // Only data files ending in "_u.xml" are searched, so barcode and response
                    // files are skipped.
                    return name.matches(".*_u\\.xml");
                }
            });
            try {
                // listFiles returns null if the folder cannot be read; that ends in the exception
                // handler below.
                for (int i = 0; i < files.length; i++) {
                    // Cutting 6 characters removes "_u.xml" and leaves the base name shared with
                    // that document's barcode and "_del" marker.
                    String fileName = files[i].getName().substring(0, files[i].getName().length() - 6);
                    String prescriptionUUID = XMLMessage.getElementText("IDDokladu", XMLLoader.loadXML(fileName + "_u"));
                    // Every data file whose document ID matches is deleted, so duplicates are all
                    // removed and each gets its own "_del.xml" marker.
                    if (prescriptionUUID.equals(removedPrescriptionUUID)) {
                        found = true;
                        File dataFile = new File(Identity.COMMUNICATE_FILE + "/" + fileName + "_u.xml");
                        File barcodeFile = new File(Identity.COMMUNICATE_FILE + "/" + fileName + "_ck.jpg");
                        if (dataFile.exists()) {
                            dataFile.delete();
                        }
                        if (barcodeFile.exists()) {
                            barcodeFile.delete();
                        }
                        File deleteFile = new File(Identity.COMMUNICATE_FILE + "/" + fileName + "_del.xml");
                        deleteFile.createNewFile();
                    }
                }
                // If no stored record matched, an empty "_del.xml" marker named after the current
                // message is still created, so a deletion always leaves a marker.
                if (!found) {
                    String previousMessageName = message.getXMLName();
                    File genericDeleteFile = new File(Identity.COMMUNICATE_FILE + "/" + previousMessageName + "_del.xml");
                    genericDeleteFile.createNewFile();
                }
            } catch (Exception e) {
                FullReplyDialog.printSystemError("Chyba mazání z interní databáze - volejte správce", e.toString(), false);
            }
        }
    }
    
    /**
     * Uloží odpověď SÚKLu doplněnou o ID odeslané zprávy
     * @param message - odpověď na zaslanou zprávu (viz. XMLMessage.class).
     */
    public static void ulozOdpovedSuklu(XMLMessage message) {
        try {
            String sufix = "err";
            // A reply with either a fault or a warning is saved as "_err.xml"; only a clean reply
            // is saved as "_resp.xml".
            if(!message.getFault() && !message.getWarning()) {
                sufix = "resp";
            }
            File file = new File(Identity.COMMUNICATE_FILE + "/" + message.getXMLName() + "_" + sufix + ".xml");
            if (file.exists()) {
                file.delete();
            }
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            //Zákaz DOCTYPE brání zpracování externích entit
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            InputSource source = new InputSource(new ByteArrayInputStream(message.getMessage().getBytes("utf-8")));
            source.setEncoding("utf-8");
            Document doc = dbf.newDocumentBuilder().parse(source);
            Element id = doc.createElement("ID_odeslane_zpravy");
            id.appendChild(doc.createTextNode(message.getUUID()));
            // The ID of the sent message is appended as the last child of the reply's first node,
            // so it can be matched to its request.
            doc.getFirstChild().appendChild(id);
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            transformer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
            DOMSource sourceXML = new DOMSource(doc);
            StreamResult result = new StreamResult(file);
            transformer.transform(sourceXML, result);
        } catch (Exception ex) {
            FullReplyDialog.printSystemError("Chyba při ukládání zprávy od SÚKLu - volejte správce", ex.toString(), false);
        }
    }
}
