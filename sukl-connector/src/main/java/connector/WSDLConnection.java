package connector;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Odesílání zpráv na SÚKL (SOAP) a požadavků JSON.
 *
 */
public class WSDLConnection {

    /**
     * Odeslání zprávy XML na adresu služby Connector.SERVICE_TYPE a
     * zpracování odpovědi.
     *
     * @param doctor identita lékaře
     * @param endpointSuffix přípona adresy služby
     * @param xml text zprávy
     */
    public static void sendXML(Identity doctor, String endpointSuffix, String xml) {
        String broker;
        switch (Connector.SERVICE_TYPE) {
            case POUKAZ:
                broker = doctor.getBrokerPoukaz();
                break;
            case OCKOVANI:
                broker = doctor.getBrokerOckovani();
                break;
            default:
                broker = doctor.getBroker();
        }
        try {
            HttpsURLConnection con = send(doctor, broker + endpointSuffix, "POST", "text/xml; charset=utf-8", xml);
            if (con.getResponseCode() == 401) {
                authenticationError();
            } else {
                XMLMessage reply = new XMLMessage(readResponse(con), XMLMessage.REQUEST);
                if (reply.getValid()) {
                    new Reply(reply);
                }
            }
        } catch (Exception e) {
            connectionError(e);
        }
    }

    /**
     * Odeslání požadavku JSON na danou adresu a uložení odpovědi.
     *
     * @param doctor identita lékaře
     * @param url adresa
     * @param method metoda GET, POST nebo DELETE
     * @param message obsah požadavku (jen POST)
     * @param JSONName název souboru požadavku
     */
    public static void sendXML(Identity doctor, String url, String method, String message, String JSONName) {
        try {
            HttpsURLConnection con = send(doctor, url, method.toUpperCase(), "application/json; charset=utf-8", message);
            int responseCode = con.getResponseCode();
            SavePrescription.ulozOdpoved(readResponse(con), JSONName);
            switch (responseCode) {
                case 200:
                case 201:
                    ShortReplyDialog.printShortReply("Úspěšné odeslání zprávy.");
                    break;
                case 401:
                    authenticationError();
                    break;
                default:
                    ShortReplyDialog.printShortReply("Neúspěšné odeslání zprávy.");
            }
        } catch (Exception e) {
            connectionError(e);
        }
    }

    /**
     * Otevření spojení s hlavičkou Authorization a odeslání obsahu.
     */
    private static HttpsURLConnection send(Identity doctor, String url, String method, String contentType, String message) throws Exception {
        HttpsURLConnection con = (HttpsURLConnection) new URL(url).openConnection();
        con.setRequestMethod(method);
        con.setRequestProperty("Content-Type", contentType);
        con.setRequestProperty("Authorization", doctor.getAuthorization());
        if (message != null) {
            con.setDoOutput(true);
            try (DataOutputStream wr = new DataOutputStream(con.getOutputStream())) {
                wr.write(message.getBytes("UTF-8"));
            }
        }
        return con;
    }

    /**
     * Přečtení odpovědi; od stavu 400 z chybového proudu (chybová odpověď bez těla je prázdná).
     */
    private static String readResponse(HttpsURLConnection con) throws Exception {
        StringBuilder response = new StringBuilder();
        InputStream stream = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                stream != null ? stream : InputStream.nullInputStream(), "UTF-8"))) {
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
        }
        return response.toString();
    }

    private static void authenticationError() {
        FullReplyDialog.printSystemError("Chyba nastavení aplikace (autentikace)",
                "SÚKL odmítl přihlašovací jméno a heslo lékaře!\nZměnte tyto údaje a opakujte akci\n", false);
    }

    private static void connectionError(Exception e) {
        FullReplyDialog.printSystemError("Chyba spojení!",
                "Při zasílání zprávy došlo k chybě!\nOpakujte akci znovu, prosím.\n" + e.toString(), false);
    }
}
