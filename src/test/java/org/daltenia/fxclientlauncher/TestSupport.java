/*
 * Shared fixtures for the launcher tests. Server serves a folder built by serverFolder over HTTP
 * on loopback and records request paths, Recorder keeps what would go to the launcher window, and
 * appJar compiles TESTAPP into a jar for the app start. APPCONFIG ties them together: its
 * ${appConfigRootUrl} entries name the files serverFolder writes and its start entries name
 * TestApp's classes. withOsName and startPlatform change JVM-wide state, os.name and the JavaFX
 * toolkit.
 */
package org.daltenia.fxclientlauncher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.jar.JarOutputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import com.sun.net.httpserver.HttpServer;

import javafx.application.Platform;

import org.daltenia.fxclientlauncher.log.CLog;

/**
 * Test helpers: a local app server, a status recorder, the app config and a small app jar.
 */
class TestSupport
{
	/**
	 * Versions 2, 3 and 4 give the client folders app/v_2, launchfx/v_3 and jre/v_4; main has two
	 * params, a vm param and two library paths, one of them under windows32.
	 */
	static final String APPCONFIG = "<appconfig>\n"
		+ "<app appname=\"Test\" appversion=\"2\" launcherversion=\"3\" javaversion=\"4\" launcherurl=\"${appConfigRootUrl}/launchfx.jar\" javaurl=\"${appConfigRootUrl}/jre.zip\"/>\n"
		+ "<jar jarurl=\"${appConfigRootUrl}/testapp.jar\"/>\n"
		+ "<file fileurl=\"${appConfigRootUrl}/linux.txt\" oscondition=\"linux32\"/>\n"
		+ "<file fileurl=\"${appConfigRootUrl}/windows.txt\" oscondition=\"windows64\"/>\n"
		+ "<start id=\"main\" classname=\"TestApp\"><param value=\"a\"/><param value=\"b\"/><vmparam value=\"-Dx=1\"/>"
		+ "<librarypathextension path=\"lib\"/><librarypathextension path=\"lib32\" oscondition=\"windows32\"/></start>\n"
		+ "<start id=\"second\" classname=\"TestApp\"/>\n"
		+ "<start id=\"noinit\" classname=\"TestApp$NoInit\"/>\n"
		+ "</appconfig>\n";

	/**
	 * start writes the args from initArgs to a system property and stdout, so both a test in this
	 * JVM and one reading a child's output can see them.
	 */
	static final String TESTAPP = "public class TestApp {\n"
		+ "  static String[] s_args;\n"
		+ "  public static void initArgs(String[] args) { s_args = args; }\n"
		+ "  public void start(javafx.stage.Stage stage) {\n"
		+ "    System.setProperty(\"testapp.started\", String.join(\" \", s_args));\n"
		+ "    System.out.println(\"testapp.started \" + String.join(\" \", s_args));\n"
		+ "  }\n"
		+ "  public static class NoInit {\n"
		+ "    public void start(javafx.stage.Stage stage) { System.setProperty(\"noinit.started\", \"yes\"); }\n"
		+ "  }\n"
		+ "}\n";

	static
	{
		// Gives the tests' log its own folder per process under the temp dir.
		CLog.initialize(System.getProperty("java.io.tmpdir") + "/launchfx-test-" + ProcessHandle.current().pid());
	}

	/**
	 * Serves the files of a folder on a free loopback port, gzipped on request, and records the
	 * requested paths.
	 */
	static class Server
	{
		HttpServer m_server;
		File m_folder;
		boolean m_gzip;
		/**
		 * Filled from the server's handler threads and read by tests, hence synchronized.
		 */
		List<String> m_requests = Collections.synchronizedList(new ArrayList<>());

		Server(File folder) throws IOException
		{
			m_folder = folder;
			// Port 0 lets the system pick a free port, read back in url.
			m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			m_server.createContext("/", exchange ->
			{
				m_requests.add(exchange.getRequestURI().getPath());
				// The request path is resolved under the served folder; whatever is not a file
				// gets a 404.
				File file = new File(m_folder, exchange.getRequestURI().getPath());
				if (!file.isFile())
				{
					// Length -1 sends the 404 with no body.
					exchange.sendResponseHeaders(404, -1);
					exchange.close();
					return;
				}
				byte[] bytes = Files.readAllBytes(file.toPath());
				if (m_gzip)
				{
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					try (GZIPOutputStream gz = new GZIPOutputStream(bos))
					{
						gz.write(bytes);
					}
					bytes = bos.toByteArray();
					exchange.getResponseHeaders().add("Content-Encoding", "gzip");
				}
				// The length is that of the bytes sent, gzipped or not.
				exchange.sendResponseHeaders(200, bytes.length);
				exchange.getResponseBody().write(bytes);
				exchange.close();
			});
			m_server.start();
		}

