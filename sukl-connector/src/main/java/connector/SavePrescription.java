/*
 * Writes the files that record submitted receipts and replies into the exchange directory
 * Identity.COMMUNICATE_FILE. ulozUdaje saves a small XML with the submission and document IDs and
 * a JPEG barcode of the document ID. vymazUdaje later finds saved XML files by their stored
 * document ID, deletes them with their images and leaves a _del.xml marker. The two reply savers
 * write SUKL replies as _resp or _err XML and UZIS replies as _resp text. Each file name is the
 * message name plus a suffix, and any file already there is deleted before writing; caught
 * failures go to FullReplyDialog.printSystemError.
 */
package connector;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;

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
 * 
 * Class for the saving of data
 *
 */
public class SavePrescription {
	
/**
 * 
 * Saves the receipt data
 * 
 * @param message       The message containing the relevant data
 */	
    public static void ulozUdaje(XMLMessage message) {
	// Both output names come from the message name: for "abc" they are abc_u.xml and abc_ck.jpg.
	// vymazUdaje depends on exactly these suffixes to find and remove them.
	File fXml = new File(Identity.COMMUNICATE_FILE + File.separator + message.getXMLName() + "_u.xml");
	File fImage = new File(Identity.COMMUNICATE_FILE + File.separator + message.getXMLName() + "_ck.jpg");
	// Both IDs are read from the incoming message text; ID_Dokladu also becomes the barcode
	// content.
	String idDokl = XMLMessage.getElementText("ID_Dokladu", message.getMessage());
	String idPodani = XMLMessage.getElementText("ID_Podani", message.getMessage());		
        		
	//remove old files
	if (fXml.exists()) {
            fXml.delete();
        }
	if (fImage.exists()) {
            fImage.delete();
        }		
		
	//create XML file
	try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

            // root element
            Document doc = docBuilder.newDocument();
            // The document is the root udaje holding IDPodani and IDDokladu; vymazUdaje reads
            // IDDokladu back to match a delete request.
            Element rootElement = doc.createElement("udaje");
            doc.appendChild(rootElement);

            // id
            Element el = doc.createElement("IDPodani");
            el.appendChild(doc.createTextNode(idPodani));
            rootElement.appendChild(el);
            
            el = doc.createElement("IDDokladu");
            el.appendChild(doc.createTextNode(idDokl));
            rootElement.appendChild(el);
		
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(fXml);		
		
            transformer.transform(source, result);
            
            } catch (ParserConfigurationException pce) {
                FullReplyDialog.printSystemError("Nebyly uloženy udaje dokladu - volejte správce", pce.toString(), false);
            } catch (TransformerException tfe) {
                FullReplyDialog.printSystemError("Nebyly uloženy udaje dokladu - volejte správce", tfe.toString(), false);
            }
															
