/*
 * Checks each Loader job against a local TestSupport server and a fresh client folder: loading the
 * app with caching, offline fallback and a failing file, unpacking the runtime, writing the
 * launcher jar and writing the start scripts. setUp gives every test a new server folder, server
 * and client folder, and the Recorder keeps what the loader reports.
 */
package org.daltenia.fxclientlauncher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * The loader's jobs against a local app server, as Launch calls them.
 */
public class LoaderTest
{
	File m_serverFolder;
	TestSupport.Server m_server;
	File m_client;
	TestSupport.Recorder m_su = new TestSupport.Recorder();

	@Before
	public void setUp() throws Exception
	{
		m_serverFolder = TestSupport.serverFolder();
		m_server = new TestSupport.Server(m_serverFolder);
		m_client = TestSupport.clientFolder();
	}

	Loader loader()
	{
		// No startid and no launch config; the config URL points at the local server.
		return new Loader(m_server.url("appconfig.xml"), null, m_client.getPath(), m_su, null);
	}

	AppConfig appConfig()
	{
		// Parsed with the server URL, so ${appConfigRootUrl} becomes the server's root and the
		// jobs download from it.
		return AppConfig.createAppConfig(TestSupport.APPCONFIG, m_server.url("appconfig.xml"));
	}

	@Test
	public void loadAppDownloadsOnceAndCachesTheConfig() throws Exception
	{
		Loader.LoadAppResult result = loader().loadApp();
		assertTrue(result.isAppUpdated());
		assertEquals("2", result.getAppConfig().getAppversion());
		File appDir = new File(m_client, "app/v_2");
		assertArrayEquals(Files.readAllBytes(new File(m_serverFolder, "testapp.jar").toPath()), Files.readAllBytes(new File(appDir, "testapp.jar").toPath()));
		// Which OS file is kept depends on the host's os.name; these checks expect the linux one.
		assertTrue(new File(appDir, "linux.txt").exists());
		assertFalse(new File(appDir, "windows.txt").exists());
		assertEquals(TestSupport.APPCONFIG, TestSupport.read(new File(m_client, "appconfig.xml")));
		// The first run fetches the config, the app jar and the kept OS file, in that order;
		// runtime and launcher jar are not part of loadApp.
		assertEquals(Arrays.asList("/appconfig.xml", "/testapp.jar", "/linux.txt"), m_server.m_requests);

		m_server.m_requests.clear();
		// With version 2 already loaded, the second run fetches only the config and reports no
		// update.
		result = loader().loadApp();
		assertFalse(result.isAppUpdated());
		assertEquals(Arrays.asList("/appconfig.xml"), m_server.m_requests);
	}

	@Test
	public void loadAppOfflineUsesTheCachedConfigOrGivesNull() throws Exception
	{
		// With the server stopped and no cached config, loadApp gives null and says why.
		m_server.m_server.stop(0);
		assertNull(loader().loadApp());
		assertTrue(m_su.m_statuses.contains("Server not reachable, client not yet loaded - it is not possible to start the application."));

		TestSupport.write(new File(m_client, "appconfig.xml"), TestSupport.APPCONFIG.getBytes());
		// A cached config plus the APPSTARTFINISHED marker for version 2 let loadApp run offline
		// on that version.
		TestSupport.write(new File(m_client, "app/v_2" + Loader.APPSTARTFINISHED), "Finished".getBytes());
		Loader.LoadAppResult result = loader().loadApp();
		assertEquals("2", result.getAppConfig().getAppversion());
		assertFalse(result.isAppUpdated());
	}

	@Test
	public void loadAppStopsWhenAFileIsMissing() throws Exception
	{
		// The server answers 404 for this file; after the failed load the config must not be
		// cached.
		new File(m_serverFolder, "linux.txt").delete();
		assertNull(loader().loadApp());
		assertEquals("Could not load files: java.lang.Exception: Could not load file from server", m_su.m_problems.get(0));
		assertFalse(new File(m_client, "appconfig.xml").exists());
	}

	@Test
	public void loadJavaUnzipsTheRuntimeWithAnExecutableJava() throws Exception
	{
		assertTrue(loader().loadJava(appConfig()));
		File jre = new File(m_client, "jre/v_4");
		assertEquals("rt", TestSupport.read(new File(jre, "lib/rt.txt")));
		// The zip from TestSupport.zip stores no file modes, so the executable bit comes from the
		// loader.
		assertTrue(new File(jre, "bin/java").canExecute());
		assertTrue(new File(jre, "appstart.finished").exists());
	}

	@Test
	public void loadLauncherWritesTheLauncherJar() throws Exception
	{
		assertTrue(loader().loadLauncher(appConfig()));
		assertEquals("launcher", TestSupport.read(new File(m_client, "launchfx/v_3/launchfx.jar")));
	}

	@Test
	public void createScriptsWritesShellAndBatchScripts() throws Exception
	{
		loader().createScripts(appConfig());
		File startSh = new File(m_client, "bin/start.sh");
		String main = TestSupport.read(new File(m_client, "bin/start_main.sh"));
		// The script goes up from bin/, leaves out lib32 with its windows32 condition, and puts
		// jfxrt.jar, launchfx/ and the versioned launcher jar on the classpath before the vm param
		// and startid.
		assertEquals("cd ..\n./jre/v_4/bin/java \"-Djava.library.path=app/v_2:lib\" -cp jre/v_4/lib/jfxrt.jar:launchfx/:launchfx/v_3/launchfx.jar \"-Dx=1\" org.daltenia.fxclientlauncher.Launch \"main\"", main);
		// start.sh equals the script for main, the entry findStartInfo(null) picks.
		assertEquals(main, TestSupport.read(startSh));
		assertTrue(startSh.canExecute());
		assertTrue(TestSupport.read(new File(m_client, "bin/start_second.sh")).endsWith("Launch \"second\""));

		// Under a Windows os.name the scripts use backslashes, semicolons, CRLF and javaw.exe
		// through start.
		TestSupport.withOsName("Windows 10", () -> loader().createScripts(appConfig()));
		String bat = "cd ..\r\nstart jre\\v_4\\bin\\javaw.exe \"-Djava.library.path=app\\v_2;lib\" -cp jre\\v_4\\lib\\jfxrt.jar;launchfx\\;launchfx\\v_3\\launchfx.jar \"-Dx=1\" org.daltenia.fxclientlauncher.Launch \"main\"";
		assertEquals(bat, TestSupport.read(new File(m_client, "bin/start_main.bat")));
		assertEquals(bat, TestSupport.read(new File(m_client, "bin/start.bat")));
	}
}
