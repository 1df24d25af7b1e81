/*
 * Checks how Connector.main sets the module up. setERecept with fifteen values writes Store and
 * setup.xml and returns without exiting. Other value counts, changeERecept and changeConnector
 * open the SetupConnector form. Wrong calls show an error dialog. Saved values are read back
 * through a new Identity after PASSW is put in PasswCrypto, and compared in the order of VALUES.
 */
package connector;

import static connector.TestSupport.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.stream.Stream;

import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Setting up the SÚKL connector and the error paths of Connector. */
class SetupTest {

    /**
     * The order is the order of the setup fields: clinic code, login, its password, program name,
     * communication folder, doctor's password, then name, password and folder of the CA and SSL
     * certificates, and the three broker URLs.
     */
    static final String[] VALUES = {"00000000199", "AAAAAAAA-AAAA", "heslo UID", "Ordinace", COMMUNICATE.getPath(), PASSW,
        "ca.pfx", "heslo CA", "/cert/ca", "ssl.pfx", "heslo SSL", "/cert/ssl",
        "https://localhost:1/recept", "https://localhost:1/poukaz", "https://localhost:1/ockovani"};

    static String[] read(Identity doctor) {
        // The program name and the communication folder come from static fields of Identity, not
        // from the instance.
        return new String[] {doctor.getCodeClinic(), doctor.getLoginUID(), doctor.getPasswordUID(), Identity.NAME_SW,
            Identity.COMMUNICATE_FILE, doctor.getPasswStore(), doctor.getNameCACert(), doctor.getPasswCACert(),
            doctor.getFileCACert(), doctor.getNameSSLCert(), doctor.getPasswSSLCert(), doctor.getFileSSLCert(),
            doctor.getBroker(), doctor.getBrokerPoukaz(), doctor.getBrokerOckovani()};
    }

    /**
     * The function name goes in front of the values: args("setERecept", VALUES) gives 16 entries,
     * with setERecept at index 0.
     */
    static String[] args(String function, String... values) {
        String[] args = new String[values.length + 1];
        args[0] = function;
        System.arraycopy(values, 0, args, 1, values.length);
        return args;
    }

    @BeforeEach
    void setUp() throws Exception {
        fresh();
    }

    @Test
    void setEReceptWithFifteenValuesWritesStoreAndSetup() throws Exception {
        // run returns null when main ends without System.exit.
        assertEquals(null, run(args("setERecept", VALUES)));

        assertTrue(new File("SystemXML/Store").exists());
        String setup = new String(Files.readAllBytes(new File("SystemXML/setup.xml").toPath()), "UTF-8");
        assertFalse(setup.contains("heslo CA"), "passwords are stored encrypted");
        PasswCrypto.KEY_STORE_PASSW = PASSW;
        assertArrayEquals(VALUES, read(new Identity()));
    }

    @Test
    void setEReceptWithOtherCountOpensTheFormThatSaves() throws Exception {
        // With no values the form opens showing its defaults, which include the broker URL and
        // ".pfx" as the SSL name.
        run("setERecept");
        SetupConnector form = (SetupConnector) window(w -> w instanceof SetupConnector);
        assertEquals("https://lekar-soap.erecept.sukl.cz/cuer/Lekar", TestSupport.<JTextField>field(form, "brokerTextField").getText());
        assertEquals(".pfx", TestSupport.<JTextField>field(form, "nameSSLCertTextField").getText());

        // The field names follow the order of VALUES, so the loop fills field i with VALUES[i].
        String[] fields = {"kodPracovisteTextField", "loginTextField", "passwordTextField", "nazevProgramuTextField",
            "komunikacniSouborTextField", "hesloLekareTextField", "nameCACertTextField", "passwCACertTextField",
            "cestaCACertTextField", "nameSSLCertTextField", "passwSSLCertTextField", "cestaSSLCertTextField",
            "brokerTextField", "brokerPoukazTextField", "brokerOckovaniTextField"};
        for (int i = 0; i < fields.length; i++) {
            TestSupport.<JTextField>field(form, fields[i]).setText(VALUES[i]);
        }
        // Saving ends the program with status 0.
        assertEquals(0, click(field(form, "saveButton")));

        PasswCrypto.KEY_STORE_PASSW = PASSW;
        assertArrayEquals(VALUES, read(new Identity()));
    }

