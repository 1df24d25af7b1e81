/*
 * Tests how setEOckovani and changeEOckovani fill setupOckovani.xml, and which errors wrong calls
 * give. The helpers are shared with the other test classes. read lists an Identity's eight setup
 * values in the order of the form fields. identity sets the module password and then builds an
 * Identity. ownCert saves a setup that has its own certificate. suklSetup turns such a setup into
 * a SÚKL setup folder and then points the connector at that folder.
 */
package connector;

import static connector.TestSupport.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Setting up the eOčkování connector and the error paths of Connector. */
class SetupTest {

    /**
     * This is not final because SendJSONTest replaces it with its server address before calling
     * suklSetup.
     */
    static String broker = "https://localhost:1/api";
    /**
     * The path is absolute, so the path saved in the setup and the path in the assertions are the
     * same string.
     */
    static final File SUKL = new File("sukl").getAbsoluteFile();

    /**
     * The values are in the order that setEOckovani and the form take them. Index 3 is the SÚKL
     * setup folder, which is empty for a setup with its own certificate.
     */
    static String[] read(Identity doctor) {
        return new String[] {Identity.NAME_SW, Identity.COMMUNICATE_FILE, doctor.getPasswStore(), Identity.SUKL_SETUP_FILE,
            doctor.getNameSSLCert(), doctor.getPasswSSLCert(), doctor.getFileSSLCert(), doctor.getBroker()};
    }

    static Identity identity() {
        // KEY_STORE_PASSW is static, so it is set on every call before the Identity is built.
        PasswCrypto.KEY_STORE_PASSW = PASSW;
        return new Identity();
    }

    /** setEOckovani with its own certificate (7 values). */
    static void ownCert(String name, String password, String folder) {
        run("setEOckovani", "Ordinace", COMMUNICATE.getPath(), PASSW, name, password, folder, broker);
    }

