/*
 * Reads an XML license file into LicenseInfo records and publishes the chosen ones. loadLicenses
 * parses the file with the DOM parser and hands the tree to parseDocument. parseDocument checks
 * for the OZ-LICENSE root, turns each top-level child whose name starts with "OZ" into a
 * LicenseInfo holding its attributes, and passes each element under CERTIFICATE-CHAIN to
 * LicenseVerifier.setCertificate. It then picks entries by alias or by module names, stores them
 * with LicenseHolder.setLicenseModules and returns them. The two overload pairs differ only in
 * taking one alias or an alias array, and every failure ends as a logged LicenseException.
 */
package oz.system2;

import com.ralreto.log4oz.OZLog;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import oz.Helper;
import oz.framework.license.LicenseHolder;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.xml.OZXmlException;
import oz.xml.ParserFactory;

public final class LicenseXmlLoader {
  /**
   * LOG is static and is initialised when the class loads, so it is ready here even though it is
   * declared last.
   */
  public LicenseXmlLoader() {
    LOG.info("[.xml] loader");
  }

  /**
   * Maps each failure to a LicenseException code: missing file 13001006, read error 13001007,
   * malformed XML 13001008. A parser-setup OZXmlException takes the default -1905, and its own
   * code is only logged. FileNotFoundException must be caught before IOException, and
   * SAXParseException before SAXException, because each is a subclass of the next.
   */
  public LicenseInfo[] loadLicenses(String licenseFile, String[] moduleNames, String aliasName) throws LicenseException {
    Document document = null;
    try {
      document = ParserFactory.getDOM10Parser().parse(new FileInputStream(licenseFile));
      return parseDocument(document, moduleNames, aliasName);
    } catch (FileNotFoundException e) {
      String errmsg = "[Licese File Name "+licenseFile+"] Can't find license file.";
      LOG.error(Helper.msg(13001006, errmsg), e);
      throw new LicenseException(13001006, errmsg, e);
    } catch (IOException  e) {
      String errmsg = "Occured I/O error during read XML.";
      LOG.error(Helper.msg(13001007, errmsg), e);
      throw new LicenseException(13001007, errmsg, e);
    } catch (SAXParseException e) {
      String errmsg = "["+describeParseError(e)+"] Invaild XML document.";
      LOG.error(Helper.msg(13001008, errmsg), e);
      throw new LicenseException(13001008, errmsg, e);
    } catch (SAXException  e) {
      String errmsg = "Invaild XML document. ";
      LOG.error(Helper.msg(13001008, errmsg), e);
      throw new LicenseException(13001008, errmsg, e);
    } catch (OZXmlException e) {
      String errmsg = "XML DOM parser error.";
      LOG.error(Helper.msg(e.getErrorCode(), errmsg));
      throw new LicenseException(errmsg, e);
    }
  }

  /**
   * Same parsing and error mapping as the single-alias form, but selection uses the alias-array
   * overload of parseDocument.
   */
  public LicenseInfo[] loadLicenses(String licenseFile, String[] moduleNames, String[] aliasName) throws LicenseException {
	    Document document = null;
	    try {
	      document = ParserFactory.getDOM10Parser().parse(new FileInputStream(licenseFile));
	      return parseDocument(document, moduleNames, aliasName);
	    } catch (FileNotFoundException e) {
	      String errmsg = "[Licese File Name "+licenseFile+"] Can't find license file.";
	      LOG.error(Helper.msg(13001006, errmsg), e);
	      throw new LicenseException(13001006, errmsg, e);
	    } catch (IOException  e) {
	      String errmsg = "Occured I/O error during read XML.";
	      LOG.error(Helper.msg(13001007, errmsg), e);
	      throw new LicenseException(13001007, errmsg, e);
	    } catch (SAXParseException e) {
	      String errmsg = "["+describeParseError(e)+"] Invaild XML document.";
	      LOG.error(Helper.msg(13001008, errmsg), e);
	      throw new LicenseException(13001008, errmsg, e);
	    } catch (SAXException  e) {
	      String errmsg = "Invaild XML document. ";
	      LOG.error(Helper.msg(13001008, errmsg), e);
	      throw new LicenseException(13001008, errmsg, e);
	    } catch (OZXmlException e) {
	      String errmsg = "XML DOM parser error.";
	      LOG.error(Helper.msg(e.getErrorCode(), errmsg));
	      throw new LicenseException(errmsg, e);
	    }
	  }

