/*
 * Drives sendXML from start to finish: a test writes a SOAP request into the communication folder,
 * runs the connector against a stub SOAP server that is started once for the class, then checks
 * the dialog and the files saved next to the request. Those files are the request name plus
 * _u.xml, _ck.jpg, _resp.xml, _err.xml or _del.xml, depending on the kind of request and on the
 * answer. setUp empties the folder and writes a new setup before each test.
 */
package connector;

import static connector.TestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Sending SOAP requests to the SÚKL stand-in, the answers saved, the documents listed. */
class SendXMLTest {

    /**
     * Base URL of the stub server. setup() builds the broker URLs from it, so it must be set
     * first, here in startStandIn and in SendJSONTest before its own setup call.
     */
    static String server;

    /** The setup's 15 values with the stand-in's URLs and this login. */
    static String[] setup(String login) throws Exception {
        // The login is a parameter so a test can write one the server rejects. The three broker
        // URLs are server plus /recept, server plus /poukaz, and the bare server.
        String certs = certs().getPath();
        return SetupTest.args("setERecept", "00000000199", login, "HESLO", "Ordinace", COMMUNICATE.getPath(), PASSW,
                "doctor-ca.pfx", "changeit", certs, "doctor-ssl.pfx", "changeit", certs,
                server + "/recept", server + "/poukaz", server);
    }

    /** A request of the practice software in the communication folder. */
    static void request(String name, String root, String content) throws Exception {
        // The root element is the first element inside soap:Body, which is where
        // XMLMessage.requestElement looks for it. ID_Zpravy is the name plus "-1", for example
        // "nacteni-1", and that value comes back in the answer.
        write(name + ".xml", "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<erp:" + root + " xmlns:erp=\"http://www.sukl.cz/erp/201704\"><erp:ID_Zpravy>" + name + "-1</erp:ID_Zpravy>"
                + content + "</erp:" + root + "></soap:Body></soap:Envelope>");
    }

    /**
     * Same as SendJSONTest.send: reset, run, then return the texts of the dialog.
     */
    static String send(String service, String name) throws Exception {
        reset();
        run("sendXML", service, name, PASSW);
        return dialog();
    }

    /** Creates a prescription (the stand-in warns when the drug was prescribed before): its ID_Dokladu. */
    static String create(String name, String drug) throws Exception {
        request(name, "ZalozeniPredpisuDotaz", "<erp:Predpis><erp:Lek>" + drug + "</erp:Lek></erp:Predpis>");
        String reply = send("eRecept", name);
        assertTrue(reply.contains("Doklad byl úspěšně založen"), reply);
        // getElementText returns "" when the saved file has no IDDokladu, so a missing ID shows up
        // as a length mismatch in the callers.
        return XMLMessage.getElementText("IDDokladu", read(name + "_u.xml"));
    }

