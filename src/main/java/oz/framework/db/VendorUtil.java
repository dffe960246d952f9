/*
 * Loads a vendor database configuration file into a map of Vendor objects keyed by upper-cased
 * vendor name, and offers static helpers for filling in and using those settings. loadXML checks
 * the file exists, opens it through openStream, which skips a leading byte order mark, then parses
 * it with a DOM parser. It walks each vendor element with getChildElement to read its driver, URL,
 * handler, parameter flag, pool items and the optional ADDITIONAL sections. replaceKey substitutes
 * "{name}" placeholders, such as those in the key format built here, and makeProperties turns a
 * vendor's pool keys and a value map into a Properties object.
 */
package oz.framework.db;

import com.ralreto.log4oz.OZLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

import oz.dm.OZBindException;
import oz.framework.log.OZLogManager;
import oz.server.ServerException;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.xml.ParserFactory;

public class VendorUtil {
	/**
	 * Instance logger, so loadXML, openStream and hasByteOrderMark need an instance, while the
	 * static helpers do no logging.
	 */
	private OZLog log = OZLogManager
			.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".OZDBConfigManager");

	/**
	 * Replaces every "{key}" in sql with its value from hResult, one key at a time in the map's
	 * iteration order. For example, "u={user},p={user}" with user=a becomes "u=a,p=a".
	 * Placeholders with no matching key are left untouched.
	 */
	public static String replaceKey(String sql,HashMap hResult) {
		String result = sql ;
		String key = null;
		for(Iterator iter = hResult.keySet().iterator();iter.hasNext();) {
			key = (String)iter.next();
			int index = -1 ;
			int from = 0 ;
			do {
				// The search resumes after the inserted value, so a value that itself contains
				// "{key}" is not replaced again.
				index = indexOfPlaceholder(result,key,from) ;
				if(index > -1) {
					result = result.substring(0,index) + (String)hResult.get(key) 
					+ result.substring(index+key.length()+2) ;
					// The skip length is that of the inserted value, not of the placeholder; the
					// +2 above removes the two braces around the key.
					from = index + String.valueOf(hResult.get(key)).length() ;
				}
			} while(index > -1) ;
		}
		
		return result;
	}
	/**
	 * Pool keys whose use-property flag is set are copied with their value from hResult. Every
	 * pool key name is recorded in list, so hResult entries named by a pool key without the flag
	 * are left out, while entries named by no pool key are all added.
	 */
	public static Properties makeProperties(HashMap hKey,HashMap hResult) {
		Properties props = new Properties() ;
		PoolKey key = null ;
		int i = 0 ;
		String ret = null ;
		List list = new ArrayList();
		for(Iterator iter = hKey.values().iterator() ; iter.hasNext() ; i++) {
			key = (PoolKey) iter.next() ;
			if(key.getUseProperty()) {
				props.setProperty(key.getKey(),(String)hResult.get(key.getKey())) ;
			}
			list.add(key.getKey());
		}
		
		for(Iterator iter = hResult.keySet().iterator() ; iter.hasNext() ;) {
			ret = (String)iter.next() ;
			if(!list.contains(ret)) {
				props.put(ret,(String)hResult.get(ret)) ;
			}
		}
		return props ;
	}
	/**
	 * Looks only for the braced form, so a bare key name in the text never matches.
	 */
	private static int indexOfPlaceholder(String source,String key,int index) {
		return source.indexOf("{"+key+"}",index) ;
	}
	public HashMap loadXML(String path) throws ServerException {
		HashMap vendors = new HashMap() ;
		InputStream in = null ;
		Element elemMain = null ;
		try {
			log.info("Loading dbconfig.xml") ;
			File f = new File(path) ;
			if(!f.exists()) {
				String msg = "dbconfig.xml is not found.";
				log.error(msg) ;
				throw new ServerException(10201000,null,msg) ;
			}
			DocumentBuilder parser = ParserFactory.getDOM10Parser() ;
			in = openStream(f) ;
			Document doc = parser.parse(in) ;
			// The first child node of the document is taken as the root element, and each element
			// child of it is read as one vendor.
			elemMain = (Element)doc.getChildNodes().item(0) ;
			
			NodeList nodes = elemMain.getChildNodes() ;

			for(int i=0;i<nodes.getLength();i++) {
				if(nodes.item(i) instanceof Element) {
					Vendor vendor = new Vendor() ;
					Element elem = (Element)nodes.item(i) ;

					// getAttribute yields an empty string when NAME is absent, so the empty check
					// below is what skips unnamed vendors.
					String vendorName = elem.getAttribute("NAME").toUpperCase() ;
					if(vendorName == null || "".equals(vendorName)) {
						log.warn("VendorName is null");
						continue ;
					}
					vendor.setName(vendorName) ;
					Element elemDriver = getChildElement(elem,"DRIVER") ;
					vendor.setSupportFunction("true".equalsIgnoreCase(elemDriver.getAttribute("SUPPORTFUNCTION"))) ;
					elemDriver = getChildElement(elemDriver,"JAVA") ;
					// A vendor is dropped with a warning when it has no DRIVER/JAVA or URL/JAVA
					// text element, and the loop moves on to the next vendor.
					if(elemDriver == null) {
						log.warn("["+vendorName+"] DRIVER is null.");
						continue ;
					}
					Text text = null ;
					if(elemDriver.getChildNodes() != null)
						text = (Text)elemDriver.getChildNodes().item(0) ;
					vendor.setDriverFormat(text == null ? "" : text.getData()) ;
					
					Element elemURL = getChildElement(elem,"URL") ;
					elemURL = getChildElement(elemURL,"JAVA") ;
					if(elemURL == null) {
						log.warn("["+vendorName+"] URL is null.");
						continue ;
					}
					text = null ;
					if(elemURL.getChildNodes() != null)			
						text = (Text)elemURL.getChildNodes().item(0) ;
					vendor.setURLFormat(text == null ? "" : text.getData()) ;
					Element elemHandler = getChildElement(elem,"HANDLER") ;
					elemHandler = getChildElement(elemHandler,"JAVA") ;
					if(elemHandler != null) {
						text = null ;
						if(elemHandler.getChildNodes() != null)
							text = (Text)elemHandler.getChildNodes().item(0) ;
						// The default handler and, below, the "?" parameter flag apply only when
						// the JAVA element exists but has no text; if the element is absent, the
						// setter is not called.
						vendor.setHandlerClass(text == null ? "com.ralreto.db.OZGeneralHandler" : text.getData()) ;
					}
					
					Element elemParamFlag = getChildElement(elem,"PARAMETER_FLAG") ;
					elemParamFlag = getChildElement(elemParamFlag,"JAVA") ;
					if(elemParamFlag != null) {
						text = null ;
						if(elemParamFlag.getChildNodes() != null)
							text = (Text)elemParamFlag.getChildNodes().item(0) ;
						vendor.setParamFlag(text == null ? "?" : text.getData()) ;
					}				
			
					// Builds the pool key format from the vendor name and each ITEM KEY in
					// document order, so items user and host give "NAME^{user}^{user}^{host}". The
					// braces match the placeholder form that replaceKey fills in.
					String key = vendorName+"^{user}" ;
					Element elemItems = getChildElement(elem,"ITEMS") ;
					NodeList child = elemItems.getChildNodes() ;
					Element elemChild = null ;
					for(int j=0;j<child.getLength();j++) {
						if(child.item(j) instanceof Element) {
							if(!(child.item(j).getNodeName().equals("ITEM"))) continue ;
							elemChild = (Element)child.item(j) ;
							PoolKey pk = new PoolKey();
							String s = elemChild.getAttribute("KEY") ;
							String s1 = elemChild.getAttribute("USE_PROPERTY") ;
				
							key = key + "^{"+s+"}" ;
							pk.setKey(s) ;
							if("true".equalsIgnoreCase(s1))
								pk.setUseProperty(true) ;
							else
								pk.setUseProperty(false);
							
							vendor.addItem(pk) ;
						}
					}
					// After this point, key is reused only as scratch text for the ADDITIONAL
					// entries below.
					vendor.setKeyFormat(key) ;
					
					Element elemFieldType = getChildElement(elem,"ADDITIONAL") ;
					elemFieldType = getChildElement(elemFieldType,"FIELDTYPES") ;
					if(elemFieldType != null) {
						NodeList children = elemFieldType.getChildNodes() ;
						for(int j=0;j<children.getLength();j++) {
							if(children.item(j) instanceof Element) {
								if(!(children.item(j).getNodeName().equals("FIELDTYPE"))) continue ;
								elemChild = (Element)children.item(j) ;
								String s = elemChild.getAttribute("NAME") ;
								text = null ;
								if(elemChild.getChildNodes() != null)
									text = (Text)elemChild.getChildNodes().item(0) ;
								key = (text == null ? "" : text.getData()) ;
								// Both the field type name and its mapped value are upper-cased,
								// whereas INFO and DBESCAPESTRING keys and values keep their case.
								vendor.addFieldTypeConv(s.toUpperCase(),key.toUpperCase()) ;
							}
						}
					}					
					
					Element elemAddInfo = getChildElement(elem,"ADDITIONAL") ;
					elemAddInfo = getChildElement(elemAddInfo,"INFOS") ;
					if(elemAddInfo != null) {
						NodeList children = elemAddInfo.getChildNodes() ;
						for(int j=0;j<children.getLength();j++) {
							if(children.item(j) instanceof Element) {
								if(!(children.item(j).getNodeName().equals("INFO"))) continue ;
								elemChild = (Element)children.item(j) ;
								String s = elemChild.getAttribute("KEY") ;
								text = null ;
								if(elemChild.getChildNodes() != null)
									text = (Text)elemChild.getChildNodes().item(0) ;
								key = (text == null ? "" : text.getData()) ;
								vendor.addAddInfo(s,key) ;
							}
						}
					}
					Element elemExpression = getChildElement(elem,"ADDITIONAL") ;
					elemExpression = getChildElement(elemExpression,"DBESCAPESTRINGS") ;
					if(elemExpression != null) {
						NodeList children = elemExpression.getChildNodes() ;
						for(int j=0;j<children.getLength();j++) {
							if(children.item(j) instanceof Element) {
								if(!(children.item(j).getNodeName().equals("DBESCAPESTRING"))) continue ;
								elemChild = (Element)children.item(j) ;
								String s = elemChild.getAttribute("KEY") ;
								text = null ;
								if(elemChild.getChildNodes() != null)
									text = (Text)elemChild.getChildNodes().item(0) ;
								key = (text == null ? "" : text.getData()) ;
								vendor.addExpression(s,key) ;
							}
						}
					}
					log.debug(vendor.toString()) ;
					vendors.put(vendorName,vendor) ;
				}
			}
			return vendors ;
		} catch(Exception e) {
			log.error(e.getMessage()) ;
			throw new ServerException(19001000,null,"dbconfig.xml format is wrong : "+e.getMessage()) ;
		} finally {
			// Runs on success and failure alike, so the file handle is released; a failure on
			// close is ignored.
			try {
				if(in != null)
					in.close() ;
			}catch(IOException ioe) {}
			elemMain = null ;
		}
	}
	
	/**
	 * Returns the first direct child element whose name matches exactly, or null for a null parent
	 * or no match. Deeper descendants are not searched, and passing null lets callers chain
	 * lookups.
	 */
	public static Element getChildElement(Element p,String childName) {
		Element e = null ;
		if(p == null) {
			return null ;
		}
		NodeList child = p.getChildNodes() ;
		for(int i=0;i<child.getLength();i++) {
			if(child.item(i) instanceof Element) {
				e = (Element) child.item(i) ;
				if(childName.equals(e.getNodeName())) {
					return e ;
				}
			}
		}
		return null ;
	}
	private InputStream openStream(File m_xml) throws OZBindException {
		InputStream inputStream = null ;
		try {
			inputStream = new BufferedInputStream(new FileInputStream(m_xml)) ;
			// The mark covers the up to three bytes hasByteOrderMark may read, so reset can return
			// to the start of the file.
			inputStream.mark(3);
			// When a mark is found, the stream stays positioned just past it, so the parser never
			// sees those bytes.
			if(!hasByteOrderMark(inputStream))
				inputStream.reset() ;
		} catch(IOException ioe) {
			try {
				if(inputStream != null)
					inputStream.close() ;
			} catch(IOException ioe1) {
				
			}
			inputStream = null ;
			log.error(ioe.getMessage()) ;
			throw new ServerException(19001000,null,"dbconfig.xml format is wrong : "+ioe.getMessage()) ;
		}
		
		return inputStream ;
	}
	// Reads past a UTF-16 or UTF-8 byte order mark; returns false if none was found.
	private boolean hasByteOrderMark(InputStream source) throws IOException {
		boolean result = true;
		byte [] test = null;
		test = new byte [2] ;
		// A file shorter than two bytes has no mark; the caller then resets.
		if(2 > source.read(test,0,2)) 
			return false ;
		if ((-1 == test[0]) && (-2 == test[1])) {
		if (log.isDebugEnabled()) {
			log.debug("Stream is composed of UTF-16 little endian");
		}
		} else if ((-2 == test[0]) && (-1 == test[1])) {
		if (log.isDebugEnabled()) {
			log.debug("Stream is composed of UTF-16 big endian");
		}
		} else {
			// The cast makes end of stream and a real byte with signed value -1 look alike. Both
			// lead to false, so the caller resets in either case.
			byte test_byte = (byte)source.read() ;
			if(-1 == test_byte) {
				return false ;
			}
			if ((-17 == test[0]) && (-69 == test[1]) && (-65 == test_byte)) {
				if (log.isDebugEnabled()) {
					log.debug("Stream is composed of UTF-8");
				}
			} else {
				result = false;
			}
		}
		return result ;
	}
}
