/*
 * Shows a modal, always-on-top Swing dialog announcing a NeoForge version change and reports
 * whether the user chose to restart. notify returns false when there is no display and when the
 * dialog fails. showRelaunchDialog builds and runs the dialog on the event dispatch thread and
 * hands the button choice back through an AtomicBoolean.
 */
package me.lordetra.loaderpatch;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/** "Update ready, restart" popup. */
final class Notifier {
    private Notifier() {}

    /**
     * Shows the restart prompt; blocks until the user answers.
     *
     * @return true if the user asked to restart now and relaunch is allowed, false
     *         for "play later" or any failure - the update is already written either way.
     */
    static boolean notify(String instanceName, String before, String after, boolean allowRelaunch, Log log) {
        // "Restart now" only turns into true when allowRelaunch is set; otherwise the answer is
        // treated like "play later".
        if (GraphicsEnvironment.isHeadless()) {
            log.info("headless: no popup possible; restart still pending (target " + after + ")");
            return false;
        }
        // Catching Throwable turns an interrupted wait, an AWT error or an exception thrown inside
        // the dialog code into "play later".
        try {
            if (showRelaunchDialog(instanceName, before, after)) {
                return allowRelaunch;
            }
            return false;
        } catch (Throwable t) {
            log.error("popup failed: " + t + "; restart still pending (target " + after + ")");
            return false;
        }
    }

    private static boolean showRelaunchDialog(String instanceName, String before, String after) throws Exception {
        AtomicBoolean restartRequested = new AtomicBoolean(false);
        // invokeAndWait returns only after the modal setVisible call inside it returns, so the
        // flag is settled when read below; it throws if called from the event dispatch thread
        // itself.
        SwingUtilities.invokeAndWait(() -> {
            JDialog dialog = new JDialog();
            dialog.setAlwaysOnTop(true);
            dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            dialog.setTitle("Northwind Server - atualização pronta");
            dialog.setModal(true);
            dialog.setResizable(false);

            // A null old version shows as "?", and both versions are escaped because the label
            // renders its text as HTML.
            String oldV = esc(before != null ? before : "?");
            String newV = esc(after);
            JLabel message = new JLabel("<html><div style='width:340px;padding:6px'>"
                    + "<b>Atualização do modpack pronta.</b><br><br>"
                    + "NeoForge: <b>" + oldV + "</b> &#8594; <b>" + newV + "</b><br><br>"
                    + "Reinicie o jogo (aperte Play de novo) para aplicar a nova versão"
                    + " de &ldquo;" + esc(instanceName) + "&rdquo;."
                    + "</div></html>");
            message.setHorizontalAlignment(SwingConstants.CENTER);

            JButton reiniciar = new JButton("Reiniciar agora");
            JButton depois = new JButton("Jogar depois");
            // Only this button sets the flag; "Jogar depois" and closing the window both leave it
            // false.
            reiniciar.addActionListener(e -> {
                restartRequested.set(true);
                dialog.dispose();
            });
            depois.addActionListener(e -> dialog.dispose());

            JPanel buttonPanel = new JPanel();
            buttonPanel.add(depois);
            buttonPanel.add(reiniciar);

            dialog.getContentPane().setLayout(new BorderLayout(4, 4));
            dialog.getContentPane().add(message, BorderLayout.CENTER);
            dialog.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
            // Pressing Enter triggers the restart button.
            dialog.getRootPane().setDefaultButton(reiniciar);

            dialog.pack();
            dialog.setLocationRelativeTo(null);
            dialog.setVisible(true); // blocks (modal) until the user answers
        });
        return restartRequested.get();
    }

    /**
     * Ampersands are escaped first so the entities added for < and > are not escaped twice; null
     * becomes an empty string.
     */
    private static String esc(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
