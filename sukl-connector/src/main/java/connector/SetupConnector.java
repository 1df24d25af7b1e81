/*
 * Collects the connector's account, certificate and service-address settings in a Swing form and
 * saves them as ./SystemXML/setup.xml. setConnector schedules the form on the event dispatch
 * thread and can prefill it from an Identity through fillAttributes. Pressing the save button
 * copies the fifteen text fields into a String array in a fixed order, and createSetupXML reads
 * that array by index, so the two must change together. createSetupXML first stores params[5] in
 * the static PasswCrypto.KEY_STORE_PASSW and creates the keystore, then writes one XML element per
 * value, passing four of them through PasswCrypto.encryptPassw. setProperties separately pushes
 * SSL settings from an Identity into JVM-wide system properties.
 */
package connector;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Setup screen
 *
 */
public class SetupConnector extends JFrame {

    /**
     * Creates new setup screen
     */
    public SetupConnector() {
        // The window is placed by its top-left corner at the screen centre minus fixed offsets. On
        // a 1920x1080 screen this gives x = 960 - 190 = 770 and y = 540 - 258 = 282.
        Dimension rozmeryObrazovky = Toolkit.getDefaultToolkit().getScreenSize();
        this.setLocation(rozmeryObrazovky.width / 2 - 190, rozmeryObrazovky.height / 2 - 258);
        // The location is set before the components are built; pack at the end of initComponents
        // changes the size but keeps this location.
        initComponents();
    }

