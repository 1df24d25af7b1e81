/*
 * Shows the one result window of a run, either an error or a success reply, in the bottom-right
 * corner of the screen above the task bar, and ends the process when the user closes it. Two
 * static fields hold the shared state: REPLY_EXIST blocks further output once a final result has
 * been printed, and OLD_DIALOG keeps the last shown window so the next one can dispose it. The
 * public print methods check the gate on the caller's thread, then printFullReply queues the
 * building and showing of the dialog on the Swing event thread.
 */
package connector;

public class FullReplyDialog extends javax.swing.JDialog {

    /**
     * Last dialog built by printFullReply; it is read and replaced only inside the queued
     * Runnable, so each new output closes the window before it.
     */
    public static FullReplyDialog OLD_DIALOG = null;
    /** Kontrola, jestli již nebyl vypsán výsledek (chyba nebo OK) */
    private static boolean REPLY_EXIST = false;
    public static String FAULT;
    
    /**
     * Creates new form FullReplyDialog
     * @param parent rodičovské okno
     * @param modal modální dialog
     */
    public FullReplyDialog(java.awt.Frame parent, boolean modal) {
        // printFullReply passes a null owner and modal true, so setVisible does not return until
        // the dialog is hidden or disposed.
        super(parent, modal);
        
        initComponents();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanel1 = new javax.swing.JPanel();
        OKButton = new javax.swing.JButton();
        replyLabel = new javax.swing.JLabel();
        jScrollPanel = new javax.swing.JScrollPane();
        faultTextArea = new javax.swing.JTextArea();

        // Disposing alone would not end the run; the exit on the close box comes from the window
        // listener that printFullReply adds.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("UZIS Connector");

        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder(null, "Odpověď", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", 1, 12))); // NOI18N
        // Equal minimum, preferred and maximum sizes fix the panel at 400x205, which makes pack()
        // and the corner position in printFullReply predictable.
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

        // Read-only and wrapped, so long exception texts break inside the scroll pane instead of
        // widening the fixed-size panel.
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
    }// </editor-fold>//GEN-END:initComponents

    private void OKButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_OKButtonActionPerformed
        // The process ends with status 0 whether the dialog showed an error or a success.
        this.dispose();
        System.exit(0);
    }//GEN-LAST:event_OKButtonActionPerformed
    
    private static void printFullReply(final String label, final String textArea) {
        // The caller returns at once, and the dialog appears later on the event thread; label and
        // textArea are final so the Runnable can capture them.
        java.awt.EventQueue.invokeLater(new Runnable() {
            
            @Override
            public void run() {
                // Only one result window stays open: a repeatable error shown earlier is closed
                // before its replacement appears.
                if (OLD_DIALOG != null) {
                    OLD_DIALOG.dispose();
                }
                FullReplyDialog dialog = new FullReplyDialog(null, true);
                dialog.addWindowListener(new java.awt.event.WindowAdapter() {
                    public void windowClosing(java.awt.event.WindowEvent e) {
                        System.exit(0);
                    }
                });
                java.awt.Dimension size = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
                java.awt.Dimension dialogSize = dialog.getPreferredSize();
                // Bottom-right placement, e.g. a 1920x1080 screen with a 40 px task bar and a
                // 400x205 dialog gives x = 1920 − 400 = 1520 and y = 1080 − 40 − 205 = 835.
                dialog.setLocation(size.width - dialogSize.width, 
                        size.height - taskBarHeight(size) - dialogSize.height);
                // The title "UZIS Connector" set in initComponents stays unless a software name
                // has been loaded into Identity.NAME_SW.
                if (!Identity.NAME_SW.equalsIgnoreCase("")) {
                    dialog.setTitle(Identity.NAME_SW);
                }
                dialog.replyLabel.setText(label);
                dialog.faultTextArea.setText(textArea);
                // The wait dialog is closed only if it was created, so the result does not appear
                // while the wait window stays open.
                if (WaitDialog.CREATED) {
                    WaitDialog.disposeWait();
                }
                // Uložení dialogu, aby jej další výpis mohl zavřít a nahradit novým
                OLD_DIALOG = dialog;
                // Stored before setVisible because the modal call blocks here until the dialog is
                // closed.
                dialog.setVisible(true);
            }
        });
    }
    
    /**
     * Screen height minus the usable window height, e.g. 1080 − 1040 = 40; the result includes
     * insets on any screen edge, not only a bottom task bar.
     */
    private static int taskBarHeight(java.awt.Dimension size) {
        java.awt.Rectangle r = java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        return size.height - r.height;
    }

    /** Vytisknutí odpovědi <br>
     * Pokud již jednou byla výpis, tak nic nedělá <br>
     * @param errorReason String důvod k chybě (první řádka dialogu)
     * @param exception String exceptionu s důvodem k chybě
     * @param repeat true = výpis nezablokuje další výpisy
     */
    public static void printSystemError(String errorReason, String exception, boolean repeat) {
        // The gate is read before anything is queued, so once a final result is printed every
        // later call of either print method does nothing.
        if (!REPLY_EXIST) {
            printFullReply(errorReason, exception);
            // With repeat true the gate stays open, so a later error or reply can replace this
            // dialog through OLD_DIALOG.
            if (!repeat) {
                REPLY_EXIST = true;
            }
        }
    }
    
    public static void printSystemReply(String reply) {
        // A success reply always closes the gate, so no error can be shown after it.
        if (!REPLY_EXIST) {
            printFullReply("Požadavek byl úspěšně vyřízen", reply);
            REPLY_EXIST = true;
        }
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton OKButton;
    private javax.swing.JTextArea faultTextArea;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JScrollPane jScrollPanel;
    private javax.swing.JLabel replyLabel;
    // End of variables declaration//GEN-END:variables

}
