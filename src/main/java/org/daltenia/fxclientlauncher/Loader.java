/*
 * Downloads and installs the Java runtime, the launcher jar and the application files that an
 * AppConfig names. Each goes into a version directory under the client root: jre/v_<version>,
 * launchfx/v_<version> or app/v_<version>. An install counts as complete only once the
 * appstart.finished marker is written last into its directory, so a partly written directory is
 * fetched again on the next run. loadApp reads the server configuration over HTTP and the cached
 * client appconfig.xml, and prefers the server one; loadJava and loadLauncher then take that
 * config and report whether they downloaded anything. createScripts writes start scripts that
 * point at the same directories, and all progress goes through the IStatusUpdate given to the
 * constructor.
 */
package org.daltenia.fxclientlauncher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.daltenia.fxclientlauncher.log.CLog;
import org.daltenia.fxclientlauncher.util.FileUtil;
import org.daltenia.fxclientlauncher.util.HttpUtil;
import org.daltenia.fxclientlauncher.util.OsUtil;
import org.daltenia.fxclientlauncher.util.ZipUtil;

/**
 * Loads Java, launcher and application.
 */
public class Loader {

    /**
     * Static, so it is shared by every Loader in the process; it is combined with the current time
     * in temp directory names so two directories made in the same millisecond still differ.
     */
    static int  s_tempDirCounter = 1000; 
    
    /**
     * Appended to a version directory; the file's existence is the only test of whether that
     * directory's content was fully installed.
     */
    static final String APPSTARTFINISHED = "/appstart.finished";
    String      m_clientRootDirectory;
    String      m_appUrl;
    String      m_appStartid;
    IStatusUpdate m_su;
    /**
     * Set by loadApp from the HTTP response; stays null when the server configuration could not be
     * parsed.
     */
    AppConfig   m_serverConfig;
    /**
     * Set by loadApp from the locally cached appconfig.xml; null before the first successful load.
     */
    AppConfig   m_clientConfig;
    
    LaunchConfig m_launchConfig;
    
    public Loader( String appUrl, String appStartid, String clientRootDirectory, IStatusUpdate statusUpdate, LaunchConfig launchConfig ) {

        
        m_appUrl = appUrl;
        m_appStartid = appStartid;
        m_clientRootDirectory = clientRootDirectory;
        m_su = statusUpdate;
        m_launchConfig = launchConfig;
        
        
    }
    
    /**
     * Returns true only when a runtime was downloaded and unpacked, false when its marker already
     * existed; any failure is logged and rethrown as an Error, so a failed download never shows up
     * as a false return.
     */
    public boolean loadJava( AppConfig appConfig ) {

        try {
        
            m_su.updateStatus( "Checking Java version" );
            String serverVersion = appConfig.getJavaversion();
    
            // For example, root /r and Java version 8 give /r/jre/v_8, whose marker is
            // /r/jre/v_8/appstart.finished.
            String dirName = m_clientRootDirectory + "/jre/v_" + serverVersion;
            m_su.updateStatus("Checking for client directory: " + dirName );
            boolean exists = FileUtil.checkIfFileExists( dirName + APPSTARTFINISHED );
            if( ! exists ) {
                String javaUrl = findJavaURLDueToOperatingSystem( appConfig );
                m_su.updateStatus("The required Java version is not available: " + serverVersion );
                
                m_su.updateStatus("Loading server Java version: " + javaUrl);
                String tempDir = createTempDirectory();
                FileOutputStream fos = new FileOutputStream( tempDir + "/jre.zip" );
                HttpUtil.readBytesFromURL( javaUrl, fos, m_su );
                m_su.updateStatus("Finished loading server Java version");
    
                m_su.updateStatus("Unzipping to " + dirName );
                // The dummy file name makes the helper ensure its directory, which is dirName
                // itself, before unzipping into it.
                FileUtil.ensureDirectoryForFileExists( dirName + "/test.test" );
                FileInputStream fis = new FileInputStream( tempDir + "/jre.zip" );
                new ZipUtil().unZipIt( fis, dirName, m_su );
                fis.close();
                // Marks every file in bin executable so the Linux start script can run bin/java;
                // failures are ignored, including a missing bin directory, where listFiles returns
                // null and the resulting NullPointerException is caught here.
                if( OsUtil.checkIfLinux() ) {
                    try {
                        for( File file : new File( dirName + "/bin" ).listFiles() )
                            file.setExecutable( true );
                    }
                    catch( Throwable t ) {
                    }
                }
    
                m_su.updateStatus("Unzipping finished");
                // A temp directory that cannot be removed is only logged, because the runtime is
                // already in place.
                try {
                    FileUtil.removeDirectory( tempDir );
                }
                catch( Throwable t ) {
                    CLog.L.log(CLog.LL_INF, "", t );
                }
                
                // Written after unzipping, so an interrupted download or unzip leaves no marker
                // and the next run starts over.
                FileUtil.writeUTF8File( dirName + APPSTARTFINISHED, "Finished", true );
    
                return true;
            }
    
            else {
                m_su.updateStatus("The required Java version is available: " + serverVersion );
            }
    
            return false;
        }
        catch( Throwable t ) {
            CLog.L.log(CLog.LL_INF, "", t );
            throw new Error( t );
        }
    }
    
