/*
 * Runs the update dialog end to end against a local HTTP server that serves a version 2.0
 * descriptor and a tiny jar body. Each test sets the installed version, shows the dialog and waits
 * for it to close, then checks the static NEW_VERSION and the downloaded file. The polling helper
 * detects and closes any error message window, which is how an unreachable server is observed.
 */
package ro.calmebex.cdp.client.launcher.gui;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.awt.Window;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ro.calmebex.cdp.client.launcher.CdpClientLauncher;
import ro.calmebex.cdp.client.launcher.CdpClientUpdaterVersion;

class CdpClientLauncherDialogGuiTest {

    HttpServer server;
    Path folder;
    String base;

    @BeforeEach
    void serve() throws Exception {
        folder = Files.createTempDirectory("app");
        // Port 0 lets the system pick a free port, which the next line reads back to build the
        // base URL.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        base = "http://localhost:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            // Any path ending in .json gets the descriptor, whose downloadUrl points back at this
            // server; every other path gets the three bytes of "jar".
            byte[] body = exchange.getRequestURI().getPath().endsWith(".json")
                    ? ("{\"version\":\"2.0\",\"downloadUrl\":\"" + base + "/os/all/cdp-client-updater.jar\",\"mainClass\":\"u.Main\"}").getBytes("UTF-8")
                    : "jar".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The tests rely on this property to point the dialog's version lookup at the local
        // server.
        System.setProperty("cdpclient.update.url", base);
        // NEW_VERSION is static and shared across tests, so it is reset before each one.
        CdpClientLauncher.NEW_VERSION = null;
    }

    @AfterEach
    void stop() {
        server.stop(0);
        System.clearProperty("cdpclient.update.url");
    }

    /** shows the dialog, closes any error message it shows, and tells whether one was shown */
    private boolean runCheck(String installedVersion) throws Exception {
        CdpClientUpdaterVersion installed = null;
        if (installedVersion != null) {
            installed = new CdpClientUpdaterVersion();
            installed.setVersion(installedVersion);
        }
        CdpClientLauncher.CURRENT_VERSION = installed;
        // Non-modal, so setVisible returns and this thread can poll while the dialog's worker
        // thread runs.
        CdpClientLauncherDialogGui dlg = new CdpClientLauncherDialogGui(null, false);
        dlg.setAppLocalFolder(folder.toString());
        dlg.setVisible(true);
        boolean error = false;
        // Polls at most 200 times at 50 ms each, about ten seconds, until the dialog disposes
        // itself.
        for (int i = 0; i < 200 && dlg.isDisplayable(); i++) {
            for (Window w : Window.getWindows()) {
                // Any other showing window is taken to be the error message. Disposing it unblocks
                // the worker, which then disposes the dialog.
                if (w != dlg && w.isShowing()) {
                    error = true;
                    w.dispose();
                }
            }
            Thread.sleep(50);
        }
        assertFalse(dlg.isDisplayable());
        return error;
    }

    @Test
    void downloadsNewerUpdater() throws Exception {
        assertFalse(runCheck("1.9"));
        assertEquals("2.0", CdpClientLauncher.NEW_VERSION.getVersion());
        assertEquals("u.Main", CdpClientLauncher.NEW_VERSION.getMainClass());
        assertEquals("jar", new String(Files.readAllBytes(folder.resolve("cdp-client-updater.jar")), "UTF-8"));
    }

    @Test
    void keepsCurrentUpdater() throws Exception {
        // An equal served version is not newer, so nothing is downloaded.
        assertFalse(runCheck("2.0"));
        assertNull(CdpClientLauncher.NEW_VERSION);
        assertFalse(new File(folder.toFile(), "cdp-client-updater.jar").exists());
    }

    @Test
    void reportsUnreachableServer() throws Exception {
        // With the server stopped the version fetch fails, so the null installed version never
        // reaches the download step.
        server.stop(0);
        assertTrue(runCheck(null));
        assertNull(CdpClientLauncher.NEW_VERSION);
    }
}
