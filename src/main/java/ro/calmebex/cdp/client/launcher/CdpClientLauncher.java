/*
 * Starts a desktop client by detecting the platform, logging to a folder under the user's home,
 * reading command-line switches, turning on system proxies and in-memory cookies and, when
 * launching, copying a bundled truststore, showing a modal dialog, then running an updater jar and
 * then an application jar by calling their static main methods through reflection. The methods
 * share static fields: getOsAndArch fills os and arch before setupLogger logs them, and
 * setupLogger sets app_local_path, which every later step builds paths from. The updater's main
 * runs on the calling thread and must return before the application thread is started, and main
 * then waits on that thread.
 */
package ro.calmebex.cdp.client.launcher;

import com.google.gson.Gson;

import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import ro.calmebex.cdp.client.launcher.gui.CdpClientLauncherDialogGui;

public class CdpClientLauncher {

    /**
     * Assigned only in setupLogger, so every method that logs depends on that having run first.
     */
    static Logger logger;

    public static final String VERSION = "1.7";
    private static final String APP_CACERTS_FILENAME = "cacerts";

    /**
     * Only read in launchUpdater; while it is null the updater main class comes from
     * CURRENT_VERSION.
     */
    public static CdpClientUpdaterVersion NEW_VERSION;
    /**
     * Read from the updater jar in app_local_path; null when that jar is missing or its version
     * constant cannot be read.
     */
    public static CdpClientUpdaterVersion CURRENT_VERSION;
    private static String app_local_path;

    private static String working_path;
    private static boolean debug = false;
    /**
     * Set by the /launch switch, or forced on in main when no arguments were given.
     */
    private static boolean launch = false;

    public static String os;

    public static String arch;
    private static String[] cmdparams;

    /**
     * Any os.name that is neither Windows nor Mac OS X counts as linux, and every arch other than
     * "x86" (for example "amd64" or "aarch64") becomes "x64".
     */
    public static void getOsAndArch() {
        String osname = System.getProperty("os.name");
        if (osname.toLowerCase().contains("windows")) {
            os = "windows";
        } else if (osname.toLowerCase().contains("mac os x")) {
            os = "mac";
        } else {
            os = "linux";
        }

        arch = System.getProperty("os.arch");
        if (!"x86".equals(arch)) {
            arch = "x64";
        }
    }

    /**
     * Detects the platform lazily if needed; for example "base/{os}/{arch}/f" on 32-bit Windows
     * becomes "base/windows/x86/f".
     */
    public static String getOsArchUrl(String url) {
        if (os == null) {
            getOsAndArch();
        }

        return url.replace("{os}", os).replace("{arch}", arch);
    }

    /**
     * The second exists check catches a failed mkdir; the user is shown a dialog and the JVM exits
     * with status 1. main sets cmdparams before calling this, so the arguments appear in the log.
     */
    private static void setupLogger() {
        String homepath = System.getProperty("user.home");
        app_local_path = homepath + File.separator + ".cdpclient";
        File localAppFolder = new File(app_local_path);
        if (!localAppFolder.exists()) {
            localAppFolder.mkdir();
        }
        if (!localAppFolder.exists()) {
            JOptionPane.showMessageDialog(null, "Nu aveti permisiuni de scriere pe directorul aplicatiei \n(" + app_local_path + ")! \nSetati drepturile necesare sau rulati aplicatia ca si Administrator", "Error", JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }
        File logFile = new File(app_local_path + File.separator + "cdpclient-launcher.log");

        logger = Logger.getLogger(CdpClientLauncher.class.getName());
        // A failure to open the log file is only printed; the logger object still exists, so later
        // logging calls keep working.
        try {
            // This block configure the logger with handler and formatter  
            FileHandler fh = new FileHandler(logFile.getAbsolutePath());
            logger.addHandler(fh);
            SimpleFormatter formatter = new SimpleFormatter();
            fh.setFormatter(formatter);

            logger.info("OS : " + os + "   " + arch);
            logger.info("Parameters count : " + (cmdparams == null ? "null" : ("" + cmdparams.length)));
            if (cmdparams != null) {
                for (int i = 0; i < cmdparams.length; i++) {
                    logger.info(cmdparams[i]);
                }
            }

        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        logger.info("**********************************************");
    }

    /**
     * useSystemProxies makes the default ProxySelector follow the operating system's settings; the
     * CookieManager with a null store keeps cookies in memory and accepts them from every host.
     */
    public static void setupProxy() {
        System.setProperty("java.net.useSystemProxies", "true");
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));

        String javaProps = "";
        Properties props = System.getProperties();
        for (Object key : props.keySet()) {
            javaProps += key + "=" + props.getProperty((String) key) + "\r\n";
        }
        logger.log(Level.INFO, "Current java properties : \r\n" + javaProps);
    }