		String url(String name)
		{
			return "http://127.0.0.1:" + m_server.getAddress().getPort() + "/" + name;
		}
	}

	/**
	 * Records what the launcher reports.
	 */
	static class Recorder implements IStatusUpdate
	{
		List<String> m_statuses = Collections.synchronizedList(new ArrayList<>());
		List<String> m_problems = Collections.synchronizedList(new ArrayList<>());
		/**
		 * Counted down by closeLauncher, so a test can wait until the launcher would close.
		 */
		CountDownLatch m_closed = new CountDownLatch(1);

		public void updateStatus(String status)
		{
			m_statuses.add(status);
		}

		public void updateStatusProblem(String problem)
		{
			m_problems.add(problem);
		}

		public void updateDetail(String detail, double progressStatusValue)
		{
		}

		public void closeLauncher()
		{
			m_closed.countDown();
		}
	}

	/**
	 * A server folder with the app config, the app jar, both OS files, a runtime zip and a
	 * launcher jar.
	 */
	static File serverFolder() throws IOException
	{
		File folder = Files.createTempDirectory("server").toFile();
		write(new File(folder, "appconfig.xml"), APPCONFIG.getBytes(StandardCharsets.UTF_8));
		write(new File(folder, "testapp.jar"), appJar());
		write(new File(folder, "linux.txt"), "linux".getBytes());
		write(new File(folder, "windows.txt"), "windows".getBytes());
		write(new File(folder, "jre.zip"), zip("bin/java", "#!/bin/sh", "lib/rt.txt", "rt"));
		write(new File(folder, "launchfx.jar"), "launcher".getBytes());
		return folder;
	}

	static File clientFolder() throws IOException
	{
		return Files.createTempDirectory("client").toFile();
	}

	static void write(File file, byte[] bytes) throws IOException
	{
		// Creates parent folders, as needed for launchfx/appconfigurl.xml in a new client.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), bytes);
	}

	static String read(File file) throws IOException
	{
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * A zip of the given entry names and contents, in pairs.
	 */
	static byte[] zip(String... entries) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(bos))
		{
			// Entries come as name and content pairs, so an odd count fails on the last name.
			for (int i = 0; i < entries.length; i += 2)
			{
				zos.putNextEntry(new ZipEntry(entries[i]));
				zos.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return bos.toByteArray();
	}

	static byte[] s_appJar;

	/**
	 * TestApp compiled into a jar, so that it is not on the test classpath. It is compiled once.
	 */
	static synchronized byte[] appJar() throws IOException
	{
		if (s_appJar != null)
			return s_appJar;
		File dir = Files.createTempDirectory("testapp").toFile();
		write(new File(dir, "TestApp.java"), TESTAPP.getBytes(StandardCharsets.UTF_8));
		// javac gets the test classpath so javafx.stage.Stage resolves, and with no -d it writes
		// the class files next to the source.
		int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"),
			new File(dir, "TestApp.java").getPath());
		if (rc != 0)
			throw new IOException("TestApp does not compile");
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (JarOutputStream jos = new JarOutputStream(bos))
		{
			for (String name : new String[] { "TestApp.class", "TestApp$NoInit.class" })
			{
				jos.putNextEntry(new ZipEntry(name));
				jos.write(Files.readAllBytes(new File(dir, name).toPath()));
			}
		}
		s_appJar = bos.toByteArray();
		return s_appJar;
	}

	static void startPlatform()
	{
		try
		{
			// startup throws IllegalStateException when the toolkit already runs, as after another
			// test.
			Platform.startup(() -> {});
		}
		catch (IllegalStateException alreadyStarted)
		{
		}
		// Keeps the toolkit alive after the last window closes, so later starts in this JVM still
		// work.
		Platform.setImplicitExit(false);
	}

	/**
	 * Runs with os.name set to another system.
	 */
	static void withOsName(String osName, Runnable runnable)
	{
		String old = System.getProperty("os.name");
		System.setProperty("os.name", osName);
		try
		{
			runnable.run();
		}
		finally
		{
			// Restored in finally so a failing runnable does not leave the other OS name for later
			// tests.
			System.setProperty("os.name", old);
		}
	}
}
