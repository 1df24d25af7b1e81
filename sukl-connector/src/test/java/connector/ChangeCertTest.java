/*
 * Runs setCertCA and setCertSSL, answers the file chooser and the password dialog that follows,
 * then reads the saved setup back through Identity. Each test starts from an empty folder set up
 * with SetupTest.VALUES, so any field a call should not touch must still hold its value from that
 * array. A wrong certificate password must leave setup.xml unchanged, byte for byte.
 */
package connector;

import static connector.TestSupport.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** setCertCA and setCertSSL rewrite setup.xml with the chosen certificate. */
class ChangeCertTest {

    /**
     * PASSW is put into PasswCrypto.KEY_STORE_PASSW before each Identity is built, in the same
     * order SetupTest uses when it reads saved values back.
     */
    static Identity identity() {
        PasswCrypto.KEY_STORE_PASSW = PASSW;
        return new Identity();
    }

    @BeforeEach
    void setUp() throws Exception {
        fresh();
        // The starting setup names "ca.pfx" and "ssl.pfx", with their passwords and the folders
        // "/cert/ca" and "/cert/ssl", so the checks below show which entries changed.
        run(SetupTest.args("setERecept", SetupTest.VALUES));
    }

    @Test
    void setCertCAAndSetCertSSLSaveTheChosenCertificate() throws Exception {
        File chosen = new File(certs(), "expiring.pfx");
        run("setCertCA", PASSW);
        choose(chosen, "changeit");
        assertTrue(dialog().contains("Certifikát byl úspěšně změněn"));
        Identity doctor = identity();
        // After setCertCA only the CA name, password and folder change, and the folder becomes
        // certs() because the file was picked there; the SSL name and password keep their VALUES
        // entries.
        assertArrayEquals(new String[] {"expiring.pfx", "changeit", certs().getPath(), "ssl.pfx", "heslo SSL"},
                new String[] {doctor.getNameCACert(), doctor.getPasswCACert(), doctor.getFileCACert(), doctor.getNameSSLCert(), doctor.getPasswSSLCert()});

        // reset closes the reply dialog and clears its flag, which is needed before the connector
        // is run again in the same test.
        reset();
        run("setCertSSL", PASSW);
        choose(new File(certs(), "doctor-ssl.pfx"), "changeit");
        assertTrue(dialog().contains("Certifikát byl úspěšně změněn"));
        doctor = identity();
        // After setCertSSL the CA file chosen earlier is still set and the login from VALUES is
        // untouched.
        assertArrayEquals(new String[] {"expiring.pfx", "doctor-ssl.pfx", "changeit", certs().getPath(), "AAAAAAAA-AAAA"},
                new String[] {doctor.getNameCACert(), doctor.getNameSSLCert(), doctor.getPasswSSLCert(), doctor.getFileSSLCert(), doctor.getLoginUID()});
    }

    @Test
    void wrongCertificatePasswordLeavesTheSetup() throws Exception {
        // The raw bytes are kept so that the comparison below fails on any rewrite, even one that
        // stores equal values.
        byte[] setup = Files.readAllBytes(new File("SystemXML/setup.xml").toPath());
        run("setCertSSL", PASSW);
        choose(new File(certs(), "doctor-ssl.pfx"), "spatne");

        assertTrue(dialog().contains("Certifikát nelze načíst"));
        assertArrayEquals(setup, Files.readAllBytes(new File("SystemXML/setup.xml").toPath()));
    }
}
