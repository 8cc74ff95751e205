/*
 * Starts TestApp through Starter on the running JavaFX toolkit, from a jar in the client's app/v_2
 * folder, and checks an app with initArgs, one without, and an unknown startid.
 */
package org.daltenia.fxclientlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Starter starts the app class from the app's jar on the JavaFX thread.
 */
public class StarterTest
{
	@Test
	public void startsTheAppWithOrWithoutInitArgsAndReportsAnUnknownStartid() throws Exception
	{
		TestSupport.startPlatform();
		File client = TestSupport.clientFolder();
		// Starter finds the app jar in the folder of appversion 2.
		TestSupport.write(new File(client, "app/v_2/testapp.jar"), TestSupport.appJar());
		AppConfig appConfig = AppConfig.createAppConfig(TestSupport.APPCONFIG, "http://127.0.0.1/appconfig.xml");

		TestSupport.Recorder su = new TestSupport.Recorder();
		assertTrue(new Starter(su, client.getPath(), appConfig, "main").start());
		assertTrue(su.m_closed.await(10, TimeUnit.SECONDS));
		// TestApp comes from its own jar, so it reports through a system property; a and b are
		// main's params handed to initArgs.
		assertEquals("a b", System.getProperty("testapp.started"));
		assertTrue(su.m_problems.isEmpty());

		su = new TestSupport.Recorder();
		// TestApp$NoInit has no initArgs and is still started.
		assertTrue(new Starter(su, client.getPath(), appConfig, "noinit").start());
		assertTrue(su.m_closed.await(10, TimeUnit.SECONDS));
		assertEquals("yes", System.getProperty("noinit.started"));

		su = new TestSupport.Recorder();
		// An unknown startid makes start return false and report a problem instead of closing the
		// launcher.
		assertFalse(new Starter(su, client.getPath(), appConfig, "unknown").start());
		assertEquals("Could not load class: java.lang.Exception: No start info available for startid: unknown", su.m_problems.get(0));
	}
}
