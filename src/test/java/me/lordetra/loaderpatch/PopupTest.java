/*
 * Covers the dialog the helper shows and the relaunch that follows a restart answer.
 * Notifier.notify runs on another thread while answer() finds the showing dialog and either
 * presses a button or closes the window; the test then checks the boolean notify returns. A test
 * with a launcher program started from the stubs folder checks that restarting asks the running
 * launcher to launch the instance by its folder name. Without a running launcher,
 * Relauncher.tryRelaunch returns false.
 */
package me.lordetra.loaderpatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The popup and relaunch jobs; they need a display (README runs the tests under xvfb-run). */
class PopupTest {
    /**
     * Resolved against the working directory the tests run from.
     */
    static final Path LAUNCHER = Path.of("stubs/prismlauncher/prismlauncher").toAbsolutePath();

    @TempDir Path tmp;

    /** Presses the named button of the open dialog, or closes it when the name is null. */
    static void answer(String button) throws Exception {
        // Polls every 50 ms for up to 10 s and acts on the first showing JDialog; the click or
        // close runs on the event thread through invokeAndWait.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    SwingUtilities.invokeAndWait(() -> {
                        if (button == null) window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
                        else find((Container) window, button).doClick();
                    });
                    return;
                }
            }
            Thread.sleep(50);
        }
        fail("no dialog shown (is there a display?)");
    }

    /**
     * Searches nested containers depth-first for a button with exactly this text and returns null
     * when none matches.
     */
    private static JButton find(Container container, String text) {
        for (Component c : container.getComponents()) {
            if (c instanceof JButton && text.equals(((JButton) c).getText())) return (JButton) c;
            if (c instanceof Container) {
                JButton found = find((Container) c, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private boolean popup(String button, boolean allowRelaunch) throws Exception {
        Log log = new Log(tmp);
        // notify blocks until the dialog is answered, so it runs off this thread while answer()
        // works the dialog.
        CompletableFuture<Boolean> shown = CompletableFuture.supplyAsync(
                () -> Notifier.notify("Northwind Server", "21.1.50", "21.1.77", allowRelaunch, log));
        answer(button);
        return shown.get(10, TimeUnit.SECONDS);
    }

    @Test
    void dialogAnswersByItsButtons() throws Exception {
        // Only the restart button with relaunch allowed gives true; the other button, closing the
        // window, or a disallowed relaunch give false.
        assertTrue(popup("Reiniciar agora", true));
        assertFalse(popup("Reiniciar agora", false));
        assertFalse(popup("Jogar depois", true));
        assertFalse(popup(null, true));
    }

    @Test
    void restartNowRelaunchesTheInstanceByItsFolderName() throws Exception {
        Path launches = LAUNCHER.resolveSibling("launches.txt");
        // A file left from an earlier run would satisfy the wait below, so it is removed first.
        Files.deleteIfExists(launches);
        HttpServer server = MainTest.serve(MainTest.PACK);
        Process launcher = new ProcessBuilder(LAUNCHER.toString()).start();
        try {
            Path inst = MainTest.instance(tmp.resolve("northwind-1.21"), 1, "net.minecraft:1.21.1", "net.neoforged:21.1.50");
            Files.writeString(inst.resolve("instance.cfg"), "name=Northwind Server\n");
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/pack.toml";
            // There is no --no-popup here, so the helper shows the dialog and the answer drives
            // the relaunch.
            CompletableFuture<Void> helper = CompletableFuture.runAsync(() -> Main.main(new String[] {
                    "--instance", inst.toString(), "--pack-url", url, "--quiet-window-ms", "200", "--max-wait-ms", "3000"}));
            answer("Reiniciar agora");
            helper.get(10, TimeUnit.SECONDS);

            long deadline = System.currentTimeMillis() + 10000;
            while (!Files.exists(launches) && System.currentTimeMillis() < deadline) Thread.sleep(50);
            // The launcher must receive the folder name northwind-1.21, not the name from
            // instance.cfg.
            assertEquals(List.of("--launch northwind-1.21"), Files.readAllLines(launches));
        } finally {
            launcher.destroy();
            launcher.waitFor();
            server.stop(0);
        }
    }

    @Test
    void noRunningLauncherMeansNoRelaunch() {
        assertFalse(Relauncher.tryRelaunch("northwind-1.21", new Log(tmp)));
    }
}
