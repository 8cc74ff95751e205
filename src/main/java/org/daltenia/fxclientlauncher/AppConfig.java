/*
 * Parses a launcher configuration XML string into one object holding the top-level app attributes,
 * lists of jar and file entries, and start entries that each carry params, VM params and library
 * path extensions. createAppConfig is the entry point: it returns null for null or empty input or
 * any failure. The private constructor first replaces ${appConfigRootUrl} with the directory part
 * of appUrl, then runs one SAX pass with external entities and external DTD loading turned off,
 * and then drops OS-conditioned entries that do not match OsUtil.getOs(). The inner handler writes
 * straight into this instance's fields and lists, and the getters return those same lists.
 */
package org.daltenia.fxclientlauncher;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.daltenia.fxclientlauncher.util.OsUtil;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Class takes the XML string containing the application configuration and parses all
 * infos of the app config from it.
 */
public class AppConfig
{
	String m_appname;
	String m_appversion;
	String m_launcherversion;
	String m_javaversion;
	String m_launcherurl;
	String m_javaurlwindows32;
	String m_javaurlwindows64;
	String m_javaurllinux32;
	String m_javaurl;
	
	/**
	 * A jar entry whose oscondition is null is kept on every OS; otherwise it survives filtering
	 * only if the condition contains the current OS name.
	 */
	public class JarInfo
	{
		String m_jarurl;
		String m_oscondition;
		
		public String getJarurl()
		{
			return m_jarurl;
		}

		public String getOscondition()
		{
			return m_oscondition;
		}
		
	}

	public class FileInfo
	{
		String m_fileurl;
		String m_oscondition;
		
		public String getFileurl()
		{
			return m_fileurl;
		}

		public String getOscondition()
		{
			return m_oscondition;
		}
		
	}

	public class StartInfo
	{
		String m_id;
		String m_name;
		String m_classname;
		/**
		 * These lists are filled while this start is the handler's current start, so nested or
		 * following param, vmparam and librarypathextension elements land here.
		 */
		List<ParamInfo> m_paramInfos = new ArrayList<>();
		List<VMParamInfo> m_vmparamInfos = new ArrayList<>();
		List<LibraryPathExtension> m_libraryPathExtensions = new ArrayList<>();
		public String getId()
		{
			return m_id;
		}
		public String getName()
		{
			return m_name;
		}
		public String getClassname()
		{
			return m_classname;
		}
		public List<ParamInfo> getParamInfos()
		{
			return m_paramInfos;
		}
		public List<VMParamInfo> getVMParamInfos()
		{
			return m_vmparamInfos;
		}
		public List<LibraryPathExtension> getLibraryPathExtensions()
		{
			return m_libraryPathExtensions;
		}
	}

	public class LibraryPathExtension
	{
		String m_path;
		String m_oscondition;
		
		public String getPath()
		{
			return m_path;
		}

		public String getOscondition()
		{
			return m_oscondition;
		}
		
	}

	public class VMParamInfo
	{
		String m_value;
		
		public String getValue()
		{
			return m_value;
		}
	}

	public class ParamInfo
	{
		String m_value;
		
		public String getValue()
		{
			return m_value;
		}
	}

	/**
	 * Matches on the qualified name argument, so element names must match exactly, without
	 * namespace handling. Elements not listed here are ignored, and a missing attribute leaves the
	 * field null.
	 */
	class MyParser extends DefaultHandler
	{
		/**
		 * Set by each start element and never cleared on end tags, so a param appearing after a
		 * closed start still attaches to the last start seen.
		 */
		StartInfo m_currentStartInfo;

		public MyParser()
		{
		}

		@Override
		public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException
		{
			if ("app".equals(name))
			{
				// A second app element would overwrite these values, and any attribute it lacks
				// becomes null.
				m_appname = attributes.getValue("appname");
				m_appversion = attributes.getValue("appversion");
				m_launcherversion = attributes.getValue("launcherversion");
				m_launcherurl = attributes.getValue("launcherurl");
				m_javaurl = attributes.getValue("javaurl");
				m_javaurlwindows32 = attributes.getValue("javaurlwindows32");
				m_javaurlwindows64 = attributes.getValue("javaurlwindows64");
				m_javaurllinux32 = attributes.getValue("javaurllinux32");
				m_javaversion = attributes.getValue("javaversion");
			}
			else if ("start".equals(name))
			{
				StartInfo si = new StartInfo();
				m_startInfos.add(si);
				m_currentStartInfo = si;
				si.m_id = attributes.getValue("id");
				si.m_name = attributes.getValue("name");
				si.m_classname = attributes.getValue("classname");
			}
			else if ("jar".equals(name))
			{
				JarInfo ji = new JarInfo();
				m_jarInfos.add(ji);
				ji.m_jarurl = attributes.getValue("jarurl");
				ji.m_oscondition = attributes.getValue("oscondition");
			}
			else if ("file".equals(name))
			{
				FileInfo fi = new FileInfo();
				m_fileInfos.add(fi);
				fi.m_fileurl = attributes.getValue("fileurl");
				fi.m_oscondition = attributes.getValue("oscondition");
			}
			else if ("param".equals(name))
			{
				ParamInfo pi = new ParamInfo();
				// A param before any start element is built but not stored anywhere, so it is
				// dropped.
				if (m_currentStartInfo != null)
					m_currentStartInfo.m_paramInfos.add(pi);
				pi.m_value = attributes.getValue("value");
			}
			else if ("vmparam".equals(name))
			{
				VMParamInfo pi = new VMParamInfo();
				if (m_currentStartInfo != null)
					m_currentStartInfo.m_vmparamInfos.add(pi);
				pi.m_value = attributes.getValue("value");
			}
			else if ("librarypathextension".equals(name))
			{
				LibraryPathExtension lpe = new LibraryPathExtension();
				lpe.m_path = attributes.getValue("path");
				lpe.m_oscondition = attributes.getValue("oscondition");
				// Unlike the other entry types, an extension without a path attribute is discarded
				// here, before OS filtering runs.
				if (m_currentStartInfo != null && lpe.m_path != null)
					m_currentStartInfo.m_libraryPathExtensions.add(lpe);
			}
		}
	}

