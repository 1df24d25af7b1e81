/*
 * Lets the user replace the CA or SSL PKCS12 certificate recorded in the settings. change compares
 * the module password held by Identity with PasswCrypto.KEY_STORE_PASSW and, only when they match,
 * schedules chooseCert on the Swing event thread. chooseCert asks for a file and its password and
 * proves that the pair works by loading the key store. It then rewrites setup.xml through
 * SetupConnector with the current settings, changing only the three fields of the chosen
 * certificate.
 */
package connector;

import java.awt.EventQueue;
import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Změna certifikátu CA nebo SSL v nastavení aplikace.
 *
 */
public class ChangeCert {

    /**
     * Po ověření hesla do modulu nabídne výběr nového certifikátu a jeho
     * hesla a uloží je do setup.xml.
     *
     * @param ssl true = SSL certifikát, false = CA certifikát
     */
    public static void change(final boolean ssl) {
        final Identity doctor = new Identity();
        //Ověřuje heslo
        if (PasswCrypto.KEY_STORE_PASSW.equals(doctor.getPasswStore())) {
            // The dialogs are built on the event dispatch thread; when the passwords differ,
            // nothing is shown and change returns without any message.
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    chooseCert(ssl, doctor);
                }
            });
        }
    }

    /**
     * Výběr souboru PKCS12 a hesla, kontrola načtením a uložení nastavení.
     */
    private static void chooseCert(boolean ssl, Identity doctor) {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(ssl ? "Vyberte SSL certifikát" : "Vyberte CA certifikát");
        chooser.setFileFilter(new FileNameExtensionFilter("Certifikát PKCS12 (*.pfx, *.p12)", "pfx", "p12"));
        // Cancelling either dialog returns early and leaves setup.xml as it was.
        if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File file = chooser.getSelectedFile();
        JPasswordField passwordField = new JPasswordField();
        if (JOptionPane.showConfirmDialog(null, passwordField, "Heslo certifikátu " + file.getName(),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        String password = new String(passwordField.getPassword());
        // The key store is loaded only to check that file and password belong together; on failure
        // the error is shown and the method returns before setup.xml is written.
        try (FileInputStream is = new FileInputStream(file)) {
            KeyStore.getInstance("PKCS12").load(is, password.toCharArray());
        } catch (Exception e) {
            FullReplyDialog.printSystemError("Certifikát nelze načíst - špatné heslo certifikátu?",
                    "Opakujte akci.\n" + e.toString(), false);
            return;
        }
        String[] params = {doctor.getCodeClinic(), doctor.getLoginUID(), doctor.getPasswordUID(),
            Identity.NAME_SW, Identity.COMMUNICATE_FILE, doctor.getPasswStore(),
            doctor.getNameCACert(), doctor.getPasswCACert(), doctor.getFileCACert(),
            doctor.getNameSSLCert(), doctor.getPasswSSLCert(), doctor.getFileSSLCert(),
            doctor.getBroker(), doctor.getBrokerPoukaz(), doctor.getBrokerOckovani()};
        // The positions follow the getters above: 6 to 8 hold the CA name, password and folder,
        // and 9 to 11 hold the SSL ones. For example, ssl true gives first = 9, so params 9, 10
        // and 11 become the file name, the typed password and the parent directory.
        int first = ssl ? 9 : 6;
        params[first] = file.getName();
        params[first + 1] = password;
        params[first + 2] = file.getParent();
        SetupConnector.createSetupXML(params);
        ShortReplyDialog.printShortReply("Certifikát byl úspěšně změněn");
    }
}
