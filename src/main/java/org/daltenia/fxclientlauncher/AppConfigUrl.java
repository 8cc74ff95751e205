package org.daltenia.fxclientlauncher;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses an XML document which contains the appconfigurl, so the point to where the
 * application configuration is to be found
 */
public class AppConfigUrl
{
	String m_url;

	/**
	 * Only the url attribute of appconfigurl elements is read. If several appear, the last one
	 * wins; if none appear, getUrl returns null.
	 */
	class MyParser extends DefaultHandler
	{
		public MyParser()
		{
		}

		@Override
		public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException
		{
			if ("appconfigurl".equals(name))
			{
				m_url = attributes.getValue("url");
			}
		}
	}

	/**
	 * Unlike AppConfig.createAppConfig, a parse failure here propagates as an Error rather than
	 * returning null.
	 */
	public AppConfigUrl(String xml)
	{
		try
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// external entities and DTDs are not resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser parser = factory.newSAXParser();
			InputSource is = new InputSource(new StringReader(xml));
			parser.parse(is, new MyParser());
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			throw new Error(t);
		}
	}

	/**
	 * Returns the URL to the app config 
	 */
	public String getUrl()
	{
		return m_url;
	}
}