    @Test
    void changeEReceptAndChangeConnectorOpenTheFilledForm() throws Exception {
        run(args("setERecept", VALUES));
        // Both functions open the form filled from the saved setup; each form is disposed so that
        // the next wait finds the new one.
        for (String function : new String[] {"changeERecept", "changeConnector"}) {
            run(function, PASSW);
            SetupConnector form = (SetupConnector) window(w -> w instanceof SetupConnector);
            assertEquals("AAAAAAAA-AAAA", TestSupport.<JTextField>field(form, "loginTextField").getText(), function);
            assertEquals("heslo SSL", TestSupport.<JTextField>field(form, "passwSSLCertTextField").getText(), function);
            assertEquals("https://localhost:1/ockovani", TestSupport.<JTextField>field(form, "brokerOckovaniTextField").getText(), function);
            form.dispose();
        }

        // a password the key store cannot take leaves the old setup in place
        run("changeERecept", PASSW);
        SetupConnector form = (SetupConnector) window(w -> w instanceof SetupConnector);
        // The new password contains a non-ASCII letter. Saving still exits with 0, yet the values
        // read back are still VALUES.
        TestSupport.<JTextField>field(form, "hesloLekareTextField").setText("heslo ř");
        assertEquals(0, click(field(form, "saveButton")));
        PasswCrypto.KEY_STORE_PASSW = PASSW;
        assertArrayEquals(VALUES, read(new Identity()));
    }

    @Test
    void wrongCallsShowTheirError() throws Exception {
        // Calling with no arguments, calling sendXML before any setup, and calling an unknown
        // function each give their own message.
        run();
        assertTrue(dialog().contains("Chybný počet argumentů"));
        fresh();
        run("sendXML", "eRecept", "recept", PASSW);
        assertTrue(dialog().contains("Aplikace není nastavena"));
        fresh();
        run("neznama", PASSW);
        assertTrue(dialog().contains("Daná funkce neexistuje"));

        // Each call is one argument short for its function; sendJSON, for example, lacks the file
        // name. Every case starts from a fresh setup, so only the count can be at fault.
        for (String[] call : new String[][] {{"sendXML", "eRecept", PASSW}, {"vypisZalozeneDoklady"},
            {"changeERecept"}, {"setCertCA"}, {"setCertSSL"}, {"sendJSON", "GET", "https://localhost:1", PASSW}}) {
            fresh();
            run(args("setERecept", VALUES));
            run(call);
            assertTrue(dialog().contains("Chybný počet argumentů"), call[0]);
        }
        fresh();
        run(args("setERecept", VALUES));
        run("sendXML", "eFaktura", "recept", PASSW);
        assertTrue(dialog().contains("Neznámý typ služby"));
        fresh();
        run(args("setERecept", VALUES));
        // An unknown method for sendJSON gets the same message as an unknown service for sendXML.
        run("sendJSON", "PUT", "https://localhost:1", "davka.json", PASSW);
        assertTrue(dialog().contains("Neznámý typ služby"));
    }

    @Test
    void wrongPasswordShowsItsErrorAndWritesNothing() throws Exception {
        run(args("setERecept", VALUES));
        byte[] setup = Files.readAllBytes(new File("SystemXML/setup.xml").toPath());

        // A wrong doctor's password shows its error, leaves setup.xml and the communication folder
        // as they were, and opens no form.
        run("changeERecept", "spatne");

        assertTrue(dialog().contains("Špatné heslo lékaře do modulu"));
        assertArrayEquals(setup, Files.readAllBytes(new File("SystemXML/setup.xml").toPath()));
        assertEquals(0, COMMUNICATE.list().length);
        assertFalse(Stream.of(java.awt.Window.getWindows()).anyMatch(w -> w.isShowing() && w instanceof SetupConnector));
    }
}
