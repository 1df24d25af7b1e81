/*
 * Sends one JSON message to the broker address of an Identity plus an endpoint and stores the
 * reply text. sendMessage first checks the PKCS12 certificate file with testSSLCertificate, then
 * opens an HttpsURLConnection with the method in Connector.REQUEST_TYPE, writes the body only for
 * POST, reads the reply, passes it to SavePrescription.ulozOdpoved and picks a dialog by status
 * code. After an exception it calls internetConnection to decide which error dialog the user sees.
 * serviceIsWorking posts a fixed SOAP query to the broker address and reports whether the answer
 * was 200.
 */
package connector;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;

public class WSDLConnection {

    /**
     * Odeslání zprávy do UZIS a uložení odpovědi
     */
    public static void sendMessage(Identity identity, String endpoint, String message, String JSONName) {
        // Stays empty unless a reply body is read.
        String finResponse = "";

        // otestování certifikátu
        if (testSSLCertificate(identity)) {
            // zaslání zprávy
            try {

                URL obj = new URL(identity.getBroker() + endpoint);

                HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();

                // The enum constant's name is used as the HTTP method, so constant names must be
                // valid method names.
                con.setRequestMethod(Connector.REQUEST_TYPE.name());
                con.setRequestProperty("Content-Type", "application/json; charset=utf-8");

                // For any other method the message argument is not sent.
                if (Connector.REQUEST_TYPE == RequestType.POST) {
                    // Send post request
                    con.setDoOutput(true);
                    DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                    wr.write(message.getBytes("UTF-8"));
                    wr.flush();
                    wr.close();
                }

                // The request is actually made here, and the status is read before the body.
                int responseCode = con.getResponseCode();

                BufferedReader in;

                // For status 400 and above the body is read from the error stream, since
                // getInputStream throws for error codes and the error text would be lost;
                // an error answer without a body has no error stream and is read as empty.
                if (responseCode < 400) {
                    in = new BufferedReader(
                            new InputStreamReader(con.getInputStream(), "UTF-8"));
                } else {
                    in = new BufferedReader(
                            new InputStreamReader(con.getErrorStream() != null ? con.getErrorStream() : InputStream.nullInputStream(), "UTF-8"));
                }

                // readLine drops line breaks and the lines are joined with nothing between them,
                // e.g. "a\nb" is stored as "ab".
                StringBuilder response = new StringBuilder();
                String inputLine;
                try (in) {
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                }
                // The reply is saved for every status code, including error replies.
                finResponse = response.toString();

                // Uložení odpovědi
                SavePrescription.ulozOdpoved(finResponse, JSONName);


                // 200 and 201 count as success, 401 gets its own login-data dialog, and every
                // other code gets the generic failure message.
                switch (responseCode) {
                    case 200:
                    case 201:
                        ShortReplyDialog.printShortReply("Úspěšné odeslání zprávy.");
                        break;
                    case 401:
                        FullReplyDialog.printSystemError("Chyba nastavení aplikace (autentikace)",
                                "UZIS odmítl přihlašovací jméno a heslo lékaře!\nZměnte tyto údaje a opakujte akci\n",
                                false);
                        break;
                    default:
                        ShortReplyDialog.printShortReply("Neúspěšné odeslání zprávy.");
                }

            } catch (Exception e) {
                // If the connectivity check fails, internetConnection shows its own offline
                // dialog, so the user sees one dialog in either case.
                if (internetConnection()) {
                    FullReplyDialog.printSystemError("Chyba spojení!",
                            "Při zasílání zprávy došlo k chybě!\nOpakujte akci znovu, prosím.\n"
                            + e.toString(),
                            false);
                }
            }
        }
    }

    /**
     * Otestování SSL certifikátu
     */
    private static boolean testSSLCertificate(Identity doctor) {
        FileInputStream is = null;
        // Same directory-plus-name join as SetupConnector.setProperties, so both look at the same
        // file.
        File file = new File(doctor.getFileSSLCert() + File.separator + doctor.getNameSSLCert());

        // Without the file no request is sent at all.
        if (!file.exists()) {
            FullReplyDialog.printSystemError("Soubor SSL certifikátu nenalezen",
                    "Nastavte znovu SSL certifikát.\n",
                    false);
            return false;
        }

        try {
            is = new FileInputStream(file);
            KeyStore keystore = KeyStore.getInstance("PKCS12");
            String password = doctor.getPasswSSLCert();
            // Any exception from here on, including an empty store whose aliases().nextElement()
            // throws, is reported under the wrong-password title.
            keystore.load(is, password.toCharArray());

            // Only the first alias is inspected, so a store holding several entries is judged by
            // one certificate.
            String alias = keystore.aliases().nextElement();
            X509Certificate cert = (X509Certificate) keystore.getCertificate(alias);

            // The expiry check does not change the return value; only an exception from it makes
            // the test fail.
            ExpirationCert.checkCertificatesExpiration(cert, ExpirationCert.CertType.SSL);

        } catch (Exception e) {
            FullReplyDialog.printSystemError("Špatné heslo SSL certifikátu",
                    "Nastavte znovu SSL certifikát.\n"
                    + e.toString(),
                    false);
            return false;
        } finally {
            // The stream is closed on every path, and a failure while closing is ignored.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
        }
        return true;
    }

    /**
     * Returns true only when a connection to a fixed public host can be opened.
     */
    private static boolean internetConnection() {
        try {
            URL url = new URL("http://www.google.com");

            URLConnection conn = url.openConnection();
            conn.connect();

        } catch (Exception e) {
            FullReplyDialog.printSystemError("Nejste připojeni k internetu!",
                    "Pro úspěšné zaslání zprávy je nutné připojení k internetu!\nOpakujte akci znovu, prosím.\n"
                    + e.toString(),
                    false);
            return false;
        }
        return true;
    }

    /**
     * Otestování přístupu k SÚKL službám
     */
    private static boolean serviceIsWorking(Identity identity) {
        // Fixed SOAP 1.1 envelope with an empty query element, posted as text/xml.
        String ping = "<s11:Envelope xmlns:s11='http://schemas.xmlsoap.org/soap/envelope/'>\n"
                + "  <s11:Body>\n"
                + "    <erp:AppInfoDotaz xmlns:erp='http://www.sukl.cz/erp/201704' />\n"
                + "  </s11:Body>\n"
                + "</s11:Envelope>";

        try {
            URL obj = new URL(identity.getBroker());
            HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();

            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");

            // Send post request
            con.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            wr.write(ping.getBytes("UTF-8"));
            wr.flush();
            wr.close();

            int responseCode = con.getResponseCode();

            // Only status 200 counts as a working service; any other code shows the unavailable
            // dialog.
            if (responseCode == 200) {
                return true;
            }

            FullReplyDialog.printSystemError("SÚKL služba nedostupná!",
                    "Kontaktujte SÚKL pro bližší informace.!\nOpakujte akci znovu, prosím.\n",
                    false);
            return false;

        } catch (Exception e) {
            FullReplyDialog.printSystemError("Nelze se dotázat na stav služby SÚKL!",
                    "Zkontrolujte správnost BorokerURL v nastavení.!\nOpakujte akci znovu, prosím.\n"
                    + e.toString(),
                    false);
        }
        return false;
    }
}
