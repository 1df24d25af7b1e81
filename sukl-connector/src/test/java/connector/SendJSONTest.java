/*
 * Sends davka.json with POST, get and DELETE to a stub HTTPS server and checks the result dialog
 * and the answer saved in davka_resp.json. The service URL is passed on each call, and the setup
 * comes from SendXMLTest.setup with the URL put in SendXMLTest.server.
 */
package connector;

import static connector.TestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

/** sendJSON of the SÚKL connector against the UZIS stand-in. */
class SendJSONTest {

    /**
     * reset comes first so the dialog read afterwards belongs to this call and not to the one
     * before.
     */
    static String send(String method, String url) throws Exception {
        reset();
        run("sendJSON", method, url, "davka.json", PASSW);
        return dialog();
    }

    @Test
    void postGetAndDeleteSaveTheAnswers() throws Exception {
        String url = stub("UzisServer") + "/ockovani";
        // The trust store is set before the connector runs so that its HTTPS calls accept the stub
        // server's certificate.
        System.setProperty("javax.net.ssl.trustStore", new File(certs(), "truststore.p12").getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        fresh();
        SendXMLTest.server = url;
        run(SendXMLTest.setup("LOGIN"));
        write("davka.json", "{\"pacient\":\"7001011234\"}");

        assertTrue(send("POST", url).contains("Úspěšné odeslání zprávy."));
        // The id is taken by removing every non-digit from the POST answer; the next line then
        // checks that the answer was exactly {"id":"<id>"}, so {"id":"42"} gives 42.
        String id = read("davka_resp.json").replaceAll("\\D", "");
        assertEquals("{\"id\":\"" + id + "\"}", read("davka_resp.json"));

        // The method is given in lower case here and is still accepted; GET returns the body that
        // POST stored.
        assertTrue(send("get", url + "/" + id).contains("Úspěšné odeslání zprávy."));
        assertEquals("{\"pacient\":\"7001011234\"}", read("davka_resp.json"));

        assertTrue(send("DELETE", url + "/" + id).contains("Úspěšné odeslání zprávy."));
        // After DELETE the same get fails, and the error body is still written to davka_resp.json.
        assertTrue(send("get", url + "/" + id).contains("Neúspěšné odeslání zprávy."));
        assertTrue(read("davka_resp.json").contains("neexistuje"));
        // an error answer without a body is saved empty, not taken for a broken connection
        assertTrue(send("DELETE", url + "/" + id).contains("Neúspěšné odeslání zprávy."));
        assertEquals("", read("davka_resp.json"));
    }
}
