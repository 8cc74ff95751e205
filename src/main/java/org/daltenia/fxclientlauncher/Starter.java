/*
 * Starts the downloaded application inside the running JavaFX process. It builds a URLClassLoader
 * over the jars in app/v_<version>, then loads the class named by the StartInfo matching the start
 * id. On the JavaFX thread it passes the StartInfo's parameters to an optional static
 * initArgs(String[]), instantiates the class and calls its start(Stage) on a new stage. start runs
 * these steps in order and returns false at the first failure, which is logged and reported.
 */
package org.daltenia.fxclientlauncher;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.stage.Stage;

import org.daltenia.fxclientlauncher.log.CLog;
import org.daltenia.fxclientlauncher.util.FileUtil;

/**
 * Starts new version of app
 */
public class Starter {
 
    String      m_clientRootDirectory;
    AppConfig   m_appConfig;
    LaunchConfig m_clientConfig;
    String      m_appStartid;
    IStatusUpdate m_su;

    /**
     * An empty Stage subclass; the application receives its stage as this type.
     */
    public class MyStage extends Stage {
        
    }
    
    public Starter( IStatusUpdate su, String clientRootDirectory, AppConfig appConfig, String appStartid ) {
        
        m_clientRootDirectory = clientRootDirectory;
        m_appConfig = appConfig;
        m_appStartid = appStartid;
        m_su = su;
        
    }
    
    /**
     * A true result means the start was only scheduled; errors inside the application's start
     * method happen later and are reported without affecting this return value.
     */
    public boolean start() {
        ClassLoader classLoader = buildClassLoader();
        if( classLoader == null )
            return false;
        Class clazz = loadClass( classLoader );
        if( clazz == null )
            return false;
        return createInstanceAndStart( clazz );
    }

    private boolean createInstanceAndStart( final Class appClass ) {

        try {
            
            // request ID to start
            final AppConfig.StartInfo si = m_appConfig.findStartInfo( m_appStartid );
            if( si == null )
                throw new Exception("No start info available for startid: " + m_appStartid );
            
            // JavaFX stages must be created on the application thread, so the work is queued there
            // and this method returns at once.
            Platform.runLater( new Runnable() {
                
                @Override
                public void run() {

                    try {
                        
                        // initialize static argument
                        String[] args = new String[si.getParamInfos().size()];
                        for( int i=0; i<args.length; i++ )
                            args[i] = si.getParamInfos().get(i).getValue();
                        Method initArgsMethod = null;
                        // initArgs is optional; it is invoked with a null receiver, so it must be
                        // public and static, and args is wrapped in an Object[] so the String[]
                        // arrives as one argument.
                        try {
                            initArgsMethod = appClass.getMethod("initArgs", String[].class);
                        }
                        catch( NoSuchMethodException nsme ) {
                        }
                        if( initArgsMethod != null )
                            initArgsMethod.invoke( null, new Object[] { args });
                        
                        m_su.updateStatus("Creating stage");
                        Stage stage = new MyStage();
                        
                        Method startMethod = appClass.getMethod("start", Stage.class );
                        
                        // Requires an accessible no-argument constructor.
                        Object appInstance = appClass.newInstance();
                        
                        m_su.updateStatus("Starting application in stage");
                        startMethod.invoke( appInstance, stage );
                        // Reached only when start(Stage) returned normally; on failure the
                        // launcher stays open to show the problem.
                        m_su.closeLauncher();
                    }
                    catch( Throwable t ) {
                        CLog.L.log(CLog.LL_ERR, "Problem when launching app", t);
                        m_su.updateStatusProblem("Problem when launching app: " + t.toString() );
                    }
                    
                }
            });
            
            return true;
        }
        catch( Throwable t ) {
            CLog.L.log(CLog.LL_ERR, "Problem when starting", t);
            m_su.updateStatusProblem("Problem when starting: " + t.toString() );
            return false;
        }
        
    }
    
    private Class loadClass( ClassLoader classLoader ) {
        try {
            // request ID to start
            AppConfig.StartInfo si = m_appConfig.findStartInfo( m_appStartid );
            if( si == null )
                throw new Exception("No start info available for startid: " + m_appStartid );
            // Passing true runs the class's static initializers now, resolved through the new
            // class loader.
            return Class.forName( si.getClassname(), true, classLoader );
        }
        catch( Throwable t ) {
            CLog.L.log(CLog.LL_ERR, "Could not load class", t);
            m_su.updateStatusProblem("Could not load class: " + t.toString() );
            return null;
        }
    }
    
    private ClassLoader buildClassLoader() {
        try {
            List<URL> urls = new ArrayList<>();
            
            for( AppConfig.JarInfo jarInfo: m_appConfig.getJarInfos() ) {
                // Uses the same findFileNameFromUrl derivation as Loader.loadServerFiles, so each
                // URL points at the file that method wrote.
                URL url = new URL( "file:" + m_clientRootDirectory + "/app/v_" + m_appConfig.getAppversion() + "/" + FileUtil.findFileNameFromUrl( jarInfo.getJarurl() ) );
                urls.add( url );
                m_su.updateStatus( "Classpath URL: " + url.toExternalForm() );
            }
            
            URL[] urlArray = new URL[ urls.size() ];
            urls.toArray( urlArray );
            
            // Using the launcher's loader as parent means classes it can already see, such as
            // JavaFX, are taken from there first.
            return new URLClassLoader( urlArray, getClass().getClassLoader() );
        }
        catch( Throwable t ) {
            m_su.updateStatusProblem("Could not create classloader: " + t.toString() );
            CLog.L.log(CLog.LL_ERR, "Could not create classloader", t);
            return null;
        }
    }
    
}
