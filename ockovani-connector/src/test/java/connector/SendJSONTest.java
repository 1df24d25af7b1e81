/*
 * Runs sendJSON against a local UzisServer that is started once for the class, and checks the
 * reply text in the dialog and the answer file davka.json_resp.txt. Each case saves its own setup
 * through setEOckovani or through a SÚKL setup folder. The cases cover a POST, GET and DELETE
 * round, the expiry checks of ExpirationCert, and the errors for a missing certificate, a wrong
 * certificate password and an unknown method.
 */
package connector;

import static connector.TestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** sendJSON against the UZIS stand-in and its error paths, with ExpirationCert in force. */
class SendJSONTest {

    /**
     * Address of the server started in startStandIn, used as the broker in every setup of this
     * class.
     */
    static String server;

    /**
     * One sendJSON call with the file davka.json and the module password; it returns the dialog
     * text that follows.
     */
    static String send(String method, String endpoint) throws Exception {
        reset();
        run("sendJSON", method, endpoint, "davka.json", PASSW);
        return dialog();
    }

    /** The setup with its own certificate from the test certificates. */
    static void setup(String certificate, String password) throws Exception {
        // The seven values follow the function name in the same order as SetupTest.ownCert, but
        // with this class's server as the broker.
        run("setEOckovani", "Ordinace", COMMUNICATE.getPath(), PASSW, certificate, password, certs().getPath(), server);
    }

    @BeforeAll
    static void startStandIn() throws Exception {
        server = stub("UzisServer");
    }

    @BeforeEach
    void setUp() throws Exception {
        fresh();
        new File("cert").mkdirs();
        Files.copy(new File(certs(), "server.cer").toPath(), new File("cert/GeoTrust.cer").toPath());
        write("davka.json", "{\"pacient\":\"7001011234\"}");
    }

    @Test
    void postGetAndDeleteSaveTheAnswers() throws Exception {
        setup("doctor-ssl.pfx", "changeit");

        assertTrue(send("POST", "/ockovani").contains("Úspěšné odeslání zprávy."));
        assertTrue(new File("cert/UZISstoreSSL").exists());
        // The answer holds only the new ID, so removing every non-digit leaves the ID; for example
        // {"id":"42"} gives 42, and the next line checks the whole answer.
        String id = read("davka.json_resp.txt").replaceAll("\\D", "");
        assertEquals("{\"id\":\"" + id + "\"}", read("davka.json_resp.txt"));

        assertTrue(send("GET", "/ockovani/" + id).contains("Úspěšné odeslání zprávy."));
        assertEquals("{\"pacient\":\"7001011234\"}", read("davka.json_resp.txt"));
        assertTrue(send("DELETE", "/ockovani/" + id).contains("Úspěšné odeslání zprávy."));
        // After DELETE the ID no longer exists, so GET now reports a failure.
        assertTrue(send("GET", "/ockovani/" + id).contains("Neúspěšné odeslání zprávy."));
        // an error answer without a body is saved empty, not taken for a broken connection
        assertTrue(send("DELETE", "/ockovani/" + id).contains("Neúspěšné odeslání zprávy."));
        assertEquals("", read("davka.json_resp.txt"));
    }

    @Test
    void certificateOfTheSuklSetupIsUsed() throws Exception {
        // The broker must be set before suklSetup, because both setups it saves use
        // SetupTest.broker.
        SetupTest.broker = server;
        SetupTest.suklSetup("doctor-ssl.pfx", "changeit", certs().getPath());

        assertTrue(send("POST", "/ockovani").contains("Úspěšné odeslání zprávy."));
        assertTrue(read("davka.json_resp.txt").contains("\"id\""));
    }

    @Test
    void expiredCertificateStopsTheSendAndAnExpiringOneWarns() throws Exception {
        setup("expired.pfx", "changeit");
        assertTrue(send("POST", "/ockovani").contains("SSL certifikát není platný"));
        // The expired certificate stops the send before any answer file is written.
        assertFalse(new File(COMMUNICATE, "davka.json_resp.txt").exists());

        setup("expiring.pfx", "changeit");
        assertTrue(send("POST", "/ockovani").contains("Platnost SSL certifikátu brzy skončí"));
        // The warning shows while the send goes on, so the answer file may appear after the
        // dialog; the loop waits up to 100 × 50 ms = 5 s.
        for (int i = 0; i < 100 && !new File(COMMUNICATE, "davka.json_resp.txt").exists(); i++) {
            Thread.sleep(50);
        }
        assertTrue(read("davka.json_resp.txt").contains("\"id\""));
    }

    @Test
    void missingOrLockedCertificateAndUnknownMethodShowTheirError() throws Exception {
        setup("chybi.pfx", "changeit");
        assertTrue(send("POST", "/ockovani").contains("Soubor SSL certifikátu nenalezen"));
        setup("doctor-ssl.pfx", "spatne");
        assertTrue(send("POST", "/ockovani").contains("Špatné heslo SSL certifikátu"));
        // Even with the wrong certificate password still saved, PUT is reported as an unknown
        // method.
        assertTrue(send("PUT", "/ockovani").contains("Neznámá metoda pro zaslání zprávy"));
        // None of these three failed calls leaves an answer file.
        assertFalse(new File(COMMUNICATE, "davka.json_resp.txt").exists());
    }
}
