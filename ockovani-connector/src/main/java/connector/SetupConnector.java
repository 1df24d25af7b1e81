/*
 * Shows a Swing form that collects the application's setup values and writes them to
 * ./SystemXML/setupOckovani.xml, and holds static helpers for the TLS setup used when connecting.
 * setConnector opens the form on the event thread, optionally prefilled from an Identity through
 * fillAttributes. Pressing save gathers the eight field values in a fixed slot order, hands them
 * to createSetupXML and ends the JVM. createSetupXML also accepts five- or seven-value arrays and
 * widens them to the same eight-slot order. setProperties sets JVM-wide javax.net.ssl properties
 * from an Identity, pointing the trust store at the file that createTrustStore builds from a
 * certificate file.
 */
package connector;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Vytvoření a editace nastavovacího souboru setupOckovani.xml
 *
 */
public class SetupConnector extends JFrame {

    // Variables declaration
    private JLabel brokerLabel;
    /**
     * Slot 7 of the saved array, written as the broker element; it starts with a default base
     * address until fillAttributes overwrites it.
     */
    private JTextField brokerTextField;
    /**
     * Label for slot 6, the directory holding the SSL certificate file.
     */
    private JLabel cestaSSLCertLabel;
    private JTextField cestaSSLCertTextField;
    /**
     * Label for slot 2; that value also becomes PasswCrypto.KEY_STORE_PASSW when saved.
     */
    private JLabel hesloLekareLabel;
    private JTextField hesloLekareTextField;
    private JPanel jPanel1;
    /**
     * Label for slot 1, the communication directory.
     */
    private JLabel komunikacniSouborLabel;
    private JTextField komunikacniSouborTextField;
    private JLabel nameCertLabel;
    /**
     * Slot 4; its text is later joined to the slot 6 directory with File.separator to locate the
     * PKCS12 file.
     */
    private JTextField nameSSLCertTextField;
    private JLabel nazevProgramuLabel;
    /**
     * Slot 0, written as the nameSW element.
     */
    private JTextField nazevProgramuTextField;
    private JLabel passwCertLabel;
    /**
     * Slot 5; it is saved as the value returned by PasswCrypto.encryptPassw, not as typed.
     */
    private JTextField passwSSLCertTextField;
    private JButton saveButton;
    private JLabel suklSetupLabel;
    /**
     * Slot 3; when the stored SUKL setup value is empty, fillAttributes also fills the three SSL
     * fields.
     */
    private JTextField suklSetupTextField;
    // End of variables declaration