	/**
	 * Filled during parsing, then pruned in place by filterByOperatingSystem before the
	 * constructor returns.
	 */
	List<JarInfo> m_jarInfos = new ArrayList<>();
	List<FileInfo> m_fileInfos = new ArrayList<>();
	List<StartInfo> m_startInfos = new ArrayList<>();

	private AppConfig(String xml, String appUrl)
	{
		try
		{
			// The substitution has to happen before parsing so that the URL attributes read by the
			// handler are already complete.
			xml = updateXml(xml, appUrl);
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// external entities and DTDs are not resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// This feature name is parser-specific; if the factory does not recognize it,
			// setFeature throws and construction fails.
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser parser = factory.newSAXParser();
			InputSource is = new InputSource(new StringReader(xml));
			parser.parse(is, new MyParser());
			// Filtering has to run after the whole document is parsed, because oscondition values
			// are only known once every element has been read.
			filterByOperatingSystem(OsUtil.getOs());
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			// Every failure, including parse errors and a bad appUrl, becomes an Error, which
			// createAppConfig catches before returning null.
			throw new Error(t);
		}
	}

	/**
	 * Returns appconfig corresponding to the passed XML string
	 */
	public static AppConfig createAppConfig(String xml, String appUrl)
	{
		try
		{
			// Null or empty XML yields null without attempting a parse.
			if (xml == null)
				return null;
			if (xml.length() == 0)
				return null;
			return new AppConfig(xml, appUrl);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			return null;
		}
	}

	public String getAppname()
	{
		return m_appname;
	}

	public String getAppversion()
	{
		return m_appversion;
	}

	public String getLauncherversion()
	{
		return m_launcherversion;
	}

	public String getJavaversion()
	{
		return m_javaversion;
	}

	public String getLauncherurl()
	{
		return m_launcherurl;
	}

	public String getJavaurl()
	{
		return m_javaurl;
	}

	public String getJavaurlwindows32()
	{
		return m_javaurlwindows32;
	}

	public String getJavaurlwindows64()
	{
		return m_javaurlwindows64;
	}

	public String getJavaurllinux32()
	{
		return m_javaurllinux32;
	}

	public List<JarInfo> getJarInfos()
	{
		return m_jarInfos;
	}

	public List<FileInfo> getFileInfos()
	{
		return m_fileInfos;
	}

	public List<StartInfo> getStartInfos()
	{
		return m_startInfos;
	}

	/**
	 * With an id, this returns the first start whose id is equal, or null if none matches. With a
	 * null id, it returns the first start in document order, or null when there are none. For
	 * example, starts "a" and "b" with startid null give "a".
	 */
	public StartInfo findStartInfo(String startid)
	{
		if (startid != null)
		{
			for (StartInfo si : m_startInfos)
			{
				if (startid.equals(si.m_id))
					return si;
			}
			return null;
		}
		else
		{
			if (m_startInfos.size() > 0)
				return m_startInfos.get(0);
			else
				return null;
		}
	}

	/**
	 * Retrieve the app config root URL from the app config URL and use it to replace the ${appConfigRootUrl}
	 * phrases in the XML document
	 */
	private String updateXml(String xml, String appUrl)
	{
		// For example, appUrl "a/b/app.xml" gives index 3 and rootUrl "a/b". An appUrl without '/'
		// gives index -1 and substring throws, and a null appUrl throws too.
		int index = appUrl.lastIndexOf('/');
		String rootUrl = appUrl.substring(0, index);
		return xml.replace("${appConfigRootUrl}", rootUrl);
	}

	/**
	 * Remove all sub settings that do not match the operating system
	 */
	private void filterByOperatingSystem(String os)
	{
		// The loop walks backwards so that remove(i) shifts only indices already visited. The
		// match is a substring test: a condition "windows32 linux32" keeps the entry when os is
		// "linux32" and removes it when os is "windows64".
		for (int i = m_jarInfos.size() - 1; i >= 0; i--)
		{
			JarInfo ji = m_jarInfos.get(i);
			if (ji.m_oscondition != null && !ji.m_oscondition.contains(os))
			{
				// discard
				m_jarInfos.remove(i);
			}
		}
		// files
		for (int i = m_fileInfos.size() - 1; i >= 0; i--)
		{
			FileInfo fi = m_fileInfos.get(i);
			if (fi.m_oscondition != null && !fi.m_oscondition.contains(os))
			{
				// discard
				m_fileInfos.remove(i);
			}
		}
		// librarypathextensions
		for (StartInfo si : m_startInfos)
		{
			// The same backward substring filter is applied to each start's library path
			// extensions.
			for (int i = si.m_libraryPathExtensions.size() - 1; i >= 0; i--)
			{
				LibraryPathExtension lpe = si.m_libraryPathExtensions.get(i);
				if (lpe.m_oscondition != null && !lpe.m_oscondition.contains(os))
				{
					// discard
					si.m_libraryPathExtensions.remove(i);
				}
			}
		}
	}
}