    /**
     * Linux gets the linux32 URL, 64-bit Windows the windows64 URL, and any other system the
     * windows32 URL; each case falls back to the generic Java URL when its specific one is null.
     */
    private String findJavaURLDueToOperatingSystem( AppConfig appConfig ) {
        String url = appConfig.getJavaurl();
        if( OsUtil.checkIfLinux() ) {
            if( appConfig.getJavaurllinux32() != null )
                return appConfig.getJavaurllinux32();
            else
                return url;
        }
        if( OsUtil.checkIfWindows64() ) {
            if( appConfig.getJavaurlwindows64() != null )
                return appConfig.getJavaurlwindows64();
            else
                return url;
        }
        if( appConfig.getJavaurlwindows32() != null )
            return appConfig.getJavaurlwindows32();
        else
            return url;
    }
    
    /**
     * Returns true only when a launcher was downloaded; it returns false both when the version is
     * already present and when loadServerLauncher failed, which has then already been reported as
     * a problem.
     */
    public boolean loadLauncher( AppConfig appConfig ) {
        
        m_su.updateStatus( "Checking Launcher version" );
        String serverVersion = appConfig.getLauncherversion();
        m_su.updateStatus( "Server launcher version: " + serverVersion );

        String dirName = m_clientRootDirectory + "/launchfx/v_" + serverVersion;
        m_su.updateStatus("Checking for client directory: " + dirName );
        boolean exists = FileUtil.checkIfFileExists( dirName + APPSTARTFINISHED );
        if( ! exists ) {
            m_su.updateStatus("The required launcher version is not available: " + serverVersion );
            
            return loadServerLauncher( appConfig );
        }

        else {
            m_su.updateStatus("The required launcher version is available: " + serverVersion );
        }

        return false;
            
    }
    
    /**
     * Result of loadApp: the configuration to start with, and whether the call downloaded files.
     */
    public class LoadAppResult {
        AppConfig m_appConfig;
        boolean   m_appUpdated = false;
        
        public LoadAppResult( AppConfig appConfig, boolean appUpdated ) {
            m_appConfig = appConfig;
            m_appUpdated = appUpdated;
        }

        public AppConfig getAppConfig() {
            return m_appConfig;
        }

        public boolean isAppUpdated() {
            return m_appUpdated;
        }
        
    }
    
