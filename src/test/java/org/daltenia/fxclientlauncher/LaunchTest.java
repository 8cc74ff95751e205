/*
 * Runs Launch in a child JVM inside a fresh client folder against a local app server, and checks
 * that the app printed its start with the main entry's params and that the launcher logged the
 * start.
 */
package org.daltenia.fxclientlauncher;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Launch as the start scripts run it, in a client folder, through to the started app.
 */
public class LaunchTest
{
	@Test
	public void launchStartsTheAppFromAClientFolder() throws Exception
	{
		TestSupport.Server server = new TestSupport.Server(TestSupport.serverFolder());
		File client = TestSupport.clientFolder();
		TestSupport.write(new File(client, "launchfx/appconfigurl.xml"),
			("<appconfigurl url=\"" + server.url("appconfig.xml") + "\"/>").getBytes(StandardCharsets.UTF_8));

		// The client folder is the child's working directory, so main takes it as the client root;
		// launchfx/ on the classpath lets LaunchConfig find appconfigurl.xml, and "main" is the
		// startid whose params are a and b.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
			System.getProperty("java.class.path") + File.pathSeparator + "launchfx/", Launch.class.getName(), "main")
			.directory(client).redirectErrorStream(true).redirectOutput(new File(client, "output.txt")).start();
		boolean ended = process.waitFor(60, TimeUnit.SECONDS);
		// Ends the child in any case, also when it did not end within the wait.
		process.destroyForcibly();
		String output = TestSupport.read(new File(client, "output.txt"));
		assertTrue(output, ended && output.contains("testapp.started a b"));
		// main initialises CLog with the working directory, so the log lies under the client
		// folder.
		assertTrue(TestSupport.read(new File(client, "log/log.txt")).contains("Starting application in stage"));
	}
}
