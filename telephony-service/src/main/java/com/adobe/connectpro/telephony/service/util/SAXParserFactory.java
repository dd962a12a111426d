/*
 * Supplies JDOM SAXBuilder instances whose entity resolver answers every external entity or DTD
 * lookup with empty input. External references are therefore read as nothing instead of being
 * fetched.
 */
package com.adobe.connectpro.telephony.service.util;

import java.io.StringBufferInputStream;

import org.apache.log4j.Logger;
import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * SAXParserFactory : utility library to encapsulate SAXBuilder method
 */
public class SAXParserFactory {

	/**
	 * Returns a fresh empty source for any public or system id.
	 */
	private static class NoAccessEntityResolver implements EntityResolver
	{
		@Override
		public InputSource resolveEntity(String publicId, String systemId)
		{
			return new InputSource(new StringBufferInputStream(""));
		}
	}
	
	private static final Logger logger = Logger.getLogger(SAXParserFactory.class);

	public static SAXBuilder getSAXBuilder() 
	{
		SAXBuilder builder = new SAXBuilder();
		builder.setEntityResolver(new NoAccessEntityResolver());
		return builder;
	}
	
	public static SAXBuilder getSAXBuilder(boolean validate) 
	{
		// Same as the no-argument version, except that validation is switched on or off by the
		// flag.
		SAXBuilder builder = new SAXBuilder(validate);
		builder.setEntityResolver(new NoAccessEntityResolver());
		return builder;
	}
}
