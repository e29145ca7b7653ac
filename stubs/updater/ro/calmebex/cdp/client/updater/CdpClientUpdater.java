// Stand-in for the updater jar (cdp-client-updater.jar), which can't be had here. It does the updater's
// part of a launch: it fetches cdpclient.version.json, and the client jar that it names, from the update
// server (the cdpclient.update.url setting) into ~/.cdpclient, where the launcher's launchApp reads them.
package ro.calmebex.cdp.client.updater;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class CdpClientUpdater {

    public static String VERSION = "1.0";

    public static void main(String[] args) throws IOException {
        String folder = System.getProperty("user.home") + File.separator + ".cdpclient";
        Path versionFile = Paths.get(folder, "cdpclient.version.json");
        try (InputStream in = new URL(System.getProperty("cdpclient.update.url") + "/os/all/cdpclient.version.json").openStream()) {
            Files.copy(in, versionFile, StandardCopyOption.REPLACE_EXISTING);
        }
        String downloadUrl = new Gson().fromJson(new String(Files.readAllBytes(versionFile), "UTF-8"), JsonObject.class).get("downloadUrl").getAsString();
        try (InputStream in = new URL(downloadUrl).openStream()) {
            Files.copy(in, Paths.get(folder, "cdp-client.jar"), StandardCopyOption.REPLACE_EXISTING);
        }
        System.out.println("CdpClientUpdater " + VERSION + " downloaded " + downloadUrl);
    }
}
