/*
 * Holds version metadata (version string, download URL, main class, executable flag) for the
 * updater or the application, filled either by Gson from a JSON file or by fromFile, which loads
 * the updater jar in its own class loader and reads its static VERSION constant. Static helpers
 * supply the jar name, the JSON name, the updater class name and the update URL, and isNewerThan
 * compares dotted numeric versions.
 */
package ro.calmebex.cdp.client.launcher;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CdpClientUpdaterVersion {

    private String version;
    private String downloadUrl;
    private String mainClass;
    private boolean executable;

    public static String UPDATER_VERSION_DOWNLOAD_URL() {
        // The system property cdpclient.update.url overrides the base; getOsArchUrl changes the
        // result only when that base holds {os} or {arch} placeholders.
        return CdpClientLauncher.getOsArchUrl(System.getProperty("cdpclient.update.url", "https://updates.vendor.example/ota/cdpclient") + "/os/all/" + JSON_VERSION_FILE());
    }

    public static String JSON_VERSION_FILE() {
        return "updater.version.json";
    }

    public static String JAR_FILE_NAME() {
        return "cdp-client-updater.jar";
    }

    public static String UPDATER_CLASS_NAME() {
        return "ro.calmebex.cdp.client.updater.CdpClientUpdater";
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getMainClass() {
        return mainClass;
    }

    public void setMainClass(String mainClass) {
        this.mainClass = mainClass;
    }

    public boolean isExecutable() {
        return executable;
    }

    public void setExecutable(boolean executable) {
        this.executable = executable;
    }

    /**
     * Reads the updater version from the static VERSION field of the updater class in a jar
     *
     * @param fileName path of the updater jar, defaults to JAR_FILE_NAME
     * @return the updater version, or null if the jar or the field cannot be read
     */
    public static CdpClientUpdaterVersion fromFile(String fileName) {
        try {
            File updater_jar = new File( fileName == null ? JAR_FILE_NAME() : fileName);
            if (!updater_jar.exists()) {
                System.err.println("Could not find file " + updater_jar.getAbsolutePath());
                return null;
            }

            //get the updater version class from jar
            URL url = updater_jar.toURI().toURL();
            // Uses the default parent loader; initializing the class runs its static initializers,
            // and the loader is closed once the constant has been read.
            URLClassLoader classLoader = new URLClassLoader(new URL[]{url});
            Class updaterClass = Class.forName(UPDATER_CLASS_NAME(), true, classLoader);

            Field versionField = updaterClass.getDeclaredField( "VERSION");

            // Get a value of the static field
            String updaterVersionValue = (String) versionField.get(null);
            classLoader.close();
            
            CdpClientUpdaterVersion version = new CdpClientUpdaterVersion();
            version.setVersion(updaterVersionValue);
            version.setMainClass(UPDATER_CLASS_NAME());
            version.setExecutable(false);
            // Swaps the JSON name for the jar name, so base/os/all/updater.version.json becomes
            // base/os/all/cdp-client-updater.jar.
            version.setDownloadUrl(UPDATER_VERSION_DOWNLOAD_URL().replace(JSON_VERSION_FILE(), JAR_FILE_NAME()));

            return version;
        } catch (ClassNotFoundException | NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException | IOException ex) {
            Logger.getLogger(CdpClientUpdaterVersion.class.getName()).log(Level.SEVERE, null, ex);
        }

        return null;

    }
    
    
    /**
     * Compares numeric parts left to right and stops at the first difference: "1.10" against "1.9"
     * gives true (10 > 9); "1.2.1" against "1.2" gives true because the missing part counts as 0;
     * "1.2" against "1.2.1" gives false because only this version's parts are walked. A null
     * version has no parts and gives false, and a non-numeric part throws NumberFormatException.
     */
    public boolean isNewerThan(CdpClientUpdaterVersion comparedVersion){
        String[]  crtparts = version == null ? new String[0] : version.split("\\.");
        String[]  comparedparts = comparedVersion.getVersion() == null ? new String[0] : comparedVersion.getVersion().split("\\.");
        
        boolean isGreater=false;
        boolean issame=true;
        
        for(int i =0; i<crtparts.length && issame ;i++){
            // a part missing from the compared version counts as 0
            int comparedpart = i < comparedparts.length ? Integer.parseInt(comparedparts[i]) : 0;
            if(Integer.parseInt(crtparts[i])> comparedpart ){
                isGreater=true;
                issame=false;
            }else if(Integer.parseInt(crtparts[i])< comparedpart ){
                issame=false;
            }
        }
        
        return isGreater;
    }
 

}
