package org.daltenia.fxclientlauncher;

import java.nio.charset.StandardCharsets;

/**
 * The launcher's own setting on the client: the classpath resource appconfigurl.xml (the start
 * scripts put the client's launchfx/ folder on the classpath) tells where the app config is.
 */
public class LaunchConfig
{
	String m_appConfigUrl;

	/**
	 * A missing or unreadable appconfigurl.xml throws an Error.
	 */
	public LaunchConfig()
	{
		byte[] bytes = ClassLoaderUtil.readFileExecute("appconfigurl.xml", true);
		m_appConfigUrl = new AppConfigUrl(new String(bytes, StandardCharsets.UTF_8)).getUrl();
	}

	/**
	 * Returns the URL to the app config
	 */
	public String getAppConfigUrl()
	{
		return m_appConfigUrl;
	}
}
