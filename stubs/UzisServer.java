// Stand-in for UZIS's REST JSON API, not the real server: a small working replacement so that the
// eOčkování connector's sendJSON (and the SÚKL connector's sendJSON) can run here. HTTPS on localhost,
// a client certificate is required, JSON documents kept in memory:
// POST path stores the body under a new id (201), GET path/id answers it, GET path lists what is stored
// under path, DELETE path/id removes it; an unknown id answers 404 (with no body on DELETE).
// Usage: java stubs/UzisServer.java PORT KEYSTORE.p12 STOREPASS   (PORT 0 = any free port)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class UzisServer {

    /** path/id -> stored JSON */
    static final Map<String, String> DOCUMENTS = new ConcurrentSkipListMap<>();
    static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    public static void main(String[] args) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.setHttpsConfigurator(tls(args[1], args[2]));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath().replaceAll("/+$", "");
            String id = path.substring(path.lastIndexOf('/') + 1);
            switch (exchange.getRequestMethod()) {
                case "POST":
                    String newId = String.valueOf(NEXT_ID.getAndIncrement());
                    DOCUMENTS.put(path + "/" + newId, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    send(exchange, 201, "{\"id\":\"" + newId + "\"}");
                    break;
                case "GET":
                    if (DOCUMENTS.containsKey(path)) {
                        send(exchange, 200, DOCUMENTS.get(path));
                    } else if (id.matches("\\d+")) {
                        send(exchange, 404, "{\"error\":\"Záznam " + id + " neexistuje\"}");
                    } else {
                        StringJoiner list = new StringJoiner(",", "[", "]");
                        for (Map.Entry<String, String> stored : DOCUMENTS.entrySet()) {
                            if (stored.getKey().startsWith(path + "/") && stored.getKey().indexOf('/', path.length() + 1) < 0) {
                                list.add("{\"id\":\"" + stored.getKey().substring(path.length() + 1) + "\",\"data\":" + stored.getValue() + "}");
                            }
                        }
                        send(exchange, 200, list.toString());
                    }
                    break;
                case "DELETE":
                    if (DOCUMENTS.remove(path) != null) {
                        send(exchange, 200, "{\"id\":\"" + id + "\",\"deleted\":true}");
                    } else {
                        exchange.sendResponseHeaders(404, -1);
                        exchange.close();
                    }
                    break;
                default:
                    send(exchange, 405, "{\"error\":\"Metoda není podporována\"}");
            }
        });
        server.start();
        System.out.println("UzisServer https://localhost:" + server.getAddress().getPort());
    }

    static void send(HttpExchange exchange, int status, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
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
