/*
 * Shows a modal one-line reply in the bottom-right corner and ends the program when the user
 * acknowledges it. printShortReply queues work on the event thread that first closes an open
 * WaitDialog. It then shows the reply only if FullReplyDialog has no dialog on record, so an error
 * shown earlier stays in front.
 */
package connector;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Dialog pro vypsání krátké odpovědi.
 *
 */
public class ShortReplyDialog extends JDialog {

    /**
     * Konstruktor dialogu s textem odpovědi a tlačítkem OK.
     *
     * @param text text odpovědi
     */
    private ShortReplyDialog(String text) {
        // The dialog is modal and has no owner frame; its title falls back to a fixed name when
        // Identity.NAME_SW is empty.
        super((Frame) null, true);
        setTitle(Identity.NAME_SW.equals("") ? "SÚKL Connector" : Identity.NAME_SW);
        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 10, 15));
        panel.add(new JLabel(text), BorderLayout.CENTER);
        JButton OKButton = new JButton("OK");
        // OK i zavření okna ukončí program
        OKButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                System.exit(0);
            }
        });
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                System.exit(0);
            }
        });
        panel.add(OKButton, BorderLayout.SOUTH);
        add(panel);
        // pack must run before placeBottomRight, because the placement uses the dialog's computed
        // width and height.
        pack();
        WaitDialog.placeBottomRight(this);
    }

    /**
     * Vypsání krátké odpovědi. Již zobrazenou chybu nepřekryje.
     *
     * @param text text odpovědi
     */
    public static void printShortReply(final String text) {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (WaitDialog.CREATED) {
                    WaitDialog.disposeWait();
                }
                if (FullReplyDialog.OLD_DIALOG == null) {
                    new ShortReplyDialog(text).setVisible(true);
                }
            }
        });
    }
}
