/*
 * Exercises the launcher's static helpers against a throwaway home folder. Setup points user.home
 * at a temp directory and runs main once, and the tests then read what that run and later direct
 * calls left under .cdpclient. The tests cover the log contents, one-time trust store writing,
 * part-by-part version comparison, os/arch URL templating and reading a version from a missing
 * jar.
 */
package ro.calmebex.cdp.client.launcher;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CdpClientLauncherTest {

    static Path home;

    @BeforeAll
    static void startWithoutLaunch() throws Exception {
        home = Files.createTempDirectory("home");
        // Set before main runs so every file the launcher writes lands in the temp folder rather
        // than the real home.
        System.setProperty("user.home", home.toString());
        CdpClientLauncher.main(new String[]{"/debug", "/path", "DIR"});
    }

    @Test
    void logsWorkingPath() throws Exception {
        String log = new String(Files.readAllBytes(home.resolve(".cdpclient/cdpclient-launcher.log")), "UTF-8");
        assertTrue(log.contains("Parameters count : 3"));
        assertTrue(log.contains("Working on path DIR"));
    }

    @Test
    void savesTrustStoreOnce() throws Exception {
        File cacerts = home.resolve(".cdpclient/cacerts").toFile();
        CdpClientLauncher.saveCaResource();
        try (InputStream in = new FileInputStream(cacerts)) {
            KeyStore store = KeyStore.getInstance("JKS");
            // A null password loads the keystore without an integrity check, which is enough to
            // count its entries.
            store.load(in, null);
            assertTrue(store.size() > 0);
        }
        // Replacing the file with other bytes shows that a second save leaves an existing file
        // alone rather than rewriting it.
        Files.write(cacerts.toPath(), "mine".getBytes("UTF-8"));
        CdpClientLauncher.saveCaResource();
        assertEquals("mine", new String(Files.readAllBytes(cacerts.toPath()), "UTF-8"));
    }

    private static boolean newer(String version, String compared) {
        CdpClientUpdaterVersion a = new CdpClientUpdaterVersion();
        a.setVersion(version);
        CdpClientUpdaterVersion b = new CdpClientUpdaterVersion();
        b.setVersion(compared);
        return a.isNewerThan(b);
    }

    @Test
    void comparesVersionsPartByPart() {
        // Parts are compared as numbers, so 1.10 beats 1.9. Of the longer versions checked against
        // 1.7, 1.7.1 counts as newer but 1.7.0 does not.
        assertTrue(newer("1.10", "1.9"));
        assertFalse(newer("1.9", "1.10"));
        assertFalse(newer("1.7", "1.7"));
        assertFalse(newer("1.7", "1.7.1"));
        assertTrue(newer("1.7.1", "1.7"));
        assertFalse(newer("1.7.0", "1.7"));
    }

    @Test
    void fillsOsAndArch() {
        // getOsAndArch fills the static os and arch fields, which getOsArchUrl substitutes for the
        // {os} and {arch} placeholders.
        CdpClientLauncher.getOsAndArch();
        assertEquals("u/" + CdpClientLauncher.os + "/" + CdpClientLauncher.arch, CdpClientLauncher.getOsArchUrl("u/{os}/{arch}"));
    }

    @Test
    void fromFileGivesNullForMissingJar() {
        assertNull(CdpClientUpdaterVersion.fromFile(home.resolve("missing.jar").toString()));
    }
}