  /**
   * aliasName may be null; moduleNames must be non-null whenever the alias is null or absent from
   * the file, because its length is read.
   */
  private LicenseInfo[] parseDocument(Document document, String[] moduleNames, String aliasName) throws LicenseException {
    Element documentElement = document.getDocumentElement();
    String RootName = documentElement.getNodeName();
    if (RootName == null || !RootName.equals("OZ-LICENSE")) {
      String errmsg = "Root tag isn't OZ-LICENSE. Maybe, this file isn't OZ License file.";
      LOG.error(Helper.msg(13001009, errmsg));
      throw new LicenseException(13001009, errmsg);
    }

    Hashtable licenseTable = new Hashtable();
    NodeList childNodes = documentElement.getChildNodes();
    int length          = childNodes.getLength();
    Node node           = null;
    for (int i = 0; i < length; i++) {
      node = childNodes.item(i);
      // Text and comment nodes have names such as #text, so whitespace between elements is skipped
      // here.
      if (node.getNodeName().startsWith("OZ")) {
        String key = node.getNodeName();
        // The duplicate test uses the raw node name, before the DEAMON spelling is normalised.
        if (licenseTable.containsKey(key)) {
          LOG.error("There is too many node : "+key);
          throw new LicenseException("There is too many node : "+key);
        }

        // normalize the misspelled "DEAMON" node name
        int position = key.indexOf("DEAMON");
        // Only the first occurrence is replaced; e.g. OZ-DEAMON-X has it at index 3, giving OZ- +
        // DAEMON + -X = OZ-DAEMON-X.
        if (position >= 0) {
          key =   key.substring(0, position) + "DAEMON"
                  + key.substring(position + 6);
        }

        LicenseInfo info = new LicenseInfo(key);
        // Every attribute becomes an item, mapped from name to value, in NamedNodeMap order.
        NamedNodeMap attrbuteNodeMap = node.getAttributes();
        Node TempNode = null;
        for (int j = 0; j < attrbuteNodeMap.getLength(); j++) {
          TempNode = attrbuteNodeMap.item(j);
          info.addItem(TempNode.getNodeName(), TempNode.getNodeValue());
        }
        licenseTable.put(key, info);

      } else if ("CERTIFICATE-CHAIN".equals(node.getNodeName())) {
        NodeList certNodes = node.getChildNodes();
        for(int k=0; k<certNodes.getLength(); k++) {
          if(certNodes.item(k) instanceof Element) {
            Element certNode = (Element)certNodes.item(k);
            // getAttribute returns an empty string for an absent NAME or VALUE, so incomplete
            // certificate elements still reach setCertificate.
            LicenseVerifier.setCertificate(certNode.getAttribute("NAME"), certNode.getAttribute("VALUE"));
          }
        }
      }
    }

    LicenseInfo[] result = null;
    // A matching alias returns just that one entry and ignores moduleNames.
    if (null != aliasName && licenseTable.containsKey(aliasName)) {
      result = new LicenseInfo[1];
      result[0]=(LicenseInfo)licenseTable.get(aliasName);
    } else {
      result = new LicenseInfo[licenseTable.size()];
      int emptyCount = 0;
      // The first pass counts the module names present in the table; a name listed twice counts
      // twice.
      for (int i = 0; i < moduleNames.length; i++) {
        if (licenseTable.containsKey(moduleNames[i])) {
          emptyCount++;
        }
      }

      result = new LicenseInfo[emptyCount];
      // The second pass fills from the end with --emptyCount, so the result runs in reverse module
      // order; e.g. modules {A, B, C} with A and C present give a count of 2, A lands at index 1
      // and C at 0, giving [C, A].
      for (int i = 0; i < moduleNames.length; i++) {
        LicenseInfo item = (LicenseInfo)licenseTable.get(moduleNames[i]);
        if (item != null) {
          result[--emptyCount] =  item;
        }
      }
    }

    // An empty selection throws with the default code -1905 before anything reaches LicenseHolder.
    if (result.length == 0) {
      throw new LicenseException("Can't find any node");
    }
    LicenseHolder.setLicenseModules(result);
    return result;
  }