	//create image	
        try {
            // The space at 8 is inserted first, so the insert at 4 still refers to original
            // positions: "ABCDEFGHIJKL" becomes "ABCD EFGH IJKL". An ID shorter than 8 characters
            // throws here, the catch below reports it, and no image is written.
            String idDoklText = new StringBuilder(idDokl).insert(8, " ").insert(4, " ").toString();
            // Extra pixel rows added below the bars for the text line; the baseline at bar height
            // + 16 stays inside this strip.
            int iSpaceBottom = 19;
            Barcode b;
            b = BarcodeFactory.createCode128A(idDokl);
            b.setBarWidth(1);
            b.setResolution(150);
            // The library's own caption is off because the spaced ID is drawn by hand below the
            // bars.
            b.setDrawingText(false);
            BufferedImage bImg = BarcodeImageHandler.getImage(b);				
            // A new image starts with all pixels zero (black), so the whole canvas is filled white
            // before the bars are copied onto its top.
            BufferedImage img = new BufferedImage(bImg.getWidth(), bImg.getHeight() + iSpaceBottom, BufferedImage.TYPE_BYTE_GRAY);
            Graphics g = img.getGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, bImg.getWidth(), bImg.getHeight() + iSpaceBottom);				
            g.drawImage(bImg, 0, 0, bImg.getWidth(), bImg.getHeight(), null);
            g.setFont(new Font("Monospaced", Font.BOLD, 20));
            g.setColor(Color.BLACK);
            g.drawString(idDoklText,10 ,bImg.getHeight() + 16);
            g.dispose();
            // The grayscale composite is written as JPEG; any exception from building or writing
            // it is reported and does not affect the XML already saved.
            ImageIO.write(img, "jpg", fImage);
        } catch(Exception e) {
            FullReplyDialog.printSystemError("System: Nebyl vytvořen čárový kód ", e.toString(),false);
	}	      	
    }

    /**
     * 
     * Deletes the saved receipt data
     * 
     * @param message       The received message, containing the data that determines what data was saved
     */	
    public static void vymazUdaje(XMLMessage message) {
        // Only the document ID is used to match saved receipts; the submission ID is ignored.
        String idDokl = XMLMessage.getElementText("ID_Dokladu", message.getMessage());
		
        boolean nalezen = false;
        //search saved data files
        File fDir = new File(Identity.COMMUNICATE_FILE);
        if (fDir.exists()) {
            File[] list = fDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // Keeps only files ending in _u.xml, the files written by ulozUdaje.
                    return name.matches(".*_u\\.xml");
                }
            });
			
            try {
                for (int i = 0; i < list.length; i++) {
                    // Strips the 6-character "_u.xml" suffix: "abc_u.xml" gives the base name
                    // "abc", used for the loader and for the related file names.
                    String nazev = list[i].getName().substring(0, list[i].getName().length() - 6);
                    String idDokladSoubor = XMLMessage.getElementText("IDDokladu", XMLLoader.loadXML(nazev + "_u"));
                    // The loop does not stop at the first match, so every saved file with this
                    // document ID is removed and gets its own marker.
                    if (idDokladSoubor.equals(idDokl)) {
                        nalezen = true;
                        File fXml = new File(Identity.COMMUNICATE_FILE + File.separator + nazev + "_u.xml");
                        File fImage = new File(Identity.COMMUNICATE_FILE + File.separator + nazev + "_ck.jpg");

                        //remove saved files of the receipt
                        if (fXml.exists()) {
                            fXml.delete();
                        }
                        if (fImage.exists()) {
                            fImage.delete();
                        }

                        //create confirm file
                        File f = new File(Identity.COMMUNICATE_FILE + "/" + nazev + "_del.xml");
                        // The empty _del.xml marker confirms the deletion; createNewFile returns
                        // false without error if the marker already exists.
                        f.createNewFile();
                    }
					
                }
					
                // With no match, a marker is still created, named after the incoming message
                // instead of a saved file.
                if (nalezen == false) {	
                    String nazev = message.getXMLName();	
					
                    File f = new File(Identity.COMMUNICATE_FILE + "/" + nazev  + "_del.xml");
                    f.createNewFile();
				
                }
            } catch (Exception e) {
                // Any exception, including one from a single unreadable saved file, ends the loop
                // and leaves later files unchecked.
                FullReplyDialog.printSystemError("Chyba mazání z interní databáze - volejte správce", e.toString(), false);
            }
        }		
    }	
	
    /**
     * 
     * Saves the reply from SUKL, containing either a confirmation or an error message
     * 
     * @param message       The reply message received from SUKL
     */
    public static void ulozOdpovedSuklu(XMLMessage message) {
        try {
            String suffix = "err";
            // Only a reply with neither fault nor warning counts as "resp"; warnings are saved as
            // errors.
            if ((message.getFault() == false) && (message.getWarning() == false)) {
                suffix = "resp";        
            }          
            // For message name "abc" with a fault this is abc_err.xml.
            File f = new File(Identity.COMMUNICATE_FILE + File.separator + message.getXMLName() + "_" + suffix + ".xml");
            if (f.exists()) {
                f.delete();            
            }
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            // reject DOCTYPE declarations to prevent external entity resolution
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // The text is encoded as UTF-8 and the source declares UTF-8, so the parser decodes
            // the same bytes it was given.
            InputSource is = new InputSource(new ByteArrayInputStream(message.getMessage().getBytes("utf-8")));
            is.setEncoding("utf-8");
            Document doc = dbf.newDocumentBuilder().parse(is);
		
            Element el = doc.createElement("ID_odeslane_zpravy");
            el.appendChild(doc.createTextNode(message.getUUID()));
            // The UUID of the sent message is appended under the document's first child, linking
            // the saved reply to its request.
            doc.getFirstChild().appendChild(el);
		
            Transformer transformer = TransformerFactory.newInstance().newTransformer();		
            // Output is indented by 2 spaces; the indent-amount key is the Apache XSLT property
            // name.
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            transformer.setOutputProperty("encoding", "utf-8");
		
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(f);		
            transformer.transform(source, result);
        } catch (Exception ex) {
            FullReplyDialog.printSystemError("Chyba při ukládání zprávy od SÚKLu - volejte správce", ex.toString(), false);
        }
    }	
	
    /**
     * 
     * Saves the reply from UZIS, containing either a confirmation or an error message
     * 
     * @param message       The reply message received from UZIS
     * @param JSONName      The original file that generated the confirmation message
     */
    public static void ulozOdpoved(String message, String JSONName) {
        try {
            // "_resp" goes before the last dot, so "rec.json" becomes "rec_resp.json"; a name
            // without a dot is kept unchanged and the reply is written under that same name.
            File f = new File(Identity.COMMUNICATE_FILE + File.separator + replaceLast(JSONName, ".", "_resp."));
            if (f.exists()) {
                f.delete();  
            }
            
            // Try-with-resources closes both writers; IOException is reported by the inner catch,
            // while the outer catch handles anything else.
            try (FileWriter fw = new FileWriter(f)) {
                try (BufferedWriter bw = new BufferedWriter(fw)) {
                    bw.write(message);
                }
            } catch (IOException ioe) {
                FullReplyDialog.printSystemError("Chyba při ukládání zprávy UZIS - volejte správce", ioe.toString(), false);            
            }
        } catch (Exception ex) {
            FullReplyDialog.printSystemError("Chyba při ukládání zprávy od UZIS - volejte správce", ex.toString(), false);
        }
    }
	
    /**
     * 
     * Replaces a substring within a string that appears last with a new substring
     * 
     * @param string        The string with the substring to be replaced
     * @param toReplace     The substring to be replaced
     * @param replacement   The substring to replace with
     * @return              The resulting string, or the original string if the substring is not found
     */
    private static String replaceLast(String string, String toReplace, String replacement) {
        // lastIndexOf picks the final occurrence: "a.b.json" with "." gives pos 3 and the result
        // "a.b_resp.json".
        int pos = string.lastIndexOf(toReplace);
        if (pos > -1) {
            return string.substring(0, pos) 
                 + replacement 
                 + string.substring(pos + toReplace.length());
         } else {
            return string;
         }
    }
}
