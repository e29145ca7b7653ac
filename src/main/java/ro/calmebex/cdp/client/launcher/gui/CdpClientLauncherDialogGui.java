/*
 * Shows a small status dialog whose opening starts a separate thread that fetches the served
 * updater version as JSON, compares it with the launcher's static CURRENT_VERSION and, when
 * needed, downloads the updater jar. The result goes back through the static
 * CdpClientLauncher.NEW_VERSION, which stays untouched when nothing is downloaded or any step
 * fails. Callers set the app folder before showing the dialog, and the dialog disposes itself once
 * the check ends.
 */
package ro.calmebex.cdp.client.launcher.gui;

import com.google.gson.Gson;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import ro.calmebex.cdp.client.launcher.CdpClientLauncher;
import ro.calmebex.cdp.client.launcher.CdpClientUpdaterVersion;

/**
 * The launcher dialog: once open, checks the update server for a newer updater jar, downloads it
 * into the application folder and closes itself.
 */
public class CdpClientLauncherDialogGui extends JDialog {

    static Logger logger = Logger.getLogger(CdpClientLauncher.class.getName());

    private String working_folder;
    private String app_local_folder;
    private final JLabel statusLabel = new JLabel("Se verifica actualizarile...");

    public CdpClientLauncherDialogGui(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        statusLabel.setBorder(BorderFactory.createEmptyBorder(20, 40, 20, 40));
        getContentPane().add(statusLabel);
        pack();

        // The check starts only once the window is open, and it runs off the event thread so the
        // blocking network calls don't freeze the dialog while it shows its status text.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                new Thread(new Runnable() {
                    public void run() {
                        checkUpdater();
                    }
                }).start();
            }
        });
    }

    public void setWorkingFolder(String working_folder) {
        this.working_folder = working_folder;
    }

    /**
     * The downloaded jar is written into this folder, so it must be set before the dialog is made
     * visible.
     */
    public void setAppLocalFolder(String app_local_folder) {
        this.app_local_folder = app_local_folder;
    }

    private void checkUpdater() {
        try {
            String versionUrl = CdpClientUpdaterVersion.UPDATER_VERSION_DOWNLOAD_URL();
            logger.info("Checking updater version at " + versionUrl);
            CdpClientUpdaterVersion servedVersion;
            try (Reader reader = new InputStreamReader(new URL(versionUrl).openStream(), "UTF-8")) {
                servedVersion = new Gson().fromJson(reader, CdpClientUpdaterVersion.class);
            }

            CdpClientUpdaterVersion currentVersion = CdpClientLauncher.CURRENT_VERSION;
            logger.info("Installed updater version : " + (currentVersion == null ? "none" : currentVersion.getVersion()) + ", served version : " + servedVersion.getVersion());

            // With no installed version the jar is always fetched. Otherwise only a strictly newer
            // served version triggers a download, so 2.0 served against 2.0 installed keeps the
            // existing file.
            if (currentVersion == null || servedVersion.isNewerThan(currentVersion)) {
                statusLabel.setText("Se descarca actualizarea " + servedVersion.getVersion() + "...");
                logger.info("Downloading " + servedVersion.getDownloadUrl());
                try (InputStream in = new URL(servedVersion.getDownloadUrl()).openStream()) {
                    // REPLACE_EXISTING overwrites an older jar of the same name instead of
                    // failing.
                    Files.copy(in, new File(app_local_folder, CdpClientUpdaterVersion.JAR_FILE_NAME()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                // This is set only after the copy finishes, so a failed download throws past it
                // and leaves NEW_VERSION as it was.
                CdpClientLauncher.NEW_VERSION = servedVersion;
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex);
            // The message dialog blocks this worker thread until the user closes it, so the
            // launcher dialog stays open while the error is shown.
            JOptionPane.showMessageDialog(this, "Nu s-a putut verifica actualizarea aplicatiei! \n" + ex.toString(), "Error", JOptionPane.ERROR_MESSAGE);
        }
        // Reached on both success and failure, so the dialog closes either way.
        dispose();
    }
}
