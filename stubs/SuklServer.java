// Stand-in for SÚKL's SOAP services (eRecept, ePoukaz, eOčkování), not the real server: a small working
// replacement so that the SÚKL connector's sendXML can run here. HTTPS on localhost, a client certificate
// is required, HTTP Basic login checked against the one given at start, documents kept in memory.
// A request is the SOAP Body's first element XxxDotaz; the answer is XxxOdpoved in the same namespace.
// Each URL path is a service with its own documents: Zalozeni… stores a document under a new ID_Dokladu,
// Zmena…, Zruseni… and Nacteni… act on the ID_Dokladu sent. Create, change and cancel must carry a valid XML signature. Errors are SOAP Faults (HTTP 500) with
// detail/Chyba/Kod and Popis; a document stored twice with the same content gets a Varovani.
// Usage: java stubs/SuklServer.java PORT KEYSTORE.p12 STOREPASS LOGIN PASSWORD   (PORT 0 = any free port)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SuklServer {

    static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ0123456789";
    static final SecureRandom RANDOM = new SecureRandom();
    /** service path + " " + ID_Dokladu -> the stored request element (without its signature); each service keeps its own */
    static final Map<String, Element> DOCUMENTS = new ConcurrentHashMap<>();

    /** A request that ends in a SOAP Fault. */
    static class Fault extends Exception {
        final String code;

        Fault(String code, String description) {
            super(description);
            this.code = code;
        }
    }

    public static void main(String[] args) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.setHttpsConfigurator(tls(args[1], args[2]));
        String login = Base64.getEncoder().encodeToString((args[3] + ":" + args[4]).getBytes(StandardCharsets.UTF_8));
        server.createContext("/", exchange -> {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6) || !auth.substring(6).equals(login)) {
                send(exchange, 401, "text/plain", "Unauthorized");
                return;
            }
            Document request = null;
            try {
                request = parse(exchange.getRequestBody());
                send(exchange, 200, "text/xml; charset=utf-8", answer(exchange.getRequestURI().getPath() + " ", request));
            } catch (Fault fault) {
                send(exchange, 500, "text/xml; charset=utf-8", fault(request, fault));
            } catch (Exception e) {
                send(exchange, 500, "text/xml; charset=utf-8", fault(request, new Fault("CHYBA_ZPRAVY", "Zprávu nelze zpracovat: " + e)));
            }
        });
        server.start();
        System.out.println("SuklServer https://localhost:" + server.getAddress().getPort());
    }

    /** Carries out the request and builds the answer envelope. */
    static String answer(String service, Document request) throws Exception {
        Element dotaz = requestElement(request);
        String name = dotaz.getLocalName();
        if (!name.endsWith("Dotaz")) {
            throw new Fault("CHYBA_ZPRAVY", "Neznámý požadavek " + name);
        }
        boolean create = name.startsWith("Zalozeni");
        boolean change = name.startsWith("Zmena");
        boolean cancel = name.startsWith("Zruseni");
        boolean read = name.startsWith("Nacteni");
        if (!(create || change || cancel || read)) {
            throw new Fault("CHYBA_ZPRAVY", "Neznámý požadavek " + name);
        }
        if ((create || change || cancel) && !signed(dotaz)) {
            throw new Fault("CHYBA_PODPISU", "Elektronický podpis chybí nebo není platný");
        }
        NodeList signatures = dotaz.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        if (signatures.getLength() > 0) {
            signatures.item(0).getParentNode().removeChild(signatures.item(0));
        }
        Document doc = newDocument();
        Element odpoved = element(doc, dotaz, name.substring(0, name.length() - 5) + "Odpoved");
        String id = create ? newId(12) : text(dotaz, "ID_Dokladu");
        if (!create && !DOCUMENTS.containsKey(service + id)) {
            throw new Fault("CHYBA_DOKLADU", "Doklad s ID_Dokladu '" + id + "' neexistuje");
        }
        String duplicate = null;
        for (Map.Entry<String, Element> stored : DOCUMENTS.entrySet()) {
            if (create && stored.getKey().startsWith(service) && content(stored.getValue()).equals(content(dotaz))) {
                duplicate = stored.getKey().substring(service.length());
            }
        }
        append(doc, odpoved, dotaz, "ID_Dokladu", id);
        if (create || change) {
            DOCUMENTS.put(service + id, dotaz);
            append(doc, odpoved, dotaz, "ID_Podani", newId(16));
        } else if (cancel) {
            DOCUMENTS.remove(service + id);
        } else {
            for (Node node = DOCUMENTS.get(service + id).getFirstChild(); node != null; node = node.getNextSibling()) {
                odpoved.appendChild(doc.importNode(node, true));
            }
        }
        if (duplicate != null) {
            Element varovani = append(doc, odpoved, dotaz, "Varovani", null);
            append(doc, varovani, dotaz, "Kod", "VAROVANI_DUPLICITA");
            append(doc, varovani, dotaz, "Popis", "Doklad se stejným obsahem je již uložen pod ID_Dokladu " + duplicate);
        }
        return envelope(doc, odpoved);
    }

    /** The SOAP Fault for a request that failed. */
    static String fault(Document request, Fault fault) {
        try {
            Element dotaz = request == null ? null : requestElement(request);
            Document doc = newDocument();
            Element soapFault = doc.createElementNS(SOAP, "soap:Fault");
            append(doc, soapFault, null, "faultcode", "soap:Client");
            append(doc, soapFault, null, "faultstring", fault.getMessage());
            Element chyba = append(doc, append(doc, soapFault, null, "detail", null), dotaz, "Chyba", null);
            append(doc, chyba, dotaz, "Kod", fault.code);
            append(doc, chyba, dotaz, "Popis", fault.getMessage());
            return envelope(doc, soapFault);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Checks the enveloped XML signature inside the request with the certificate in its KeyInfo. */
    static boolean signed(Element dotaz) {
        NodeList signatures = dotaz.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        if (signatures.getLength() == 0) {
            return false;
        }
        try {
            DOMValidateContext context = new DOMValidateContext(new KeySelector() {
                @Override
                public KeySelectorResult select(javax.xml.crypto.dsig.keyinfo.KeyInfo keyInfo, Purpose purpose,
                        javax.xml.crypto.AlgorithmMethod method, javax.xml.crypto.XMLCryptoContext ctx) throws KeySelectorException {
                    for (Object data : keyInfo.getContent()) {
                        for (Object cert : data instanceof X509Data ? ((X509Data) data).getContent() : java.util.List.of()) {
                            if (cert instanceof X509Certificate) {
                                PublicKey key = ((X509Certificate) cert).getPublicKey();
                                return () -> key;
                            }
                        }
                    }
                    throw new KeySelectorException("KeyInfo bez certifikátu");
                }
            }, signatures.item(0));
            return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context);
        } catch (Exception e) {
            return false;
        }
    }

    /** The text of a document without its message ID, to find documents stored twice. */
    static String content(Element dotaz) {
        Element copy = (Element) dotaz.cloneNode(true);
        NodeList ids = copy.getElementsByTagNameNS("*", "ID_Zpravy");
        while (ids.getLength() > 0) {
            ids.item(0).getParentNode().removeChild(ids.item(0));
        }
        return copy.getTextContent().replaceAll("\\s+", " ").trim();
    }

    static Element requestElement(Document doc) throws Fault {
        Element envelope = doc.getDocumentElement();
        Element body = (Element) envelope.getElementsByTagNameNS(SOAP, "Body").item(0);
        if (!SOAP.equals(envelope.getNamespaceURI()) || !"Envelope".equals(envelope.getLocalName()) || body == null) {
            throw new Fault("CHYBA_ZPRAVY", "Zpráva není SOAP obálka");
        }
        for (Node node = body.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                return (Element) node;
            }
        }
        throw new Fault("CHYBA_ZPRAVY", "SOAP Body je prázdné");
    }

    static String text(Element parent, String localName) {
        Node node = parent.getElementsByTagNameNS("*", localName).item(0);
        return node == null ? "" : node.getTextContent().trim();
    }

    /** A new element named like the request's elements (same namespace and prefix). */
    static Element element(Document doc, Element like, String name) {
        if (like == null || like.getNamespaceURI() == null) {
            return doc.createElement(name);
        }
        return doc.createElementNS(like.getNamespaceURI(), like.getPrefix() == null ? name : like.getPrefix() + ":" + name);
    }

    static Element append(Document doc, Element parent, Element like, String name, String text) {
        Element child = element(doc, like, name);
        if (text != null) {
            child.setTextContent(text);
        }
        parent.appendChild(child);
        return child;
    }

    static String envelope(Document doc, Element content) throws Exception {
        Element envelope = doc.createElementNS(SOAP, "soap:Envelope");
        doc.appendChild(envelope);
        envelope.appendChild(doc.createElementNS(SOAP, "soap:Body")).appendChild(content);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        return out.toString(StandardCharsets.UTF_8);
    }

    static String newId(int length) {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < length; i++) {
            id.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return id.toString();
    }

    static Document newDocument() throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    }

    static Document parse(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(in);
    }

    static void send(HttpExchange exchange, int status, String type, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** TLS with the server key store; a valid client certificate must be presented (any issuer is taken). */
    static HttpsConfigurator tls(String keyStore, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        TrustManager anyValidClient = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws java.security.cert.CertificateException {
                chain[0].checkValidity();
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), new TrustManager[] {anyValidClient}, null);
        return new HttpsConfigurator(context) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters parameters = context.getDefaultSSLParameters();
                parameters.setNeedClientAuth(true);
                params.setSSLParameters(parameters);
            }
        };
    }
}
