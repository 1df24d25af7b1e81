package connector;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;

/** Čtení údajů ze zpráv a nastavení ve formátu XML */
public class XMLMessage {

    /** Text prvního elementu daného jména <br>
     * @param name lokální název elementu
     * @param xml text XML
     * @return text elementu, "" pokud element neexistuje nebo XML nelze přečíst
     */
    public static String getElementText(String name, String xml) {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Namespace awareness lets the "*" wildcard match by local name, e.g. erp:AppInfoDotaz
            // for "AppInfoDotaz".
            dbf.setNamespaceAware(true);
            // A document with a DOCTYPE fails to parse, and the method returns "".
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Node node = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
                    .getElementsByTagNameNS("*", name).item(0);
            // Only the first match in document order is used; its text includes the text of all
            // descendant elements.
            return node == null ? "" : node.getTextContent();
        } catch (Exception e) {
            return "";
        }
    }
}
