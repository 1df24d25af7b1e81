/*
 * Checks that setCertSSL, given the module password, saves the chosen PKCS12 file name, its
 * password and its folder into setupOckovani.xml. It also checks that a password that cannot open
 * the file leaves that file byte for byte unchanged.
 */
package connector;

import static connector.TestSupport.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** setCertSSL rewrites setupOckovani.xml with the chosen certificate. */
class ChangeCertTest {

    @BeforeEach
    void setUp() throws Exception {
        fresh();
        // A setup with another certificate is saved first, so that a change shows in every
        // certificate field.
        SetupTest.ownCert("ssl.pfx", "heslo SSL", "/cert/ssl");
    }

    @Test
    void setCertSSLSavesTheChosenCertificate() throws Exception {
        run("setCertSSL", PASSW);
        choose(new File(certs(), "doctor-ssl.pfx"), "changeit");

        assertTrue(dialog().contains("Certifikát byl úspěšně změněn"));
        // The SÚKL folder is saved empty, and the certificate folder is the parent folder of the
        // chosen file.
        assertArrayEquals(new String[] {"Ordinace", COMMUNICATE.getPath(), PASSW, "", "doctor-ssl.pfx", "changeit", certs().getPath(), SetupTest.broker},
                SetupTest.read(SetupTest.identity()));
    }

    @Test
    void wrongCertificatePasswordLeavesTheSetup() throws Exception {
        byte[] setup = Files.readAllBytes(new File("SystemXML/setupOckovani.xml").toPath());
        run("setCertSSL", PASSW);
        choose(new File(certs(), "doctor-ssl.pfx"), "spatne");

        assertTrue(dialog().contains("Certifikát nelze načíst"));
        assertArrayEquals(setup, Files.readAllBytes(new File("SystemXML/setupOckovani.xml").toPath()));
    }
}