    /** A SÚKL connector's setup folder holding that certificate (its setup.xml and Store use the same elements and scheme). */
    static void suklSetup(String name, String password, String folder) throws Exception {
        // The own-certificate setup and its store are copied into SUKL as setup.xml and Store. A
        // setup that names only that folder then replaces them, so the certificate values must
        // come from the SÚKL copy.
        ownCert(name, password, folder);
        SUKL.mkdirs();
        Files.copy(new File("SystemXML/setupOckovani.xml").toPath(), new File(SUKL, "setup.xml").toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.copy(new File("SystemXML/UZISStore").toPath(), new File(SUKL, "Store").toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Five values: program name, communication folder, module password, SÚKL folder and
        // broker.
        run("setEOckovani", "Ordinace", COMMUNICATE.getPath(), PASSW, SUKL.getPath(), broker);
    }

    @BeforeEach
    void setUp() throws Exception {
        fresh();
    }

    @Test
    void setEOckovaniWithSevenValuesKeepsItsOwnCertificate() throws Exception {
        ownCert("ssl.pfx", "heslo SSL", "/cert/ssl");

        // Saving a setup also creates SystemXML/UZISStore.
        assertTrue(new File("SystemXML/UZISStore").exists());
        assertArrayEquals(new String[] {"Ordinace", COMMUNICATE.getPath(), PASSW, "", "ssl.pfx", "heslo SSL", "/cert/ssl", broker},
                read(identity()));
    }

    @Test
    void setEOckovaniWithFiveValuesTakesTheCertificateOfTheSuklSetup() throws Exception {
        suklSetup("sukl.pfx", "heslo SUKL", "/cert/sukl");

        // The certificate name, password and folder are read back from the SÚKL setup.xml, and
        // index 3 keeps the folder.
        assertArrayEquals(new String[] {"Ordinace", COMMUNICATE.getPath(), PASSW, SUKL.getPath(), "sukl.pfx", "heslo SUKL", "/cert/sukl", broker},
                read(identity()));
    }

    @Test
    void setEOckovaniWithOtherCountOpensTheFormThatSaves() throws Exception {
        // With no values after the function name, the SetupConnector form opens instead of a setup
        // being saved.
        run("setEOckovani");
        SetupConnector form = (SetupConnector) window(w -> w instanceof SetupConnector);
        assertEquals("https://api.uzis.cz", TestSupport.<JTextField>field(form, "brokerTextField").getText());
        // An empty form shows the public broker address and a certificate name that holds only the
        // extension.
        assertEquals(".pfx", TestSupport.<JTextField>field(form, "nameSSLCertTextField").getText());

        String[] fields = {"nazevProgramuTextField", "komunikacniSouborTextField", "hesloLekareTextField", "suklSetupTextField",
            "nameSSLCertTextField", "passwSSLCertTextField", "cestaSSLCertTextField", "brokerTextField"};
        String[] values = {"Ordinace", COMMUNICATE.getPath(), PASSW, "", "ssl.pfx", "heslo SSL", "/cert/ssl", broker};
        for (int i = 0; i < fields.length; i++) {
            TestSupport.<JTextField>field(form, fields[i]).setText(values[i]);
        }
        // The form fields are expected to be saved exactly as typed when the save button is
        // pressed.
        assertEquals(0, click(field(form, "saveButton")));

        assertArrayEquals(values, read(identity()));
    }

    @Test
    void changeEOckovaniOpensTheFilledForm() throws Exception {
        ownCert("ssl.pfx", "heslo SSL", "/cert/ssl");

        // changeEOckovani with the module password opens the form filled from the saved setup.
        run("changeEOckovani", PASSW);

        SetupConnector form = (SetupConnector) window(w -> w instanceof SetupConnector);
        assertEquals(COMMUNICATE.getPath(), TestSupport.<JTextField>field(form, "komunikacniSouborTextField").getText());
        assertEquals("heslo SSL", TestSupport.<JTextField>field(form, "passwSSLCertTextField").getText());
        assertEquals(broker, TestSupport.<JTextField>field(form, "brokerTextField").getText());

        // a password the key store cannot take leaves the old setup in place
        TestSupport.<JTextField>field(form, "hesloLekareTextField").setText("heslo ř");
        assertEquals(0, click(field(form, "saveButton")));
        // Every value stays as it was saved by ownCert, including the module password.
        assertArrayEquals(new String[] {"Ordinace", COMMUNICATE.getPath(), PASSW, "", "ssl.pfx", "heslo SSL", "/cert/ssl", broker},
                read(identity()));
    }

    @Test
    void wrongCallsShowTheirError() throws Exception {
        // A call with no arguments at all.
        run();
        assertTrue(dialog().contains("Chybný počet argumentů"));
        fresh();
        // Before any setup exists, the same kind of call that works in SendJSONTest is refused.
        run("sendJSON", "GET", "/ockovani", "davka", PASSW);
        assertTrue(dialog().contains("Aplikace není nastavena"));
        fresh();
        run("neznama", PASSW);
        assertTrue(dialog().contains("Daná funkce neexistuje"));
        // A setup is present here and each call has too few arguments, so the argument count check
        // gives the error, not a missing setup.
        for (String[] call : new String[][] {{"sendJSON", "GET", PASSW}, {"changeEOckovani"}, {"setCertSSL"}}) {
            fresh();
            ownCert("ssl.pfx", "heslo SSL", "/cert/ssl");
            run(call);
            // The function name is the assertion message, so a failing call can be identified.
            assertTrue(dialog().contains("Chybný počet argumentů"), call[0]);
        }
    }

    @Test
    void wrongPasswordShowsItsErrorAndWritesNothing() throws Exception {
        ownCert("ssl.pfx", "heslo SSL", "/cert/ssl");
        // The setup bytes are kept to show that a wrong password changes nothing.
        byte[] setup = Files.readAllBytes(new File("SystemXML/setupOckovani.xml").toPath());

        run("sendJSON", "POST", "/ockovani", "davka.json", "spatne");

        assertTrue(dialog().contains("Špatné heslo lékaře do modulu"));
        assertArrayEquals(setup, Files.readAllBytes(new File("SystemXML/setupOckovani.xml").toPath()));
        // Nothing is written to the communication folder either.
        assertEquals(0, COMMUNICATE.list().length);
    }
}
