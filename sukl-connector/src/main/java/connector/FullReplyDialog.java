package connector;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Dialog pro vypsání plné chybové zprávy a systémových chyb.
 */
public class FullReplyDialog extends javax.swing.JDialog {

    /**
     * Holds the last shown dialog so the next call can dispose it, keeping at most one reply
     * window open.
     */
    public static FullReplyDialog OLD_DIALOG = null;
    
    /**
     * Set after the first final reply, it suppresses every later reply for the rest of the
     * process, so the first reported outcome wins.
     */
    private static boolean REPLY_EXIST = false;

    public static String FAULT;

    /**
     * Konstruktor kodu pro vypsání plné chybové zprávy a systémových chyb.
     *
     * @param parent okno zavolání
     * @param modal modální okno
     */
    public FullReplyDialog(java.awt.Frame parent, boolean modal) {
        // The dialog is created modal, so setVisible blocks the event thread until it is closed.
        super(parent, modal);
        initComponents();
    }

    /**
     * Inicializace komponent dialogu.
     */
    private void initComponents() {

        jPanel1 = new javax.swing.JPanel();
        OKButton = new javax.swing.JButton();
        replyLabel = new javax.swing.JLabel();
        jScrollPanel = new javax.swing.JScrollPane();
        faultTextArea = new javax.swing.JTextArea();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // Default title, replaced in printFullReply by the configured software name when that is
        // not empty.
        setTitle("S\u00daKL Connector");

        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder(null, "Odpov\u011b\u010f", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", 1, 12))); // NOI18N
        jPanel1.setMaximumSize(new java.awt.Dimension(400, 205));
        jPanel1.setMinimumSize(new java.awt.Dimension(400, 205));
        jPanel1.setPreferredSize(new java.awt.Dimension(400, 205));
        jPanel1.setRequestFocusEnabled(false);

        OKButton.setText("OK");
        OKButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                OKButtonActionPerformed(evt);
            }
        });

        replyLabel.setText("replyLabel");

        faultTextArea.setEditable(false);
        faultTextArea.setColumns(20);
        faultTextArea.setFont(new java.awt.Font("Tahoma", 0, 10)); // NOI18N
        faultTextArea.setLineWrap(true);
        faultTextArea.setRows(5);
        jScrollPanel.setViewportView(faultTextArea);

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGap(170, 170, 170)
                        .addComponent(OKButton)
                        .addGap(0, 161, Short.MAX_VALUE))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(replyLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jScrollPanel)))
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(replyLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPanel, javax.swing.GroupLayout.DEFAULT_SIZE, 116, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(OKButton)
                .addGap(5, 5, 5))
        );

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        pack();
    }

    /**
     * Kliknutí na tlačítko OK.
     *
     * @param evt akce tlačítka
     */
    private void OKButtonActionPerformed(java.awt.event.ActionEvent evt) {                                      
        // Closing with OK ends the whole program, since the dialog is the last step of a run.
        dispose();
        System.exit(0);
    }

    // Promněnné na tvorbu Dialogu
    private javax.swing.JButton OKButton;
    private javax.swing.JTextArea faultTextArea;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JScrollPane jScrollPanel;
    private javax.swing.JLabel replyLabel;

    /**
     * Vypsání plné odpovědi Dialogu.
     *
     * @param label titulek
     * @param textArea obsah
     */
    private static void printFullReply(final String label, final String textArea) {
        // A reply text that could not be built (null) is not shown, its error dialog is.
        if (textArea == null) {
            return;
        }
        // Built on the event dispatch thread because callers may run on any thread.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {

                if (OLD_DIALOG != null) {
                    OLD_DIALOG.dispose();
                }
                // vytvoření nového okna
                FullReplyDialog dialog = new FullReplyDialog(null, true);
                dialog.addWindowListener(new java.awt.event.WindowAdapter() {
                    public void windowClosing(java.awt.event.WindowEvent e) {
                        // Closing the window by the title bar also ends the program, matching the
                        // OK button.
                        System.exit(0);
                    }
                });
                // vypočítání rozměru obrazovky
                Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                Dimension frameSize = dialog.getPreferredSize();
                // umístění do spodního pravého rohu nad TaskBar-em.
                dialog.setLocation(screenSize.width - frameSize.width,
                        screenSize.height - taskBarHeight(screenSize) - frameSize.height);
                // název okna podle názvu SW, pokud je nastaven
                if (!Identity.NAME_SW.equalsIgnoreCase("")) {
                    dialog.setTitle(Identity.NAME_SW);
                }
                // nastavení textů
                dialog.replyLabel.setText(label);
                dialog.faultTextArea.setText(textArea);
                // pokud je otevřeno čekací okno, zavřít
                if (WaitDialog.CREATED) {
                    WaitDialog.disposeWait();
                }
                // Stored before setVisible, because the modal call does not return until the
                // dialog closes.
                OLD_DIALOG = dialog;
                dialog.setVisible(true);
            }
        });
    }

    /**
     * Získání výšky TaskBar-u.
     *
     * @param screenSize velikost obrazovky
     * @return výška TaskBar-u
     */
    private static int taskBarHeight(Dimension screenSize) {

        // Task bar height is the difference between the full screen height and the usable window
        // height, e.g. 1080 - 1040 = 40.
        Rectangle winSize = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        return screenSize.height - winSize.height;
    }

    /**
     * Vypsání odpovědi systému SÚKL - poždadavek nebyl vyřízen.
     * 
     * @param root kořenový element
     * @param xmlMessage celá zpráva formátu XML
     * @param fault označení chyby
     * @param faultDescribe popis chyby
     */
    public static void printSUKLFault(String root, String xmlMessage, String fault, String faultDescribe) {
        if (!REPLY_EXIST) {
            printFullReply("S\u00daKL: Po\u017eadavek nebyl vy\u0159\u00edzen", "K\u00f3d chyby: " + fault + "\n" + "Popis chyby: \n" + faultDescribe);
            REPLY_EXIST = true;
        }
    }

    /**
     * Vypsání odpovědi systému SÚKL - požadavek byl vyřízen s varováním.
     * 
     * @param root kořenový element
     * @param xmlMessage celá zpráva formátu XML
     * @param fault označení chyby
     * @param faultDescribe popis chyby
     */
    public static void printSUKLWarn(String root, String xmlMessage, String fault, String faultDescribe) {
        if (!REPLY_EXIST) {
            printFullReply("S\u00daKL: Po\u017eadavek byl vy\u0159\u00edzen s varov\u00e1n\u00edm", "K\u00f3d chyby: " + fault + "\n" + "Popis chyby: \n" + faultDescribe);
            REPLY_EXIST = true;
        }
    }

    /**
     * Vypsání odpovědi systému SÚKL. Požadavek byl vyřízen.
     * 
     * @param message zpráva
     */
    public static void printSUKLReply(XMLMessage message) {
        if (!REPLY_EXIST) {
            if (message.getReplyTo().equalsIgnoreCase("NacteniPredpisuDotaz")) {
                printFullReply("Na\u010dten\u00ed dokladu prob\u011bhlo \u00fasp\u011b\u0161n\u011b", printPrescription(message.getMessage()));
                REPLY_EXIST = true;
            } else {
                printFullReply("Po\u017eadavek byl \u00fasp\u011b\u0161n\u011b vy\u0159\u00edzen", printAll(message.getMessage()));
                REPLY_EXIST = true;
            }
        }
    }

    /**
     * Vypsání chybových systémových odpovědí.
     *
     * @param errorReason obsah titulku
     * @param exception obsah hlášení Dialogu
     * @param repeat opakovaný výstup
     */
    public static void printSystemError(String errorReason, String exception, boolean repeat) {
        // With repeat set, the flag stays clear and later replies can still be shown.
        if (!REPLY_EXIST) {
            printFullReply(errorReason, exception);
            if (!repeat) {
                REPLY_EXIST = true;
            }
        }
    }

    /**
     * Vypsání zprávy.
     *
     * @param reply obsah zprávy
     */
    public static void printSystemReply(String reply) {
        if (!REPLY_EXIST) {
            printFullReply("Po\u017eadavek byl \u00fasp\u011b\u0161n\u011b vy\u0159\u00edzen", reply);
            REPLY_EXIST = true;
        }
    }
    
    /**
     * Výpis celého XML dokladu.
     *
     * @param xml xml data
     * @return data pro výpis, null při chybě čtení XML
     */
    private static String printAll(String xml) {
        String printout = "";
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // DOCTYPE declarations are rejected so the reply cannot pull in external entities.
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            dbFactory.setNamespaceAware(true);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            // The text is parsed as UTF-8 bytes so Czech characters survive parsing.
            Document doc = dBuilder.parse(new InputSource(new ByteArrayInputStream(xml.getBytes("utf-8"))));

            doc.getDocumentElement().normalize();      
            printout = "Odpov\u011b\u010f: " + doc.getDocumentElement().getLocalName();

            NodeList nList = doc.getElementsByTagName("*");
            printout = printout + "\n---------------------------------------------";
            // Starts at index 1 because item 0 is the root element, already printed as the reply
            // name.
            for (int i = 1; i < nList.getLength(); i++) {
                Node node = nList.item(i);
                // Output stops at the first Signature element, so it and everything after it in
                // document order is left out.
                if (node.getLocalName().equalsIgnoreCase("Signature")) {
                    return printout;
                }
                printout = printout + "\n" + node.getLocalName() + ": ";

                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element eElement = (Element) node;
                    printout = printout + eElement.getTextContent();
                }
            }

        } catch (Exception e) {
            // On a parse error a separate error dialog is shown and no text is returned, so no
            // success dialog replaces it.
            printFullReply("Chyba p\u0159i v\u00fdpisu XML - volejte spr\u00e1vce", e.toString());
            return null;
        }
        return printout;
    }
    
    /**
     * Výpis všech dat dokladu.
     *
     * @param xml xml data dokladu
     * @return data pro výpis, null při chybě čtení XML
     */
    private static String printPrescription(String xml) {
        String printout = "";
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            dbFactory.setNamespaceAware(true);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(new InputSource(new ByteArrayInputStream(xml.getBytes("utf-8"))));

            doc.getDocumentElement().normalize();      
            printout = "doklad";

            NodeList nList = doc.getElementsByTagName("*");
            printout = printout + "\n---------------------------------------------";
            for (int i = 1; i < nList.getLength(); i++) {
                Node node = nList.item(i);
                // Only leaf elements with at most one child node are listed, so container elements
                // do not repeat their children's text.
                if (node.getNodeType() == Node.ELEMENT_NODE && node.getChildNodes().getLength() <= 1) {
                    Element eElement = (Element) node;
                    printout = printout + "\n" + node.getLocalName() + ": ";
                    printout = printout + eElement.getTextContent();
                }
            }

        } catch (Exception e) {
            printFullReply("Chyba p\u0159i v\u00fdpisu dolkadu - volejte spr\u00e1vce", e.toString());
            return null;
        }
        return printout;
    }
}
