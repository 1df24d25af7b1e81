package connector;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;

/** Kontrola platnosti certifikátu před odesláním zprávy */
public class ExpirationCert {

    /** Typ kontrolovaného certifikátu */
    public enum CertType {
        SSL
    }

    /** Kolik dní před koncem platnosti se upozorňuje */
    private static final long WARNING_DAYS = 30;

    /** Neplatný certifikát vypíše chybu a vyhodí výjimku, nic se neodešle <br>
     * Certifikát, kterému do 30 dnů končí platnost, vypíše varování a odeslání pokračuje <br>
     * @param cert certifikát
     * @param type typ certifikátu
     * @throws CertificateException certifikát již nebo ještě není platný
     */
    public static void checkCertificatesExpiration(X509Certificate cert, CertType type) throws CertificateException {
        String notAfter = new SimpleDateFormat("d.M.yyyy").format(cert.getNotAfter());
        try {
            cert.checkValidity();
        } catch (CertificateException e) {
            FullReplyDialog.printSystemError(type + " certifikát není platný",
                    "Platnost certifikátu: " + new SimpleDateFormat("d.M.yyyy").format(cert.getNotBefore()) + " - " + notAfter
                    + "\nNastavte znovu " + type + " certifikát.\n" + e.toString(), false);
            // The error dialog is shown with repeat false, so it blocks later result dialogs; the
            // rethrow stops the sending.
            throw e;
        }
        // WARNING_DAYS is a long, so 30 * 24 * 60 * 60 * 1000 = 2,592,000,000 ms is computed in
        // long; in int it would overflow.
        if (cert.getNotAfter().getTime() - System.currentTimeMillis() < WARNING_DAYS * 24 * 60 * 60 * 1000) {
            // repeat is true here, so the warning does not block a later error or reply.
            FullReplyDialog.printSystemError("Platnost " + type + " certifikátu brzy skončí",
                    "Certifikát je platný do " + notAfter + ".\nObnovte certifikát včas.", true);
        }
    }
}