    /**
     * Returns null when neither configuration can be read or when downloading the missing version
     * fails.
     */
    public LoadAppResult loadApp() {
        
        m_su.updateStatus("Loading server app-configuration: " + m_appUrl);
        String serverXml = HttpUtil.readUtf8File( m_appUrl );
        // A null result is reported but not fatal, since the cached client configuration can still
        // serve.
        m_serverConfig = AppConfig.createAppConfig(serverXml, m_appUrl );
        if( m_serverConfig == null )
            m_su.updateStatus("Could not load server app-configuration" );
        
        m_su.updateStatus("Loading client app-configuration" );
        String clientXml = FileUtil.readUTF8File( m_clientRootDirectory + "/appconfig.xml", false );
        m_clientConfig = AppConfig.createAppConfig(clientXml,  m_appUrl);
        if( m_clientConfig == null )
            m_su.updateStatus("Could not load client app-configuration" );
        
        //---------------------------------------------------------------------------------
        // fast exits in case there is an online problem
        //---------------------------------------------------------------------------------
        if( m_clientConfig != null )
            m_su.updateStatus("Client version: " + m_clientConfig.getAppversion() );
        if( m_serverConfig != null )
            m_su.updateStatus("Server version: " + m_serverConfig.getAppversion() );
        
        // The server configuration wins whenever it was read, and the client one is only a
        // fallback; with client 1.2 and server 1.3 the directory checked is app/v_1.3.
        AppConfig theConfig = m_clientConfig;
        if( m_serverConfig != null )
            theConfig = m_serverConfig;
            
        if( theConfig == null ) {
            m_su.updateStatus("Server not reachable, client not yet loaded - it is not possible to start the application." );
            return null;
        }
        
        String appDirName = m_clientRootDirectory + "/app/v_" + theConfig.getAppversion();
        boolean appDirExists = FileUtil.checkIfFileExists( appDirName + APPSTARTFINISHED );
        m_su.updateStatus( "Availability of client directory " + appDirName + ": " + appDirExists );

        //---------------------------------------------------------------------------------
        // done due to fast exits
        //---------------------------------------------------------------------------------
        // the version currently on the client is available
        if( appDirExists ) {
            m_su.updateStatus("Version is available on client side" );
            // Only a server configuration is cached, and only once its version directory is
            // complete, so the cached copy never names a version whose files are missing.
            if( m_serverConfig != null )
                FileUtil.writeUTF8File( m_clientRootDirectory + "/appconfig.xml", serverXml, true );
            return new LoadAppResult(theConfig, false);
        }
        m_su.updateStatus("Version is not available on client side" );
        
        //---------------------------------------------------------------------------------
        // in this case either the server version or client version are not available
        //---------------------------------------------------------------------------------
        if( ! loadServerFiles( theConfig ) )
            return null;
        // Reached only after loadServerFiles succeeded and wrote its marker.
        if( m_serverConfig != null )
            FileUtil.writeUTF8File( m_clientRootDirectory + "/appconfig.xml", serverXml, true );
        // The updated flag depends on FileInfo entries only, so a version that downloaded only
        // jars is reported as not updated.
        if( theConfig.getFileInfos().size() == 0 )
            return new LoadAppResult(theConfig, false);
        return new LoadAppResult(theConfig, true);
        
    }
    
    /**
     * Writes one script per StartInfo into bin as start_<id>.bat on Windows or start_<id>.sh on
     * Linux, and writes nothing on other systems; the first StartInfo's content is also written as
     * start.bat or start.sh.
     */
    public void createScripts( AppConfig appConfig ) {
        
        m_su.updateStatus("Creating scripts" );

        int counter = 0;
        for( AppConfig.StartInfo si : appConfig.getStartInfos() ) {
            if( OsUtil.checkIfWindows() ) {
                String fileName = m_clientRootDirectory + "/bin/start_" + si.getId() + ".bat";
                FileUtil.ensureDirectoryForFileExists( fileName);
                // The scripts live in bin, so moving up one directory lets all the following
                // relative paths resolve from the client root.
                String content = "cd ..\r\n";
                content += "start jre\\v_" + appConfig.getJavaversion() + "\\bin\\javaw.exe";
                // Windows separates library path entries with ';' and Linux with ':'; version 1.3
                // with one extension "native" gives -Djava.library.path=app\v_1.3;native.
                content += " \"-Djava.library.path=app\\v_" + appConfig.getAppversion();
                for( AppConfig.LibraryPathExtension lpe: si.getLibraryPathExtensions() ) {
                    content += ";" + lpe.getPath();
                }
                content += "\"";
                
                // The application jars are not on this classpath; Starter loads them later through
                // its own class loader over app/v_<version>.
                content += " -cp jre\\v_" + appConfig.getJavaversion() + "\\lib\\jfxrt.jar;launchfx\\;launchfx\\v_" + appConfig.getLauncherversion() + "\\launchfx.jar";
                for( AppConfig.VMParamInfo pi: si.getVMParamInfos() ) {
                    content += " \"" + pi.getValue() + "\"";
                }
                content += " " + Launch.class.getName();
                // A null id still yields a file named start_null, because string concatenation
                // renders null as "null", but no argument is passed.
                if( si.getId() != null )
                    content += " \"" + si.getId() + "\"";
                FileUtil.writeUTF8File( fileName, content, false );
                // counter is 0 only for the first StartInfo.
                if( counter == 0 ) {
                    fileName = m_clientRootDirectory + "/bin/start.bat";
                    FileUtil.writeUTF8File( fileName, content, false );
                }
            }
            else if( OsUtil.checkIfLinux() ) {
                String fileName = m_clientRootDirectory + "/bin/start_" + si.getId() + ".sh";
                FileUtil.ensureDirectoryForFileExists( fileName);
                String content = "cd ..\n";
                content += "./jre/v_" + appConfig.getJavaversion() + "/bin/java";
                content += " \"-Djava.library.path=app/v_" + appConfig.getAppversion();
                for( AppConfig.LibraryPathExtension lpe: si.getLibraryPathExtensions() ) {
                    content += ":" + lpe.getPath();
                }
                content += "\"";
                content += " -cp jre/v_" + appConfig.getJavaversion() + "/lib/jfxrt.jar:launchfx/:launchfx/v_" + appConfig.getLauncherversion() + "/launchfx.jar";
                for( AppConfig.VMParamInfo pi: si.getVMParamInfos() ) {
                    content += " \"" + pi.getValue() + "\"";
                }
                content += " " + Launch.class.getName();
                if( si.getId() != null )
                    content += " \"" + si.getId() + "\"";
                FileUtil.writeUTF8File( fileName, content, false );
                try {
                    new File( fileName ).setExecutable( true );
                }
                catch( Throwable t ) {
                }
                if( counter == 0 ) {
                    fileName = m_clientRootDirectory + "/bin/start.sh";
                    FileUtil.writeUTF8File( fileName, content, false );
                    try {
                        new File( fileName ).setExecutable( true );
                    }
                    catch( Throwable t ) {
                    }
                }
            }
            counter++;
        }
        
    }
    
