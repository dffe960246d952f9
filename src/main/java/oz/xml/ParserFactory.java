/*
 * Hands out JAXP SAX and DOM parsers, picking the implementation by name from one shared
 * ParserConfig. Each get method asks a factory method for a SAXParserFactory or
 * DocumentBuilderFactory. It then sets the factory to non-validating and namespace-unaware, turns
 * off external entities and builds the parser, wrapping any failure in an OZXmlException with a
 * numeric code. SUN, CRIMSON and XERCES map to fixed implementation classes, SYSTEM_DEFAULT uses
 * the JAXP lookup, and any other string is loaded as a class name.
 */
package oz.xml;

import com.ralreto.log4oz.OZLog;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import oz.Helper;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

public class ParserFactory {
	
	/**
	 * Shared by every caller in the process; it holds the ParserConfig defaults until
	 * setProperties replaces it.
	 */
	private static ParserConfig properties = new ParserConfig();

	
	/**
	 * Stores the given object itself, so later calls to setSAXParserName or setDOMParserName also
	 * change the caller's ParserConfig.
	 */
	public static void setProperties(ParserConfig properties){
		ParserFactory.properties = properties;
	}
	
	public static ParserConfig getProperties(){
		return properties;
	}
	
	/**
	 * Accepts only SUN, XERCES and CRIMSON in any letter case, and stores them in upper case. Any
	 * other value, null included, is logged and the current setting stays, so SYSTEM_DEFAULT or a
	 * class name can only come in through setProperties.
	 */
	public static void setSAXParserName(String Name){
		if("SUN".equalsIgnoreCase(Name))
			properties.setSaxParser("SUN");
		else if("XERCES".equalsIgnoreCase(Name)) {
			properties.setSaxParser("XERCES");
		}
		else if("CRIMSON".equalsIgnoreCase(Name)){
			properties.setSaxParser("CRIMSON");
		} else {
			OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".XML-Parser-Configurator").error("Sax parser not supported name : " + Name);
		}
	}
	
	public static void setDOMParserName(String Name){
		if("SUN".equalsIgnoreCase(Name))
			properties.setDomParser("SUN");
		else if("XERCES".equalsIgnoreCase(Name)){
			properties.setDomParser("XERCES");
		}
		else if("CRIMSON".equalsIgnoreCase(Name)){
			properties.setDomParser("CRIMSON");
		} else {
			OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".XML-Parser-Configurator").error("Dom parser not supported name : " + Name);
		}
	}
	
	public static SAXParser getSAX10Parser()
		throws OZXmlException {
		SAXParser parser = null;
		try {
			// createSaxParserFactory returns null instead of throwing when a class cannot be
			// loaded or instantiated. The setValidating call then throws NullPointerException,
			// which the generic handler reports as code 10170002.
			SAXParserFactory factory = createSaxParserFactory();
		     factory.setValidating(false);
		     factory.setNamespaceAware(false);
		     // Features are set before newSAXParser because a factory applies its settings only to
		     // the parsers it creates after that.
		     disableSaxExternalEntities(factory);
		     parser = factory.newSAXParser();
		} catch (ClassNotFoundException e) {
			String msg = "Can't load XML (SAX) Parser class. Check your CLASSPATH or xml.properties.";
			OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".XML-Parser-Configurator").error(Helper.msg(10170001, msg), e);
			throw new OZXmlException(10170001, msg, e);
		} catch(Exception e){
			String msg = "Fail to create SAX XML Parser.";
			OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".XML-Parser-Configurator").error(Helper.msg(10170002, msg), e);
			throw new OZXmlException(10170002, msg, e);
		}
		return parser;
	}
	
	public static SAXParser getSAX20Parser()
		throws OZXmlException {
		// SUN is refused in any letter case; every other name gets exactly what getSAX10Parser
		// returns.
		if(properties.getSaxParser().equalsIgnoreCase("SUN")) {
			String msg = "[OZ Internal Error] SUN parser do not supports SAX 2.0";
			OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".XML-Parser-Configurator").error(msg);
			throw new OZXmlException(msg);
		}
		return getSAX10Parser();
	}
	
	public static DocumentBuilder getDOM10Parser()
		throws OZXmlException {
		DocumentBuilder builder = null;
		try {
			// A missing built-in class becomes code 10170001. A user class name that fails to load
			// leaves the factory null, so setValidating throws and the handler reports 10170003.
			DocumentBuilderFactory factory = getDocumentBuilderFactory();
		     factory.setValidating(false);
		     factory.setNamespaceAware(false);
		     // Done before newDocumentBuilder so the builder is created with these features
		     // already turned off.
		     disableDomExternalEntities(factory);
		     builder = factory.newDocumentBuilder();
		} catch (ClassNotFoundException e) {
			String msg = "Can't load XML (DOM) Parser class. Check your CLASSPATH or xml.properties.";
			OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".XML-Parser-Configurator").error(Helper.msg(10170001, msg), e);
			throw new OZXmlException(10170001, msg, e);
		} catch(Exception e){
			String msg = "Fail to create DOM XML Parser.";
			OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".XML-Parser-Configurator").error(Helper.msg(10170003, msg), e);
			throw new OZXmlException(10170003, msg, e);
		}
		return builder;
	}
	
	// Turns off external entity resolution where the parser supports it
	private static void disableSaxExternalEntities(SAXParserFactory factory) {
		try {
			// Both calls share one handler, so if the first feature is rejected the second is
			// never tried, and the parser is still built without any sign of it.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch(Throwable e) {
			// older parsers do not know these features
		}
	}
	
	// Turns off external entity resolution where the parser supports it
	private static void disableDomExternalEntities(DocumentBuilderFactory factory) {
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch(Throwable e) {
			// older parsers do not know these features
		}
	}
	
	/**
	 * Returns a new, unconfigured factory on each call. For the built-in names, load failures are
	 * thrown to the caller; for a user class name, they are logged and the method returns null.
	 */
	public static DocumentBuilderFactory getDocumentBuilderFactory()
        throws ClassNotFoundException, IllegalAccessException, InstantiationException{
		DocumentBuilderFactory factory = null;
		OZLog oz = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".XML-Parser-Configurator");
		// Read on every call, so a name changed through setDOMParserName takes effect for the next
		// parser requested; a null name throws NullPointerException at the first comparison.
		String domParser = properties.getDomParser();
              			
			// SUN	
			if(domParser.equalsIgnoreCase("SUN")) {
				oz.debug("try to get DOM10_SUN parser factory...");
				oz.debug("Class.forName(com.sun.xml.parser.DocumentBuilderFactoryImpl).newInstance()");
				return (DocumentBuilderFactory)Class.forName("com.sun.xml.parser.DocumentBuilderFactoryImpl").newInstance();
			} 
			
			// CRIMSON
			else if(domParser.equalsIgnoreCase("CRIMSON")) {
				oz.debug("try to get DOM10_CRIMSON parser factory...");
				oz.debug("Class.forName(org.apache.crimson.jaxp.DocumentBuilderFactoryImpl).newInstance()");
				return (DocumentBuilderFactory)Class.forName("org.apache.crimson.jaxp.DocumentBuilderFactoryImpl").newInstance();
			}
			
			// XERCES
			else if(domParser.equalsIgnoreCase("XERCES")) {
				oz.debug("try to get DOM10_XERCES parser factory...");
				oz.debug("Class.forName(org.apache.xerces.jaxp.DocumentBuilderFactoryImpl).newInstance()");
				return (DocumentBuilderFactory)Class.forName("org.apache.xerces.jaxp.DocumentBuilderFactoryImpl").newInstance();
			}
			
			// System Default JAXP
			else if(domParser.equalsIgnoreCase("SYSTEM_DEFAULT")) {
				oz.debug("try to get SYSTEM_DEFAULT(javax.xml.parsers) DOM parser factory...");
				return DocumentBuilderFactory.newInstance();
			}
			
			// User specified domParser class name. for ex> org.apache...
			else {
				oz.debug("try to get user DOM parser factory...");
				oz.debug("Class.forName("+domParser+").newInstance()");
				// Any failure here is logged and printed to standard error, leaving factory null;
				// this includes a ClassCastException when the class is not a
				// DocumentBuilderFactory.
				try {
					factory = (DocumentBuilderFactory)Class.forName(domParser).newInstance();
				} catch(Exception e) {
					oz.error("error: " + e);
					e.printStackTrace();
				}
			}
		
		// Only the user-class branch reaches this point, because the named branches return
		// directly.
		if(factory != null)
			oz.debug("getting user parser factory done...");
		else
			oz.error("error: DocumentBuilderFactory is null!");
		
		return factory;
	}
	
	private static SAXParserFactory createSaxParserFactory() 
		throws ClassNotFoundException, IllegalAccessException, InstantiationException {
		
		SAXParserFactory factory = null;
		OZLog oz = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".XML-Parser-Configurator");
		// Unlike the DOM method, every branch here assigns factory and every exception is caught
		// below, so none of the declared checked exceptions leaves this method.
		String saxParser = properties.getSaxParser();
		
		try {
			
			// SUN        
			if(saxParser.equalsIgnoreCase("SUN")){
				oz.debug("try to get SAX10_SUN parser factory...");
				oz.debug("Class.forName(com.sun.xml.parser.SAXParserFactoryImpl).newInstance()");
				factory = (SAXParserFactory)Class.forName("com.sun.xml.parser.SAXParserFactoryImpl").newInstance();
			}
			
			// CRIMSON
			else if(saxParser.equalsIgnoreCase("CRIMSON")){
				oz.debug("try to get SAX10_CRIMSON parser factory...");
				oz.debug("Class.forName(org.apache.crimson.jaxp.SAXParserFactoryImpl).newInstance()");
				factory = (SAXParserFactory)Class.forName("org.apache.crimson.jaxp.SAXParserFactoryImpl").newInstance();
			}        
			
			// XERCES
			else if(saxParser.equalsIgnoreCase("XERCES")){
				oz.debug("try to get SAX10_XERCES parser factory...");
				oz.debug("Class.forName(org.apache.xerces.jaxp.SAXParserFactoryImpl).newInstance()");
				factory = (SAXParserFactory)Class.forName("org.apache.xerces.jaxp.SAXParserFactoryImpl").newInstance();
			}
			
			// System Default JAXP
			else if(saxParser.equalsIgnoreCase("SYSTEM_DEFAULT")) {
				oz.debug("try to get SYSTEM_DEFAULT(javax.xml.parsers) SAX parser factory...");
				factory = SAXParserFactory.newInstance();
			}
			
			// User specified class name. for ex> org.apache...
			else {
				oz.debug("try to get user SAX parser factory...");
				oz.debug("Class.forName(" + saxParser + ").newInstance()");
				factory = (SAXParserFactory)Class.forName(saxParser).newInstance();
			}
		} catch(Exception e) {
			oz.error("Error: can't get sax parser factory: " + e);
			e.printStackTrace();
		}
		
		return factory;
	}
	
}