  /**
   * alias, when non-null, must hold at least two names, because alias[0] and alias[1] are read
   * directly.
   */
  private LicenseInfo[] parseDocument(Document document, String[] moduleNames, String[] alias) throws LicenseException {
	    Element documentElement = document.getDocumentElement();
	    String RootName = documentElement.getNodeName();
	    if (RootName == null || !RootName.equals("OZ-LICENSE")) {
	      String errmsg = "Root tag isn't OZ-LICENSE. Maybe, this file isn't OZ License file.";
	      LOG.error(Helper.msg(13001009, errmsg));
	      throw new LicenseException(13001009, errmsg);
	    }

	    Hashtable licenseTable = new Hashtable();
	    NodeList childNodes = documentElement.getChildNodes();
	    int length          = childNodes.getLength();
	    Node node           = null;
	    for (int i = 0; i < length; i++) {
	      node = childNodes.item(i);
	      if (node.getNodeName().startsWith("OZ")) {
	        String key = node.getNodeName();
	        if (licenseTable.containsKey(key)) {
	          LOG.error("There is too many node : "+key);
	          throw new LicenseException("There is too many node : "+key);
	        }

	        // normalize the misspelled "DEAMON" node name
	        int position = key.indexOf("DEAMON");
	        if (position >= 0) {
	          key =   key.substring(0, position) + "DAEMON"
	                  + key.substring(position + 6);
	        }

	        LicenseInfo info = new LicenseInfo(key);
	        NamedNodeMap attrbuteNodeMap = node.getAttributes();
	        Node TempNode = null;
	        for (int j = 0; j < attrbuteNodeMap.getLength(); j++) {
	          TempNode = attrbuteNodeMap.item(j);
	          info.addItem(TempNode.getNodeName(), TempNode.getNodeValue());
	        }
	        licenseTable.put(key, info);

	      } else if ("CERTIFICATE-CHAIN".equals(node.getNodeName())) {
	        NodeList certNodes = node.getChildNodes();
	        for(int k=0; k<certNodes.getLength(); k++) {
	          if(certNodes.item(k) instanceof Element) {
	            Element certNode = (Element)certNodes.item(k);
	            LicenseVerifier.setCertificate(certNode.getAttribute("NAME"), certNode.getAttribute("VALUE"));
	          }
	        }
	      }
	    }

	    LicenseInfo[] result = null;
	    // If either of the first two aliases is in the file, every alias found is returned, in
	    // reverse alias order; otherwise selection falls back to moduleNames.
	    if (null != alias && (licenseTable.containsKey(alias[0]) || licenseTable.containsKey(alias[1]))) {
	      result = new LicenseInfo[licenseTable.size()];
	      int emptyCount = 0;
	      for (int i = 0; i < alias.length; i++) {
	        if (licenseTable.containsKey(alias[i])) {
	          emptyCount++;
	        }
	      }

	      result = new LicenseInfo[emptyCount];
	      for (int i = 0; i < alias.length; i++) {
	        LicenseInfo item = (LicenseInfo)licenseTable.get(alias[i]);
	        if (item != null) {
	          result[--emptyCount] =  item;
	        }
	      }
	    } else {
	      result = new LicenseInfo[licenseTable.size()];
	      int emptyCount = 0;
	      for (int i = 0; i < moduleNames.length; i++) {
	        if (licenseTable.containsKey(moduleNames[i])) {
	          emptyCount++;
	        }
	      }

	      result = new LicenseInfo[emptyCount];
	      for (int i = 0; i < moduleNames.length; i++) {
	        LicenseInfo item = (LicenseInfo)licenseTable.get(moduleNames[i]);
	        if (item != null) {
	          result[--emptyCount] =  item;
	        }
	      }
	    }

	    if (result.length == 0) {
	      throw new LicenseException("Can't find any node");
	    }
	    LicenseHolder.setLicenseModules(result);
	    return result;
	  }

  /**
   * Prefixes the parser message with its position, e.g. "(Line :3 Col :14) " followed by the
   * message.
   */
  private String describeParseError(SAXParseException parseException) {
    return "(Line :"+parseException.getLineNumber()+" Col :"+parseException.getColumnNumber()+") "+ parseException.getMessage();
  }

  /**
   * Logger named from the server framework log version plus ".license.XML-License-Loader".
   */
  private static final OZLog LOG = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.LOG_VERSION+".license.XML-License-Loader");
}