    public static void main(String[] args) throws IOException {
        cmdparams = args;

        getOsAndArch();
        setupLogger();

        // parsing command line arguments
        if (args.length > 0) {
            for (int i = 0; i < args.length; i++) {
                switch (args[i]) {
                    case "/debug":
                        debug = true;
                        break;
                    case "/launch":
                        launch = true;
                        break;
                    case "/path":
                        // /path consumes the next argument (++i skips it); when /path is the last
                        // argument working_path stays null and the current directory is used
                        // below.
                        working_path = i + 1 < args.length ? args[++i] : null;
                        break;
                }
            }
        }

        if (working_path == null) {
            // The absolute path of an empty File resolves to the JVM's current directory.
            working_path = new File("").getAbsolutePath();
        }

        if (debug) {
            logger.info("Working on path " + working_path);
        }


        // With arguments but no /launch, main only sets up the proxy and reads the version, then
        // returns without starting anything.
        if (args.length == 0) {
            launch = true;
        }

        setupProxy();
        
        CURRENT_VERSION = CdpClientUpdaterVersion.fromFile(app_local_path + File.separator + CdpClientUpdaterVersion.JAR_FILE_NAME());

        if (launch) {
          
            try {
                saveCaResource();

            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
                logger.log(Level.SEVERE, ex.getMessage(), ex);

                // Only an access-denied message aborts; any other error falls through and the
                // truststore property below is still set.
                if (ex.getMessage().contains("(Access is denied)")) {
                    JOptionPane.showMessageDialog(null, "Nu aveti permisiuni de scriere pe directorul aplicatiei \n(" + app_local_path + ")! \nSetati drepturile necesare sau rulati aplicatia ca si Administrator", "Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }

            }

            // Points the default trust store at the copied file so TLS connections made later in
            // this JVM, including by the loaded jars, use it.
            System.setProperty("javax.net.ssl.trustStore", app_local_path + File.separator + APP_CACERTS_FILENAME);
           
            CdpClientLauncherDialogGui dlg = new CdpClientLauncherDialogGui(null, true);
            dlg.setTitle("CdpClient @ Sigma Launcher " + VERSION);
            Image img = new ImageIcon(CdpClientLauncher.class.getResource("/cdicon.png")).getImage();
            dlg.setIconImage(img);
            dlg.setAlwaysOnTop(true);
            // Because the dialog is modal, setVisible blocks until it is closed, so the updater
            // runs only afterwards.
            dlg.setModal(true);
            dlg.setLocationRelativeTo(null);
            dlg.setWorkingFolder(working_path);
            dlg.setAppLocalFolder(app_local_path);
            dlg.setVisible(true);
            
            
            // Runs synchronously on this thread; the application is started only once the
            // updater's main returns.
            launchUpdater();
            
            System.out.println("Updater fnished ! ");
            
             launchApp();
             
             // Polls every 100 ms; a non-null appthread means launchApp got as far as starting it.
             while(appthread != null && appthread.isAlive()){
                try {
                    Thread.sleep(100);
                } catch ( InterruptedException ex) {
                    Logger.getLogger( CdpClientLauncher.class.getName()).log( Level.SEVERE, null, ex);
                    System.exit(1);
                }
            }
            // Exit status is 1 when launchApp failed before creating the thread, otherwise 0.
            System.exit(appthread == null ? 1 : 0);
        }
    }
    
    /**
     * Loads the class from a new URLClassLoader whose parent is the current context loader and
     * makes it the context loader, so code in the jar that resolves classes through the context
     * loader finds them. Every failure, including an exception thrown inside main (wrapped in
     * InvocationTargetException), is logged and shown in a dialog, and the method returns
     * normally.
     */
    private static void launchJar(final String filename, String classname){
        logger.info("running jar " + filename + " : " + classname);
        
        File jarFile = new File(filename);
        
        if(jarFile.exists()){
            addJarToClasspath(jarFile.getAbsolutePath());
        }
        
        
        try {
                ClassLoader currentThreadClassLoader = Thread.currentThread().getContextClassLoader();
                
                // The URL is built even when the file is absent; Class.forName then fails with
                // ClassNotFoundException unless a parent loader has the class.
                URL url = jarFile.toURI().toURL();
                URLClassLoader classLoader = new URLClassLoader(new URL[]{url}, currentThreadClassLoader);

                Thread.currentThread().setContextClassLoader(classLoader);

                logClassPath();

                Class mainClass = Class.forName(classname, true, classLoader);
                Method mainMethod = mainClass.getDeclaredMethod("main", String[].class);

                // Wrapping the array in Object[] passes it as the single String[] argument instead
                // of spreading it as varargs; main receives the launcher's own arguments.
                mainMethod.invoke(null, new Object[]{cmdparams});
            } catch (IOException | ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
                logger.log(Level.SEVERE, null, ex);
                JOptionPane.showMessageDialog(null, ex.toString(), jarFile.getName(), JOptionPane.ERROR_MESSAGE);
            }
    }
    
    private static void launchUpdater() {
        String jarFile = app_local_path + File.separator + CdpClientUpdaterVersion.JAR_FILE_NAME();
        
        String updaterClassName = NEW_VERSION == null ? CURRENT_VERSION.getMainClass() : NEW_VERSION.getMainClass();
        launchJar(jarFile, updaterClassName);
    }
    
    
    /**
     * Stays null until launchApp starts the application thread; main waits on it.
     */
    static Thread appthread;
    
    /**
     * Reads the application's main class from cdpclient.version.json with Gson and runs the jar on
     * a new thread. A new thread inherits its creator's context class loader, which launchJar has
     * already switched to the updater's loader, so the application's loader gets that as its
     * parent.
     */
    private static void launchApp() {
        try {
            String jarFileName = app_local_path + File.separator + "cdp-client.jar";
            File versionFile = new File(app_local_path + File.separator + "cdpclient.version.json");
            Gson gs = new Gson();
            CdpClientUpdaterVersion appVersion;
            try (FileReader versionReader = new FileReader(versionFile)) {
                appVersion = gs.fromJson(versionReader, CdpClientUpdaterVersion.class);
            }
            final String appClassName = appVersion.getMainClass();
            
            appthread = new Thread(new Runnable()
                              {public void run(){
                                  launchJar(jarFileName, appClassName);
                              }});
            appthread.start();
           
        } catch (Exception ex) {
            ex.printStackTrace();            
            logger.log(Level.SEVERE, ex.getMessage(), ex);
            JOptionPane.showMessageDialog(null, ex.toString(), "CdpClient", JOptionPane.ERROR_MESSAGE);
        }
    }
    
    
    /**
     * Lists only the java.class.path property, including entries appended by addJarToClasspath,
     * not the URLs of the class loaders actually used.
     */
    private static void logClassPath(){
        String pathSeparator = System.getProperty("path.separator");
        String[] classPathEntries = System.getProperty("java.class.path").split(pathSeparator);
        logger.info("*** Classes :");
        for (String url : classPathEntries) {
            logger.info(url);
        } 
        logger.info("*** EndClasses ");
    }

    private static void addJarToClasspath(String jarfile) {
        // only updates the java.class.path property; the jar itself is loaded by its own class loader
        String pathSeparator = System.getProperty("path.separator");
        String classPathEntries = System.getProperty("java.class.path");

        // This is a substring test, so a path contained within a longer existing entry also counts
        // as present.
        if (classPathEntries.contains(jarfile)) {
            return;
        }

        classPathEntries += pathSeparator + jarfile;

        System.setProperty("java.class.path", classPathEntries);

    }

    /**
     * An existing file is never replaced, so the bundled resource is copied only on the first
     * launch. The resource is read into memory in 1024-byte chunks and then written in one call;
     * an unwritable folder makes FileOutputStream throw FileNotFoundException, which main
     * inspects.
     */
    public static void saveCaResource() throws FileNotFoundException, IOException {
        String localFile = app_local_path + File.separator + APP_CACERTS_FILENAME;
        if (new File(localFile).exists()) {
            return;
        }

        InputStream res = CdpClientLauncher.class.getResourceAsStream("/" + APP_CACERTS_FILENAME);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        byte[] data = new byte[1024];
        int nRead;
        while ((nRead = res.read(data, 0, data.length)) != -1) {
            buffer.write(data, 0, nRead);
        }
        res.close();

        buffer.flush();

        byte[] resData = buffer.toByteArray();
        try (FileOutputStream fos = new FileOutputStream(new File(localFile))) {
            fos.write(resData);
        }
        System.out.println("cacserts succesfully writed to " + localFile);

    }

}