    @BeforeAll
    static void startStandIn() throws Exception {
        // The server gets LOGIN and HESLO, matching setup("LOGIN") and its password "HESLO";
        // setup("JINY") is therefore refused.
        server = stub("SuklServer", "LOGIN", "HESLO");
        System.setProperty("javax.net.ssl.trustStore", new File(certs(), "truststore.p12").getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    @BeforeEach
    void setUp() throws Exception {
        fresh();
        run(setup("LOGIN"));
    }

    @Test
    void signedCreateIsSavedWithItsBarcode() throws Exception {
        String id = create("recept", "Aspirin");

        // A signed create saves _u.xml with a 12-character IDDokladu and a 16-character IDPodani,
        // plus a barcode image wider than 100 pixels.
        assertEquals(12, id.length());
        assertEquals(16, XMLMessage.getElementText("IDPodani", read("recept_u.xml")).length());
        assertTrue(ImageIO.read(new File(COMMUNICATE, "recept_ck.jpg")).getWidth() > 100);
    }

    @Test
    void changeReadAndCancelActOnTheSavedDocument() throws Exception {
        String id = create("recept", "Nurofen");
        request("zmena", "ZmenaPredpisuDotaz", "<erp:ID_Dokladu>" + id + "</erp:ID_Dokladu><erp:Predpis><erp:Lek>Ibalgin</erp:Lek></erp:Predpis>");
        assertTrue(send("eRecept", "zmena").contains("Doklad byl úspěšně změněn"));
        // After the change, the first request's file is found as recept_del.xml and zmena_u.xml
        // holds the same IDDokladu.
        assertTrue(new File(COMMUNICATE, "recept_del.xml").exists());
        assertEquals(id, XMLMessage.getElementText("IDDokladu", read("zmena_u.xml")));

        request("nacteni", "NacteniPredpisuDotaz", "<erp:ID_Dokladu>" + id + "</erp:ID_Dokladu>");
        reset();
        // A read exits with status 0 and shows no dialog; its answer is saved to nacteni_resp.xml.
        assertEquals(0, run("sendXML", "eRecept", "nacteni", PASSW));
        noDialog();
        assertEquals("Ibalgin", XMLMessage.getElementText("Lek", read("nacteni_resp.xml")));
        assertEquals("nacteni-1", XMLMessage.getElementText("ID_odeslane_zpravy", read("nacteni_resp.xml")));

        request("zruseni", "ZruseniPredpisuDotaz", "<erp:ID_Dokladu>" + id + "</erp:ID_Dokladu>");
        assertTrue(send("eRecept", "zruseni").contains("Doklad byl úspěšně zrušen"));
        // Cancelling removes zmena_u.xml and zmena_ck.jpg and leaves zmena_del.xml.
        assertTrue(new File(COMMUNICATE, "zmena_del.xml").exists());
        assertFalse(new File(COMMUNICATE, "zmena_u.xml").exists());
        assertFalse(new File(COMMUNICATE, "zmena_ck.jpg").exists());
    }

    @Test
    void eachServiceGoesToItsOwnUrl() throws Exception {
        request("poukaz", "ZalozeniPoukazuDotaz", "<erp:Poukaz>Berle</erp:Poukaz>");
        reset();
        assertEquals(0, run("sendXML", "ePoukaz", "poukaz", PASSW));
        // The ePoukaz answer is read from the ID_Dokladu element, not from IDDokladu.
        String id = XMLMessage.getElementText("ID_Dokladu", read("poukaz_resp.xml"));

        request("nacteni", "NacteniPoukazuDotaz", "<erp:ID_Dokladu>" + id + "</erp:ID_Dokladu>");
        reset();
        // The extra argument "/poukaz" comes before the request name; with it, the eOckovani call
        // reads the document created through ePoukaz.
        assertEquals(0, run("sendXML", "eOckovani", "/poukaz", "nacteni", PASSW));
        assertEquals("Berle", XMLMessage.getElementText("Poukaz", read("nacteni_resp.xml")));

        // The same ID sent through eRecept gives CHYBA_DOKLADU.
        assertTrue(send("eRecept", "nacteni").contains("CHYBA_DOKLADU"), "eRecept keeps its own documents");
    }

    @Test
    void faultAndWarningAreShownAndSavedAsErrors() throws Exception {
        // An unknown ID gives a fault: the dialog shows the code and the ID, and the answer is
        // saved as zruseni_err.xml.
        request("zruseni", "ZruseniPredpisuDotaz", "<erp:ID_Dokladu>NEEXISTUJICI</erp:ID_Dokladu>");
        String fault = send("eRecept", "zruseni");
        assertTrue(fault.contains("Požadavek nebyl vyřízen") && fault.contains("Kód chyby: CHYBA_DOKLADU")
                && fault.contains("NEEXISTUJICI"), fault);
        assertTrue(read("zruseni_err.xml").contains("CHYBA_DOKLADU"));

        String id = create("recept", "Paralen");
        // A second create with the same drug is still created with a 12-character ID, but its
        // dialog names the earlier ID and the warning is saved in znovu_err.xml.
        request("znovu", "ZalozeniPredpisuDotaz", "<erp:Predpis><erp:Lek>Paralen</erp:Lek></erp:Predpis>");
        String warning = send("eRecept", "znovu");
        assertTrue(warning.contains("vyřízen s varováním") && warning.contains(id), warning);
        assertEquals(12, XMLMessage.getElementText("IDDokladu", read("znovu_u.xml")).length());
        assertTrue(read("znovu_err.xml").contains("VAROVANI_DUPLICITA"));
    }

    @Test
    void unsignedOrInvalidRequestsAndAWrongLoginAreRefused() throws Exception {
        write("spatny.xml", "<soap:Envelope>nedokončeno");
        assertTrue(send("eRecept", "spatny").contains("není platný XML dokument"));
        // The broken request file is the only file in the folder, so nothing was written for it.
        assertEquals(1, COMMUNICATE.list().length, "nothing is saved");

        // The setup is rewritten with a login the server does not accept, so the create fails and
        // no _u.xml is saved.
        run(setup("JINY"));
        request("recept", "ZalozeniPredpisuDotaz", "<erp:Predpis/>");
        assertTrue(send("eRecept", "recept").contains("autentikace"));
        assertFalse(new File(COMMUNICATE, "recept_u.xml").exists());
    }

    @Test
    void vypisZalozeneDokladyListsTheSavedDocuments() throws Exception {
        reset();
        run("vypisZalozeneDoklady", PASSW);
        assertTrue(dialog().contains("Nejsou uloženy žádné založené doklady"));

        String first = create("prvni", "Zodac");
        String second = create("druhy", "Xyzal");
        reset();
        run("vypisZalozeneDoklady", PASSW);
        String list = dialog();
        // Each created document is listed as "name: IDDokladu id", with the name of its request
        // file.
        assertTrue(list.contains("prvni: IDDokladu " + first) && list.contains("druhy: IDDokladu " + second), list);
    }
}