    /**
     * Reads the whole jar into memory, writes it and then the marker, and reports any failure
     * through updateStatusProblem with a false return instead of throwing as loadJava does.
     */
    private boolean loadServerLauncher( AppConfig ac ) {

        try {

            m_su.updateStatus("Loading updated launcher from server" );
            String url = ac.getLauncherurl();
            byte[] bytes = HttpUtil.readBytesFromURL( url, m_su );
            
            String dirName = m_clientRootDirectory + "/launchfx/v_" + ac.getLauncherversion();
            String jarName = dirName + "/launchfx.jar";
            FileUtil.ensureDirectoryForFileExists( jarName );
            FileUtil.writeFile( jarName, bytes, false ); 
            FileUtil.writeUTF8File( dirName + APPSTARTFINISHED, "Finished", true );
                
            return true;
        }
        catch( Throwable t ) {
            CLog.L.log(CLog.LL_ERR, "Could not load launcher", t);
            m_su.updateStatusProblem("Could not load update launcher from server: " + t.toString() );
            return false;
        }
    }
    
    /**
     * Downloads every JarInfo and then every FileInfo into app/v_<version>, each under the name
     * findFileNameFromUrl derives from its URL; a null download aborts the whole load and no
     * marker is written, so the next run retries.
     */
    private boolean loadServerFiles( AppConfig ac ) {
        try {
            String dirName = m_clientRootDirectory + "/app/v_" + ac.getAppversion();
            FileUtil.ensureDirectoryForFileExists( dirName + "/test.test" );
            
            // load the jars
            for( AppConfig.JarInfo jarInfo: ac.getJarInfos() ) {
                m_su.updateStatus( "Loading jar: " + jarInfo.getJarurl() );
                String url = jarInfo.getJarurl();
                String filename = dirName + "/" + FileUtil.findFileNameFromUrl( url );
                byte[] bytes = HttpUtil.readBytesFromURL( url, m_su );
                if( bytes == null ) {
                    throw new Exception("Could not load file from server");
                }
                FileUtil.writeFile( filename, bytes, true );
            }
            
            for( AppConfig.FileInfo fileInfo: ac.getFileInfos() ) {
                m_su.updateStatus( "Loading file: " + fileInfo.getFileurl() );
                String url = fileInfo.getFileurl();
                String filename = dirName + "/" + FileUtil.findFileNameFromUrl( url );
                byte[] bytes = HttpUtil.readBytesFromURL( url, m_su );
                if( bytes == null ) {
                    throw new Exception("Could not load file from server");
                }
                FileUtil.writeFile( filename, bytes, true );
            }

            FileUtil.writeUTF8File( dirName + APPSTARTFINISHED, "Finished", true );

            return true;
        }
        catch( Throwable t ) {
            m_su.updateStatusProblem("Could not load files: " + t.toString() );
            return false;
        }
    }
    
    private String findAppDownloadRoot() {
        int index = m_appUrl.lastIndexOf( '/');
        return m_appUrl.substring( 0, index );
    }

    /**
     * The name is built before the counter is incremented, so the first temp directory ends in
     * _1000.
     */
    private String createTempDirectory() {
        String result = createTempDirectoryName();
        s_tempDirCounter++;
        FileUtil.ensureDirectoryForFileExists(result + "/test.test");
        return result;
    }

    private String createTempDirectoryName() {
        // For example, root /r, time 12345 and counter 1000 give /r/temp/temp_12345_1000.
        return m_clientRootDirectory + "/temp/temp_" + System.currentTimeMillis() + "_" + s_tempDirCounter;
    }
    
}
