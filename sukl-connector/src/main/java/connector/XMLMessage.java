package connector;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Zpráva XML - požadavek zasílaný na SÚKL nebo odpověď SÚKL na něj.
 *
 */
public class XMLMessage {

    /**
     * Poslední vytvořený požadavek, na který se čeká odpověď.
     */
    public static XMLMessage REQUEST;

    private final String XMLName;
    private final String message;
    private boolean valid;
    private String rootElement = "";
    private String UUID = "";
    private String replyTo = "";
    private boolean fault;
    private boolean warning;
    private String faultNumber = "";
    private String faultDescription = "";

    /**
     * Konstruktor požadavku načteného z komunikačního adresáře.
     *
     * @param XMLName název souboru zprávy
     * @param message text zprávy
     * @param endpointSuffix přípona adresy služby (adresu skládá WSDLConnection)
     */
    public XMLMessage(String XMLName, String message, String endpointSuffix) {
        this.XMLName = XMLName;
        this.message = message;
        Document doc = read();
        if (valid) {
            // The first ID_Zpravy at any depth and in any namespace. UUID stays "" when the
            // message is invalid.
            UUID = text(doc.getDocumentElement(), "ID_Zpravy");
        }
        // Every request, even an invalid one, replaces REQUEST, so replies attach to the latest
        // request.
        REQUEST = this;
    }

    /**
     * Konstruktor odpovědi SÚKL na požadavek.
     *
     * @param message text odpovědi
     * @param request požadavek, na který odpověď přišla
     */
    public XMLMessage(String message, XMLMessage request) {
        // A reply inherits the request's file name and UUID, and replyTo holds the request's root
        // element name.
        this.XMLName = request.getXMLName();
        this.message = message;
        this.UUID = request.getUUID();
        this.replyTo = request.getRootElement();
        Document doc = read();
        if (valid) {
            // chyba nebo varování, jejich kód a popis
            Element notice = first(doc, "Fault");
            fault = notice != null;
            if (notice == null) {
                notice = first(doc, "Varovani");
                warning = notice != null;
            }
            if (notice != null) {
                // Kod and Popis are searched only inside the notice element.
                faultNumber = text(notice, "Kod");
                faultDescription = text(notice, "Popis");
            }
        }
    }

    /**
     * Načtení zprávy, kontrola platnosti a zjištění kořenového elementu.
     */
    private Document read() {
        try {
            Document doc = parse(message);
            // For SOAP this is the name of the first element in Body, not "Envelope".
            rootElement = requestElement(doc).getLocalName();
            valid = true;
            return doc;
        } catch (Exception e) {
            // On failure valid stays false and null is returned, so callers must check valid
            // before using the document.
            FullReplyDialog.printSystemError("Zpráva " + XMLName + " není platný XML dokument", e.toString(), false);
            return null;
        }
    }

    /**
     * Rozparsování textu XML (s jmennými prostory, bez DOCTYPE).
     *
     * @param xml text XML
     * @return dokument
     * @throws Exception chyba formátu
     */
    static Document parse(String xml) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        // Any document with a DOCTYPE fails to parse, so no DTD or external entity is processed.
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Element požadavku: první element v SOAP Body, jinak kořen dokumentu.
     *
     * @param doc dokument
     * @return element požadavku
     */
    static Element requestElement(Document doc) {
        // Body is matched in any namespace. Whitespace text nodes are skipped, and an empty Body
        // falls back to the root.
        Element body = first(doc, "Body");
        if (body != null) {
            for (Node node = body.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof Element) {
                    return (Element) node;
                }
            }
        }
        return doc.getDocumentElement();
    }

    private static Element first(Document doc, String localName) {
        // "*" matches any namespace, and the first match is in document order. Returns null when
        // there is no match.
        return (Element) doc.getElementsByTagNameNS("*", localName).item(0);
    }

    private static String text(Element parent, String localName) {
        NodeList list = parent.getElementsByTagNameNS("*", localName);
        // Takes the first match at any depth, not only a direct child.
        return list.getLength() > 0 ? list.item(0).getTextContent() : "";
    }

    /**
     * Text prvního elementu daného jména.
     *
     * @param name lokální název elementu
     * @param xml text XML
     * @return text elementu, "" pokud element neexistuje nebo XML nelze přečíst
     */
    public static String getElementText(String name, String xml) {
        try {
            Element element = first(parse(xml), name);
            return element == null ? "" : element.getTextContent();
        } catch (Exception e) {
            return "";
        }
    }

    public boolean getValid() {
        return valid;
    }

    /**
     * Požadavek na založení, změnu nebo zrušení dokladu se podepisuje.
     *
     * @return true, pokud je nutný elektronický podpis
     */
    public boolean getSignatureRequired() {
        // A prefix test on the local name. An invalid message has rootElement "", so no signature
        // is required.
        return rootElement.startsWith("Zalozeni") || rootElement.startsWith("Zmena") || rootElement.startsWith("Zruseni");
    }

    public String getMessage() {
        return message;
    }

    public String getXMLName() {
        return XMLName;
    }

    public String getRootElement() {
        return rootElement;
    }

    public String getUUID() {
        return UUID;
    }

    public String getReplyTo() {
        return replyTo;
    }

    public boolean getFault() {
        return fault;
    }

    public boolean getWarning() {
        return warning;
    }

    public String getFaultNumber() {
        return faultNumber;
    }

    public String getFaultDescription() {
        return faultDescription;
    }
}
