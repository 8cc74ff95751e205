/*
 * Checks rules the loader relies on: OS filtering and root URL replacement in the app config, the
 * refusal of zip entries that leave the target folder, and gzip unpacking in HttpUtil.
 */
package org.daltenia.fxclientlauncher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.daltenia.fxclientlauncher.util.HttpUtil;
import org.daltenia.fxclientlauncher.util.ZipUtil;
import org.junit.Test;

/**
 * The rules that the loader's jobs rest on.
 */
public class RulesTest
{
	@Test
	public void appConfigFiltersByOsAndReplacesTheRootUrl()
	{
		// The array lets the lambda hand back the config it builds.
		AppConfig[] config = new AppConfig[1];
		TestSupport.withOsName("Windows 10", () -> config[0] = AppConfig.createAppConfig(TestSupport.APPCONFIG, "http://host/dir/appconfig.xml"));
		assertEquals("http://host/dir/testapp.jar", config[0].getJarInfos().get(0).getJarurl());
		assertEquals(1, config[0].getFileInfos().size());
		assertEquals("http://host/dir/windows.txt", config[0].getFileInfos().get(0).getFileurl());
		// Only the library path without a condition is kept.
		assertEquals(1, config[0].findStartInfo("main").getLibraryPathExtensions().size());
		assertEquals("main", config[0].findStartInfo(null).getId());

		// A config URL with no folder part gives null.
		assertNull(AppConfig.createAppConfig(TestSupport.APPCONFIG, "appconfig.xml"));
	}

	@Test
	public void unzipRefusesAnEntryOutsideTheTargetFolder() throws Exception
	{
		File target = TestSupport.clientFolder();
		try
		{
			// The entry ../<name>.txt would land beside the target folder, so unZipIt must throw
			// an Error and write nothing there.
			new ZipUtil().unZipIt(new ByteArrayInputStream(TestSupport.zip("../" + target.getName() + ".txt", "x")), target.getPath(), null);
			fail();
		}
		catch (Error expected)
		{
		}
		assertFalse(new File(target.getPath() + ".txt").exists());
	}

	@Test
	public void httpUtilUnpacksAGzipResponse() throws Exception
	{
		File folder = TestSupport.serverFolder();
		TestSupport.Server server = new TestSupport.Server(folder);
		// The server gzips bodies and sets Content-Encoding; both readers must return the unpacked
		// bytes.
		server.m_gzip = true;
		assertEquals(TestSupport.APPCONFIG, HttpUtil.readUtf8File(server.url("appconfig.xml")));
		assertArrayEquals(Files.readAllBytes(new File(folder, "testapp.jar").toPath()), HttpUtil.readBytesFromURL(server.url("testapp.jar"), null));
	}
}