    /**
     * This method is called from within the constructor to initialize the
     * form.
     */
    private void initComponents() {

        jPanel1 = new JPanel();
        loginLabel = new JLabel();
        passwordLabel = new JLabel();
        brokerLabel = new JLabel();
        loginTextField = new JTextField();
        brokerTextField = new JTextField();
        saveButton = new JButton();
        passwordTextField = new JTextField();
        passwCertLabel = new JLabel();
        passwSSLCertTextField = new JTextField();
        nameCertLabel = new JLabel();
        nameSSLCertTextField = new JTextField();
        nameCACertLabel = new JLabel();
        nameCACertTextField = new JTextField();
        passwCACertLabel = new JLabel();
        passwCACertTextField = new JTextField();
        cestaCACertLabel = new JLabel();
        cestaCACertTextField = new JTextField();
        nazevProgramuLabel = new JLabel();
        nazevProgramuTextField = new JTextField();
        komunikacniSouborLabel = new JLabel();
        komunikacniSouborTextField = new JTextField();
        hesloLekareLabel = new JLabel();
        hesloLekareTextField = new JTextField();
        kodPracovisteLabel = new JLabel();
        kodPracovisteTextField = new JTextField();
        cestaSSLCertLabel = new JLabel();
        cestaSSLCertTextField = new JTextField();
        brokerPoukazLabel = new JLabel();
        brokerPoukazTextField = new JTextField();
        brokerOckovaniLabel = new JLabel();
        brokerOckovaniTextField = new JTextField();

        // Closing the window ends the whole JVM, and setup.xml is not written, because only the
        // save button calls createSetupXML.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("SÚKL Connector");

        // Font style 1 is Font.BOLD, so the panel title is drawn in bold 12-point Tahoma.
        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder(null, "Nastavení účtu", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", 1, 12))); // NOI18N

        loginLabel.setText("Kód lékaře:");
        loginLabel.setToolTipText("Údaje osoby přidělené SÚKLem (Účet LDAP UID, forma: AAAAAAAA-AAAA-AAAA-AAAA-AAAAAAAAAAAA)");

        passwordLabel.setText("Heslo účtu:");
        passwordLabel.setToolTipText("Heslo lékaře");

        brokerLabel.setText("eRecept URL:");
        brokerLabel.setToolTipText("Příklad: https://test-gtw-ssl-ws01.sukl.cz:4840/cuer-ejb/Lekar/ERPLekar?WSDL");

        // The three service URL fields start with default addresses; fillAttributes overwrites
        // them with the Identity values when the form is prefilled.
        brokerTextField.setText("https://lekar-soap.erecept.sukl.cz/cuer/Lekar");
        
        saveButton.setText("Uložit");
        // The anonymous listener only forwards the event, so all save logic stays in
        // saveButtonActionPerformed.
        saveButton.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                saveButtonActionPerformed(evt);
            }
        });

        passwCertLabel.setText("Heslo SSL certifikátu:");
        passwCertLabel.setToolTipText("Heslo SSL certifikátu");

        nameCertLabel.setText("Název SSL certifikátu:");
        nameCertLabel.setToolTipText("Příklad: uzivatel.pfx");

        // Both certificate-name fields start with just the extension, which the user completes.
        // setProperties appends the SSL name to its directory as a file name, so the stored name
        // must include the extension.
        nameSSLCertTextField.setText(".pfx");

        nameCACertLabel.setText("Název CA certifikáu:");
        nameCACertLabel.setToolTipText("Příklad: uzivatel.pfx");

        nameCACertTextField.setText(".pfx");

        passwCACertLabel.setText("Heslo CA certifikátu:");
        passwCACertLabel.setToolTipText("Heslo osobního certifikátu certifikční autority (CA)");

        cestaCACertLabel.setText("Cesta k CA certifikátu:");
        cestaCACertLabel.setToolTipText("Absolutní cesta (Příklad: C:\\Certifikakt\\Osobni)");

        nazevProgramuLabel.setText("Název vašeho SW:");
        nazevProgramuLabel.setToolTipText("Název vašeho lékařského software (není povinné)");

        komunikacniSouborLabel.setText("Komunikační adresář:");
        komunikacniSouborLabel.setToolTipText("Absolutní cesta k adresáři, odkud se budou načítat xml recepty a ukládat elektronické recepty.");

        hesloLekareLabel.setText("Heslo lékaře:");
        hesloLekareLabel.setToolTipText("Heslo k přístupu do aplikace");

        kodPracovisteLabel.setText("Kód pracoviště:");
        kodPracovisteLabel.setToolTipText("Údaje zdravotního zařízení přidělený SÚKLem (Účet LDAP UID, Příklad: 00000000199)");

        cestaSSLCertLabel.setText("Cesta k SSL cetrifikátu:");
        cestaSSLCertLabel.setToolTipText("Absolutní cesta (Příklad: C:\\Certifikakt\\Osobni)");
        
        brokerPoukazLabel.setText("ePoukaz URL:");
        brokerPoukazLabel.setToolTipText("Příklad: https://test-gtw-ssl-ws01.sukl.cz:4840/cuer-ejb/Lekar/ERPLekar?WSDL");

        brokerPoukazTextField.setText("https://cuep-soap.erecept.sukl.cz");

        brokerOckovaniLabel.setText("eOckovani URL:");
        brokerOckovaniLabel.setToolTipText("Příklad: https://test-gtw-ssl-ws01.sukl.cz:4840/cuer-ejb/Lekar/ERPLekar?WSDL");

        brokerOckovaniTextField.setText("https://cuzo-soap.erecept.sukl.cz");
        
        // GroupLayout needs every component in both the horizontal and the vertical group, or
        // layout throws IllegalStateException; a new field must be added to both groups below.
        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // Horizontally, the save button sits 155 px from the left edge, and each row pairs a label
        // with a field through a fixed gap. Labels sharing a parallel group line up their fields
        // in one column. brokerTextField and brokerPoukazTextField have a preferred width of 280
        // px and may grow without limit, which sets the packed width of the form.
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGap(155, 155, 155)
                .addComponent(saveButton)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(jPanel1Layout.createSequentialGroup()
                                .addComponent(passwCertLabel)
                                .addGap(20, 20, 20)
                                .addComponent(passwSSLCertTextField))
                            .addGroup(jPanel1Layout.createSequentialGroup()
                                .addComponent(brokerLabel)
                                .addGap(36, 36, 36)
                                .addComponent(brokerTextField, javax.swing.GroupLayout.DEFAULT_SIZE, 280, Short.MAX_VALUE))    
                            .addGroup(jPanel1Layout.createSequentialGroup()
                                .addComponent(nameCertLabel)
                                .addGap(16, 16, 16)
                                .addComponent(nameSSLCertTextField))
                            .addGroup(jPanel1Layout.createSequentialGroup()
                                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addComponent(nameCACertLabel)
                                    .addComponent(passwCACertLabel))
                                .addGap(18, 18, 18)
                                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addComponent(passwCACertTextField)
                                    .addComponent(nameCACertTextField)))
                            .addGroup(jPanel1Layout.createSequentialGroup()
                                .addComponent(cestaCACertLabel)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(cestaCACertTextField))
                            .addGroup(jPanel1Layout.createSequentialGroup()
                                .addComponent(nazevProgramuLabel)
                                .addGap(26, 26, 26)
                                .addComponent(nazevProgramuTextField))
                            .addGroup(jPanel1Layout.createSequentialGroup()
                                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addComponent(komunikacniSouborLabel)
                                    .addComponent(hesloLekareLabel))
                                .addGap(18, 18, 18)
                                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addComponent(komunikacniSouborTextField)
                                    .addComponent(hesloLekareTextField)))
                            .addGroup(jPanel1Layout.createSequentialGroup()
                                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addComponent(loginLabel)
                                    .addComponent(passwordLabel)
                                    .addComponent(kodPracovisteLabel))
                                .addGap(34, 34, 34)
                                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addComponent(passwordTextField)
                                    .addComponent(loginTextField)
                                    .addComponent(kodPracovisteTextField)))
                            .addGroup(jPanel1Layout.createSequentialGroup()
                                .addComponent(cestaSSLCertLabel)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(cestaSSLCertTextField))
                            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                                .addComponent(brokerPoukazLabel)
                                .addGap(36, 36, 36)
                                .addComponent(brokerPoukazTextField, javax.swing.GroupLayout.DEFAULT_SIZE, 280, Short.MAX_VALUE))
                            .addGroup(jPanel1Layout.createSequentialGroup()
                                .addComponent(brokerOckovaniLabel)
                                .addGap(26, 26, 26)
                                .addComponent(brokerOckovaniTextField)))
                        .addContainerGap())
        );
        // Vertically the rows run top to bottom in the order of the params array, in four blocks
        // separated by 18 px gaps: account, software and directory, CA certificate, SSL
        // certificate and service URLs. Each text field is held at its preferred height. The gap
        // before the save button is at least 15 px and takes any extra height.
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(kodPracovisteLabel)
                    .addComponent(kodPracovisteTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(loginLabel)
                    .addComponent(loginTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(passwordTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(passwordLabel))
                .addGap(18, 18, 18)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(nazevProgramuLabel)
                    .addComponent(nazevProgramuTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(komunikacniSouborLabel)
                    .addComponent(komunikacniSouborTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(hesloLekareLabel)
                    .addComponent(hesloLekareTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(nameCACertTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(nameCACertLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(passwCACertTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(passwCACertLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(cestaCACertLabel)
                    .addComponent(cestaCACertTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(nameCertLabel)
                    .addComponent(nameSSLCertTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(passwSSLCertTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(passwCertLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(cestaSSLCertLabel)
                    .addComponent(cestaSSLCertTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(brokerLabel)
                    .addComponent(brokerTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(brokerPoukazLabel)
                    .addComponent(brokerPoukazTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))    
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(brokerOckovaniLabel)
                    .addComponent(brokerOckovaniTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 15, Short.MAX_VALUE)
                .addComponent(saveButton)
                .addContainerGap())
        );

        // The accessible description is set on the label, not on passwordTextField, so screen
        // readers attach it to the label.
        passwordLabel.getAccessibleContext().setAccessibleDescription("Heslo přiřazené od SÚKLu");

        // The panel stretches across the full width of the content pane but keeps its preferred
        // height; the trailing 0-to-unbounded gap absorbs any extra height.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, Short.MAX_VALUE))
        );

        // pack sizes the frame from the preferred sizes computed by the layouts, so it must run
        // after both layouts are set.
        pack();
    }

    /**
     * When the save button was clicked
     * @param evt ActionEvent
     */
    private void saveButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // The index of each value here is the contract with createSetupXML. For example, params[5]
        // is both the keystore password and the passwStore element, and params[12] to params[14]
        // are the three service URLs. An array shorter than 15 makes createSetupXML fail inside
        // its try block.
        String[] params = new String[15];
        params[0] = kodPracovisteTextField.getText();
        params[1] = loginTextField.getText();
        params[2] = passwordTextField.getText();
        params[3] = nazevProgramuTextField.getText();
        params[4] = komunikacniSouborTextField.getText();
        params[5] = hesloLekareTextField.getText();
        params[6] = nameCACertTextField.getText();
        params[7] = passwCACertTextField.getText();
        params[8] = cestaCACertTextField.getText();
        params[9] = nameSSLCertTextField.getText();
        params[10] = passwSSLCertTextField.getText();
        params[11] = cestaSSLCertTextField.getText();
        params[12] = brokerTextField.getText();
        params[13] = brokerPoukazTextField.getText();
        params[14] = brokerOckovaniTextField.getText();
        // dispose and System.exit run whatever createSetupXML did, so the process ends right after
        // one save attempt.
        createSetupXML(params);
        dispose();
        System.exit(0);
    }

    /**
     * Set up connector
     */
    public static void setConnector(boolean fill, Identity doctor) {
        // Swing components must be created and shown on the event dispatch thread; invokeLater
        // queues that work and returns at once.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                SetupConnector setup = new SetupConnector();
                // doctor is read only when fill is true, so callers passing false may pass null.
                if (fill) {
                    setup.fillAttributes(doctor);
                }
                setup.setVisible(true);
            }
        });
    }

    /**
     * Create setup.xml
     * @param params String[]
     */
    public static void createSetupXML(String[] params) {
        // The relative path resolves against the process working directory, and the SystemXML
        // directory must already exist; a missing directory makes the transform fail into the
        // catch block.
        File setupXML = new File("./SystemXML/setup.xml");
        try {
            // KEY_STORE_PASSW is static shared state. It is assigned before createKeystore and
            // every encryptPassw call below, so any use those methods make of it sees the value
            // from params[5].
            PasswCrypto.KEY_STORE_PASSW = params[5];
            //create keystore
            PasswCrypto.createKeystore();
            
            // The DOM is built with a single setup root, and its children are appended in the same
            // order as the params indexes, so the file lists the settings in form order.
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document doc = docBuilder.newDocument();
            Element rootElement = doc.createElement("setup");
            doc.appendChild(rootElement);

            Element workplaceID = doc.createElement("kodPracoviste");
            workplaceID.appendChild(doc.createTextNode(params[0]));
            rootElement.appendChild(workplaceID);

            Element loginUID = doc.createElement("loginUID");
            loginUID.appendChild(doc.createTextNode(params[1]));
            rootElement.appendChild(loginUID);

            Element passwordUID = doc.createElement("passwordUID");
            // Four values are written through encryptPassw: params[2], params[5], params[7] and
            // params[10]. All other values, including certificate names, paths and URLs, are
            // written as typed.
            passwordUID.appendChild(doc.createTextNode(PasswCrypto.encryptPassw(params[2])));
            rootElement.appendChild(passwordUID);

            Element nameSW = doc.createElement("nameSW");
            nameSW.appendChild(doc.createTextNode(params[3]));
            rootElement.appendChild(nameSW);

            Element communicateFile = doc.createElement("communicateFile");
            communicateFile.appendChild(doc.createTextNode(params[4]));
            rootElement.appendChild(communicateFile);

            Element passwStore = doc.createElement("passwStore");
            // The same params[5] value set as KEY_STORE_PASSW above is also stored, encrypted, as
            // passwStore.
            passwStore.appendChild(doc.createTextNode(PasswCrypto.encryptPassw(params[5])));
            rootElement.appendChild(passwStore);

            Element nameCACert = doc.createElement("nameCACert");
            nameCACert.appendChild(doc.createTextNode(params[6]));
            rootElement.appendChild(nameCACert);

            Element passwCACert = doc.createElement("passwCACert");
            passwCACert.appendChild(doc.createTextNode(PasswCrypto.encryptPassw(params[7])));
            rootElement.appendChild(passwCACert);

            Element fileCACert = doc.createElement("fileCACert");
            fileCACert.appendChild(doc.createTextNode(params[8]));
            rootElement.appendChild(fileCACert);

            Element nameSSLCert = doc.createElement("nameSSLCert");
            nameSSLCert.appendChild(doc.createTextNode(params[9]));
            rootElement.appendChild(nameSSLCert);

            Element passwSSLCert = doc.createElement("passwSSLCert");
            passwSSLCert.appendChild(doc.createTextNode(PasswCrypto.encryptPassw(params[10])));
            rootElement.appendChild(passwSSLCert);

            Element fileSSLCert = doc.createElement("fileSSLCert");
            fileSSLCert.appendChild(doc.createTextNode(params[11]));
            rootElement.appendChild(fileSSLCert);

            // Unlike the literal tag names above, the three URL elements take their names from
            // ServiceType, so renaming them means changing getSettingsElement rather than this
            // method.
            Element broker = doc.createElement(ServiceType.RECEPT.getSettingsElement());
            broker.appendChild(doc.createTextNode(params[12]));
            rootElement.appendChild(broker);

            Element brokerPoukaz = doc.createElement(ServiceType.POUKAZ.getSettingsElement());
            brokerPoukaz.appendChild(doc.createTextNode(params[13]));
            rootElement.appendChild(brokerPoukaz);

            Element brokerOckovani = doc.createElement(ServiceType.OCKOVANI.getSettingsElement());
            brokerOckovani.appendChild(doc.createTextNode(params[14]));
            rootElement.appendChild(brokerOckovani);
            
            // write the content into, xml file
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            // newTransformer without a stylesheet gives an identity transform, which copies the
            // DOM unchanged. No indentation property is set, so the file is written without added
            // line breaks.
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);
            // StreamResult only wraps the file here; nothing is opened or written until transform
            // runs.
            StreamResult result = new StreamResult(setupXML);
            // Any existing setup.xml is deleted only once the new content is built, so if anything
            // above throws, the previous settings file stays.
            if (setupXML.exists()) {
                setupXML.delete();
            }
            transformer.transform(source, result);
        } catch (Exception e) {
            // Every failure in building or writing the file ends up here, including a failure in
            // keystore creation. The caller is not told; saveButtonActionPerformed still disposes the
            // window and exits.
            FullReplyDialog.printSystemError("Chyba nastavení aplikace - opakujte akci", "Pokud problém přetrvává, volejte správce\n" + e.toString(), false);
        }
    }

    /**
     * Sets up connector properties
     * @param doctor Identity
     */
    public static void setProperties(Identity doctor) {
        // These are JVM-wide settings that affect every later HTTPS connection in the process. The
        // JDK reads the key store properties when its default SSL context is first created, so
        // this must run before the first HTTPS call.
        System.setProperty("https.protocols", "TLSv1.2");
        // The pkcs12 type matches the .pfx extension prefilled in the SSL certificate name field.
        System.setProperty("javax.net.ssl.keyStoreType", "pkcs12");
        // System.setProperty throws NullPointerException on a null value, so each Identity getter
        // used here must return a non-null string.
        System.setProperty("javax.net.ssl.keyStorePassword", doctor.getPasswSSLCert());
        // The keystore path joins the directory and the file name with the system's separator. For
        // example, a directory of C:\Cert and a file name of lekar.pfx give C:\Cert\lekar.pfx on
        // Windows. The directory is expected without a trailing separator.
        System.setProperty("javax.net.ssl.keyStore", doctor.getFileSSLCert() + File.separator + doctor.getNameSSLCert());
    }

    /**
     * Fills doctor properties to form
     * @param doctor Identity
     */
    public void fillAttributes(Identity doctor) {
        // Each field receives the matching Identity getter value, except the software-name and
        // communication-directory fields, which take the static Identity.NAME_SW and
        // Identity.COMMUNICATE_FILE.
        kodPracovisteTextField.setText(doctor.getCodeClinic());
        loginTextField.setText(doctor.getLoginUID());
        passwordTextField.setText(doctor.getPasswordUID());
        nazevProgramuTextField.setText(Identity.NAME_SW);
        komunikacniSouborTextField.setText(Identity.COMMUNICATE_FILE);
        // hesloLekareTextField is the field whose value becomes params[5] on save, so a prefilled
        // value here is also the one used as the keystore password.
        hesloLekareTextField.setText(doctor.getPasswStore());
        nameCACertTextField.setText(doctor.getNameCACert());
        passwCACertTextField.setText(doctor.getPasswCACert());
        cestaCACertTextField.setText(doctor.getFileCACert());
        nameSSLCertTextField.setText(doctor.getNameSSLCert());
        passwSSLCertTextField.setText(doctor.getPasswSSLCert());
        cestaSSLCertTextField.setText(doctor.getFileSSLCert());
        // These setText calls replace the default URLs set in initComponents, so a prefilled form
        // shows the stored addresses.
        brokerTextField.setText(doctor.getBroker());
        brokerPoukazTextField.setText(doctor.getBrokerPoukaz());
        brokerOckovaniTextField.setText(doctor.getBrokerOckovani());
    }
    // Variables declaration - do not modify                     
    private javax.swing.JLabel brokerLabel;
    private javax.swing.JLabel brokerOckovaniLabel;
    private javax.swing.JTextField brokerOckovaniTextField;
    private javax.swing.JLabel brokerPoukazLabel;
    private javax.swing.JTextField brokerPoukazTextField;
    /**
     * brokerTextField holds the eRecept URL and ends up as params[12], the element named by
     * ServiceType.RECEPT.
     */
    private javax.swing.JTextField brokerTextField;
    private javax.swing.JLabel cestaCACertLabel;
    private javax.swing.JTextField cestaCACertTextField;
    private javax.swing.JLabel cestaSSLCertLabel;
    private javax.swing.JTextField cestaSSLCertTextField;
    private javax.swing.JLabel hesloLekareLabel;
    /**
     * The text of this field becomes params[5].
     */
    private javax.swing.JTextField hesloLekareTextField;
    /**
     * jPanel1 holds every label, field and the save button; the content pane holds only this
     * panel.
     */
    private javax.swing.JPanel jPanel1;
    private javax.swing.JLabel kodPracovisteLabel;
    private javax.swing.JTextField kodPracovisteTextField;
    private javax.swing.JLabel komunikacniSouborLabel;
    private javax.swing.JTextField komunikacniSouborTextField;
    private javax.swing.JLabel loginLabel;
    private javax.swing.JTextField loginTextField;
    private javax.swing.JLabel nameCACertLabel;
    private javax.swing.JTextField nameCACertTextField;
    private javax.swing.JLabel nameCertLabel;
    /**
     * The text of this field becomes params[9], and setProperties joins the stored name to
     * cestaSSLCertTextField's directory.
     */
    private javax.swing.JTextField nameSSLCertTextField;
    private javax.swing.JLabel nazevProgramuLabel;
    private javax.swing.JTextField nazevProgramuTextField;
    private javax.swing.JLabel passwCACertLabel;
    private javax.swing.JTextField passwCACertTextField;
    private javax.swing.JLabel passwCertLabel;
    private javax.swing.JTextField passwSSLCertTextField;
    private javax.swing.JLabel passwordLabel;
    /**
     * passwordTextField is a plain JTextField, and its text becomes params[2], which is encrypted
     * before it is written.
     */
    private javax.swing.JTextField passwordTextField;
    private javax.swing.JButton saveButton;
    // End of variables declaration 
}