    /**
     * Form pro nastavení připojení k UZIS
     */
    public SetupConnector() {
        // The window is placed with fixed offsets of 190 and 258 from the screen centre, not from
        // its packed size, e.g. a 1920x1080 screen gives a top-left corner of (770, 282); pack
        // below does not move it.
        Dimension rozmeryObrazovky = Toolkit.getDefaultToolkit().getScreenSize();
        setLocation((rozmeryObrazovky.width / 2) - 190, (rozmeryObrazovky.height / 2) - 258);
        initComponents();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
    private void initComponents() {

        // Every component is created before the layout groups below refer to it.
        jPanel1 = new JPanel();
        brokerLabel = new JLabel();
        brokerTextField = new JTextField();
        saveButton = new JButton();
        passwCertLabel = new JLabel();
        passwSSLCertTextField = new JTextField();
        nameCertLabel = new JLabel();
        nameSSLCertTextField = new JTextField();
        nazevProgramuLabel = new JLabel();
        nazevProgramuTextField = new JTextField();
        komunikacniSouborLabel = new JLabel();
        komunikacniSouborTextField = new JTextField();
        hesloLekareLabel = new JLabel();
        hesloLekareTextField = new JTextField();
        cestaSSLCertLabel = new JLabel();
        cestaSSLCertTextField = new JTextField();
        suklSetupLabel = new JLabel();
        suklSetupTextField = new JTextField();

        // Closing the window ends the whole JVM, just as saving does.
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        setTitle("UZIS Connector");

        jPanel1.setBorder(BorderFactory.createTitledBorder(null, "Nastavení účtu",
                TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
                new Font("Tahoma", 1, 12)
        ));

        brokerLabel.setText("eOckovani URL:");
        brokerLabel.setToolTipText("Příklad: https://test-gtw-ssl-ws01.sukl.cz:4840/cuer-ejb/Lekar/ERPLekar?WSDL");

        // Default broker address, shown when the form is opened without prefill.
        brokerTextField.setText("https://api.uzis.cz");

        saveButton.setText("Uložit");
        // The listener only delegates, so the save logic lives in saveButtonActionPerformed.
        saveButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                saveButtonActionPerformed(evt);
            }
        });

        passwCertLabel.setText("Heslo SSL certifikátu:");
        passwCertLabel.setToolTipText("Heslo SSL certifikátu");

        nameCertLabel.setText("Název SSL certifikátu:");
        nameCertLabel.setToolTipText("Příklad: uzivatel.pfx");

        // Prefilled with the extension only, so the user types the file name in front of it.
        nameSSLCertTextField.setText(".pfx");

        nazevProgramuLabel.setText("Název vašeho SW:");
        nazevProgramuLabel.setToolTipText("Název vašeho lékařského software (není povinné)");

        komunikacniSouborLabel.setText("Komunikační adresář:");
        komunikacniSouborLabel.setToolTipText("Absolutní cesta k adresáři, odkud se budou načítat xml recepty a ukládat elektronické zpravy.");

        hesloLekareLabel.setText("Heslo lékaře:");
        hesloLekareLabel.setToolTipText("Heslo k přístupu do aplikace");

        cestaSSLCertLabel.setText("Cesta k SSL cetrifikátu:");
        cestaSSLCertLabel.setToolTipText("Absolutní cesta (Příklad: C:\\Certifikakt\\Osobni)");

        suklSetupLabel.setText("SUKL setup:");
        suklSetupLabel.setToolTipText("Absolutní cesta k adresáři, kde se nachází soubor s nastavením SÚKL modulu.");

        // Horizontally each row is a label, a fixed gap and a stretching field; the communication
        // directory and doctor password rows share one label column so their fields line up, and
        // the save button sits 150 px from the left.
        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel1Layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(jPanel1Layout.createSequentialGroup()
                                                .addComponent(passwCertLabel)
                                                .addGap(20, 20, 20)
                                                .addComponent(passwSSLCertTextField))
                                        .addGroup(jPanel1Layout.createSequentialGroup()
                                                .addComponent(brokerLabel)
                                                .addGap(36, 36, 36)
                                                .addComponent(brokerTextField, GroupLayout.DEFAULT_SIZE, 266, Short.MAX_VALUE))
                                        .addGroup(jPanel1Layout.createSequentialGroup()
                                                .addComponent(nameCertLabel)
                                                .addGap(16, 16, 16)
                                                .addComponent(nameSSLCertTextField, GroupLayout.DEFAULT_SIZE, 248, Short.MAX_VALUE))
                                        .addGroup(jPanel1Layout.createSequentialGroup()
                                                .addComponent(nazevProgramuLabel)
                                                .addGap(26, 26, 26)
                                                .addComponent(nazevProgramuTextField))
                                        .addGroup(jPanel1Layout.createSequentialGroup()
                                                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addComponent(komunikacniSouborLabel)
                                                        .addComponent(hesloLekareLabel))
                                                .addGap(18, 18, 18)
                                                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addComponent(komunikacniSouborTextField)
                                                        .addComponent(hesloLekareTextField)))
                                        .addGroup(jPanel1Layout.createSequentialGroup()
                                                .addComponent(cestaSSLCertLabel)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                                .addComponent(cestaSSLCertTextField))
                                        .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                                                .addComponent(suklSetupLabel)
                                                .addGap(18, 18, 18)
                                                .addComponent(suklSetupTextField)))
                                .addContainerGap())
                        .addGroup(jPanel1Layout.createSequentialGroup()
                                .addGap(150, 150, 150)
                                .addComponent(saveButton)
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // The vertical order differs from the declaration order: program name, communication
        // directory, doctor password, SUKL setup, then after an 18 px gap the certificate name,
        // password and path, then the broker and finally the save button.
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel1Layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(nazevProgramuLabel)
                                        .addComponent(nazevProgramuTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(komunikacniSouborLabel)
                                        .addComponent(komunikacniSouborTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(hesloLekareLabel)
                                        .addComponent(hesloLekareTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(suklSetupLabel)
                                        .addComponent(suklSetupTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addGap(18, 18, 18)
                                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(nameCertLabel)
                                        .addComponent(nameSSLCertTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(passwSSLCertTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(passwCertLabel))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(cestaSSLCertLabel)
                                        .addComponent(cestaSSLCertTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addGap(18, 18, 18)
                                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(brokerLabel)
                                        .addComponent(brokerTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addGap(18, 18, 18)
                                .addComponent(saveButton)
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // The panel fills the window width and keeps its preferred height; any extra height goes
        // to the trailing gap.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addGap(0, 0, Short.MAX_VALUE))
        );

        // Sizes the window to the preferred sizes of the layout.
        pack();
    }// </editor-fold>                        

    /**
     * Builds the array in exactly the slot order createSetupXML indexes, so reordering these lines
     * would write values into the wrong XML elements.
     */
    private void saveButtonActionPerformed(ActionEvent evt) {
        // Uložení údajů
        String[] params = {nazevProgramuTextField.getText(),
            komunikacniSouborTextField.getText(),
            hesloLekareTextField.getText(),
            suklSetupTextField.getText(),
            nameSSLCertTextField.getText(),
            passwSSLCertTextField.getText(),
            cestaSSLCertTextField.getText(),
            brokerTextField.getText()};

        // createSetupXML reports its own failures in a dialog and does not rethrow, so the window
        // is disposed and the JVM exits even after a failed save.
        createSetupXML(params);
        dispose();
        System.exit(0);
    }

    /**
     * Runs on the Swing event thread; doctor is read only when fill is true, so it may be null
     * when fill is false.
     */
    public static void setConnector(boolean fill, Identity doctor) {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                SetupConnector setup = new SetupConnector();
                if (fill) {
                    setup.fillAttributes(doctor);
                }
                setup.setVisible(true);
            }
        });
    }

    /**
     * The path is relative to the working directory, and the SystemXML directory is not created
     * here.
     */
    public static void createSetupXML(String[] params) {
        File setupXML = new File("./SystemXML/setupOckovani.xml");

        // A five-value array is name, directory, password, SUKL setup and broker, so slots 4 to 6
        // become empty, e.g. {a,b,c,d,e} becomes {a,b,c,d,"","","",e}; a seven-value array carries
        // the SSL data and leaves slot 3 empty. Any other length is used unchanged, and one
        // shorter than eight fails with an index exception inside the try and ends in the error
        // dialog.
        if (params.length == 5) {
            params = new String[] {params[0], params[1], params[2], params[3], "", "", "", params[4]};
        } else if (params.length == 7) {
            params = new String[] {params[0], params[1], params[2], "", params[3], params[4], params[5], params[6]};
        }

        try {
            // Slot 2 is stored in the static PasswCrypto.KEY_STORE_PASSW and createKeystore runs
            // before any element is built; an exception from either means no file is written.
            PasswCrypto.KEY_STORE_PASSW = params[2];
            PasswCrypto.createKeystore();

            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

            // root elements
            Document doc = docBuilder.newDocument();
            // The root setup element gets eight children, one per slot, in slot order.
            Element rootElement = doc.createElement("setup");
            doc.appendChild(rootElement);

            // nameSW elements
            Element nameSW = doc.createElement("nameSW");
            nameSW.appendChild(doc.createTextNode(params[0]));
            rootElement.appendChild(nameSW);

            // communicateFile elements
            Element communicateFile = doc.createElement("communicateFile");
            communicateFile.appendChild(doc.createTextNode(params[1]));
            rootElement.appendChild(communicateFile);

            // passwstore elements
            Element passwStore = doc.createElement("passwStore");
            // The passwStore text is the value returned by encryptPassw for slot 2, not the typed
            // text.
            passwStore.appendChild(doc.createTextNode(PasswCrypto.encryptPassw(params[2])));
            rootElement.appendChild(passwStore);

            // SUKLSetup elements
            Element suklSetup = doc.createElement("suklSetup");
            suklSetup.appendChild(doc.createTextNode(params[3]));
            rootElement.appendChild(suklSetup);

            // nameSSLCert elements
            Element nameSSLCert = doc.createElement("nameSSLCert");
            nameSSLCert.appendChild(doc.createTextNode(params[4]));
            rootElement.appendChild(nameSSLCert);

            // passwSSLCert elements
            Element passwSSLCert = doc.createElement("passwSSLCert");
            // For a five-value input slot 5 is the empty string, and that is what is passed to
            // encryptPassw here.
            passwSSLCert.appendChild(doc.createTextNode(PasswCrypto.encryptPassw(params[5])));
            rootElement.appendChild(passwSSLCert);

            // fileSSLCert elements
            Element fileSSLCert = doc.createElement("fileSSLCert");
            fileSSLCert.appendChild(doc.createTextNode(params[6]));
            rootElement.appendChild(fileSSLCert);

            // broker elements
            Element broker = doc.createElement("broker");
            broker.appendChild(doc.createTextNode(params[7]));
            rootElement.appendChild(broker);

            // write the content into xml file
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);
            // The result is bound to the file object; the file itself is only opened when
            // transform runs.
            StreamResult result = new StreamResult(setupXML);

            // The old file is deleted only once the new document is built, so if building it fails
            // above, the old setup stays on disk.
            if (setupXML.exists()) {
                setupXML.delete();
            }

            transformer.transform(source, result);

        } catch (Exception e) {
            // Any failure, from the keystore calls to the XML write, ends here in a dialog and is
            // not passed to the caller.
            FullReplyDialog.printSystemError("Chyba nastavení aplikace - opakujte akci",
                    "Pokud problém přetrvává, volejte správce\n"
                    + e.toString(), false);
        }
    }

    /**
     * These are JVM-wide settings, and the default SSL context reads them when it is first
     * created, so this has to run before the first HTTPS connection.
     */
    public static void setProperties(Identity doctor) {
        // Limits HttpsURLConnection to TLS 1.2.
        System.setProperty("https.protocols", "TLSv1.2");

        System.setProperty("javax.net.ssl.keyStoreType", "pkcs12");
        System.setProperty("javax.net.ssl.keyStorePassword", doctor.getPasswSSLCert());
        // Same directory-plus-name join as in WSDLConnection.testSSLCertificate, e.g. directory
        // C:\Cert and name doc.pfx give C:\Cert\doc.pfx on Windows.
        System.setProperty("javax.net.ssl.keyStore", doctor.getFileSSLCert() + File.separator + doctor.getNameSSLCert());

        // nastavení UZISu úložiště certifikátů
        System.setProperty("javax.net.ssl.trustStore", "./cert/UZISstoreSSL");
        // Must match the path and password used by createTrustStore when it writes this file.
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    /**
     * Program name, communication directory and SUKL setup come from static Identity fields, while
     * the doctor password, SSL data and broker come from the given instance.
     */
    public void fillAttributes(Identity doctor) {
        nazevProgramuTextField.setText(Identity.NAME_SW);
        komunikacniSouborTextField.setText(Identity.COMMUNICATE_FILE);
        hesloLekareTextField.setText(doctor.getPasswStore());
        suklSetupTextField.setText(Identity.SUKL_SETUP_FILE);

        // The SSL fields are filled only when the SUKL setup value is empty; otherwise they keep
        // their initial values, which for the certificate name is ".pfx".
        if ("".equals(Identity.SUKL_SETUP_FILE)) {
            nameSSLCertTextField.setText(doctor.getNameSSLCert());
            passwSSLCertTextField.setText(doctor.getPasswSSLCert());
            cestaSSLCertTextField.setText(doctor.getFileSSLCert());
        }

        brokerTextField.setText(doctor.getBroker());
    }

    /**
     * Builds a new empty key store of the platform default type, adds every certificate found in
     * one file, and writes it to the path that setProperties uses as the trust store.
     */
    public static void createTrustStore() {
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null initialises an empty store; without a load call
            // setCertificateEntry would throw.
            trustStore.load(null);
            InputStream fis = new FileInputStream("./cert/GeoTrust.cer");
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            try (BufferedInputStream bis = new BufferedInputStream(fis)) {
                // Each generateCertificate call consumes one certificate, and the alias uses the
                // bytes still unread, so aliases differ, e.g. two certificates of 600 bytes each
                // in a 1200-byte file give fiddler600 and then fiddler0.
                while (bis.available() > 0) {
                    Certificate cert = cf.generateCertificate(bis);
                    trustStore.setCertificateEntry("fiddler" + bis.available(), cert);
                }
            }

            // store away the keystore
            FileOutputStream fos = new FileOutputStream("./cert/UZISstoreSSL");
            // Overwrites any existing store file, using the same password that setProperties
            // passes as trustStorePassword.
            trustStore.store(fos, "changeit".toCharArray());
            fos.close();
        } catch (Exception e) {
            // A missing certificate file or unreadable certificate data both end in this dialog,
            // and no store file is written.
            FullReplyDialog.printSystemError("Nepodařilo vytvořit uložiště pro UZIS SSL certifikát (UZISstoreSSL) - opakujte akci",
                    "Zkontrolujte, jestli se nachází kořenový certifikát UZISu ve složce certifikátů (./cert/GeoTrust.cer)\n"
                    + "Pokud problém přetrvává, volejte správce\n"
                    + e.toString(), false);
        }
    }
}
