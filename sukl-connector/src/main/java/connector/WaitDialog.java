/*
 * Shows a "please wait" dialog in the bottom-right corner while a request is processed; the dialog
 * cannot be closed by the user. The class also holds the placement helper that ShortReplyDialog
 * reuses. printWait sets CREATED at once, before the dialog is built on the event thread.
 * disposeWait closes whatever DIALOG holds and clears the flag.
 */
package connector;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.WindowConstants;

/**
 * Čekací okno zobrazené během zpracování požadavku.
 *
 */
public class WaitDialog {

    /**
     * Čekací okno je otevřeno.
     */
    public static boolean CREATED = false;

    /**
     * This field is assigned only on the event thread once the dialog is built, so it can still be
     * null while CREATED is already true.
     */
    private static JDialog DIALOG;

    /**
     * Zobrazení čekacího okna.
     */
    public static void printWait() {
        CREATED = true;
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                JDialog dialog = new JDialog();
                dialog.setTitle(Identity.NAME_SW);
                dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
                JLabel label = new JLabel("Probíhá zpracování požadavku, čekejte prosím...");
                label.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
                dialog.add(label);
                dialog.pack();
                placeBottomRight(dialog);
                DIALOG = dialog;
                dialog.setVisible(true);
            }
        });
    }

    /**
     * Zavření čekacího okna.
     */
    public static void disposeWait() {
        if (DIALOG != null) {
            DIALOG.dispose();
        }
        CREATED = false;
    }

    /**
     * Umístění okna do spodního pravého rohu nad TaskBar.
     *
     * @param dialog okno
     */
    static void placeBottomRight(JDialog dialog) {
        Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        // Aligns the dialog's right and bottom edges with the usable screen area, which leaves out
        // the taskbar.
        dialog.setLocation(screen.x + screen.width - dialog.getWidth(), screen.y + screen.height - dialog.getHeight());
    }
}
