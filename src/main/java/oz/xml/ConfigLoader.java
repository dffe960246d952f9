/*
 * Builds a ParserConfig that names the DOM, SAX and XPath parsers to use. loadFile falls back to a
 * default ParserConfig when the file is absent, and otherwise passes the stream to loadStream.
 * loadStream reads the three keys and logs a warning for each missing key, using its default
 * instead.
 */
package oz.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

public final class ConfigLoader {
	protected static final com.ralreto.log4oz.OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".xml.XML-Configuration-Loader");
		
	
	public static ParserConfig loadFile(String file_nm) throws IOException {
		File file = new File(file_nm);
		// A missing file is not an error: the caller gets the defaults instead of an IOException.
		if(file.exists() == false){
			cat.warn("Can't find configuration file has name '" + file_nm + "'. So default values will be used");				
			return new ParserConfig();
		} 
		InputStream in = new FileInputStream(file_nm);
		try {
			return loadStream(in);
		} finally {
			in.close();
		}
	}
	
	public static ParserConfig loadStream(InputStream in) throws IOException {
		ParserConfig c = new ParserConfig();
		Properties prop = new Properties();
		prop.load(in);
		c.setDomParser(getPropertyOrDefault(prop, "dom.parser", "SUN"));
		c.setSaxParser(getPropertyOrDefault(prop, "sax.parser", "SUN"));
		c.setXpathParser(getPropertyOrDefault(prop, "xpath.parser", "XERCES"));
		return c;
	}

	private static String getPropertyOrDefault(Properties prop, String key, String defaultVal) {
		String value = prop.getProperty(key);
		if(value == null) {
			// Logs through a freshly fetched logger that has the same name as cat.
			OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".xml.XML-Configuration-Loader").warn("There is no property has key " + "'" + key + "'." + " So the default value " + "'" + defaultVal + "'" +" will be used."); 
			value = defaultVal;
		}
		return value;
	}
}
