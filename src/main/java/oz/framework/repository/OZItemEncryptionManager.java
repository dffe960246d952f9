/*
 * Reads ozproductkey.xml and registers the company code of each valid product key in
 * OZCommonFileHeader.s_PasswordMap. loadProductKeys opens and parses the file and passes the DOM
 * to handleProductKeys. handleProductKeys clears the map, then checks each OZ-PRODUCT-KEY child of
 * an OZ-PRODUCT root. An entry counts as valid when its KEY attribute equals the hex SHA digest of
 * its other attribute values joined together. Parse and IO failures are logged, not thrown.
 */
package oz.framework.repository;

import com.ralreto.file.OZCommonFileHeader;
import com.ralreto.log4oz.OZLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import oz.framework.log.OZLogManager;
import oz.server.PathProperties;
import oz.server.ServerException;
import oz.system2.HexEncoder;
import oz.util.StreamUtil;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.xml.OZXmlException;
import oz.xml.ParserFactory;

public class OZItemEncryptionManager {
    private static final OZLog logger  =
    OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+"."+"OZItemEncryptionManager");
  public OZItemEncryptionManager() {
  }

  public static void loadProductKeys() throws ServerException {
    String licenseFileName = PathProperties.getInstance().getLicenseFileName();
    File licenseFile = new File(licenseFileName);
    // The key file is looked for in the directory of the configured license file.
    String fileName = licenseFile.getParent()+File.separatorChar+
        "ozproductkey.xml";
    FileInputStream fis = null;

    try {
      DocumentBuilder parser = ParserFactory.getDOM10Parser();
      fis = new FileInputStream(fileName);
      Document doc = parser.parse(fis);
      handleProductKeys(doc);
    } catch(OZXmlException e) {
      logger.error("Failed to parse item key file", e);
    } catch(FileNotFoundException e) {
      // When the key file is missing, handleProductKeys is never reached, so the password map
      // keeps whatever it held before.
      logger.info("Cannot find product key file");
    } catch(SAXException e) {
      logger.error("Parsing error occurred during parsing item key file", e);
    } catch(IOException e) {
      logger.error("IO error occurred during parsing item key file", e);
    } finally {
      StreamUtil.closeQuietly(fis);
    }
  }

  private static void handleProductKeys(Document document) {
      logger.debug("Start to handle product key information");

    // The map is cleared before the root check, so a file with the wrong root element leaves the
    // map empty.
    OZCommonFileHeader.s_PasswordMap.clear();

    Element root = document.getDocumentElement();

    if ("OZ-PRODUCT".equals(root.getNodeName()) == false) {
        logger.error("Invalid product key file format. Root element does not matches.");
        return;
    }

    StringBuffer buff = new StringBuffer(256);

    NodeList list = root.getChildNodes();
    int count = list.getLength();

    for (int index = 0; index < count; index++) {
      Node item = list.item(index);

      // Text and comment nodes between elements fail this name test and are skipped. The buffer is
      // reset so that each entry hashes only its own attributes.
      if (false != "OZ-PRODUCT-KEY".equals(item.getNodeName())) {
        buff.setLength(0);

        NamedNodeMap attributes = item.getAttributes();

        for (int nIndex = 0; nIndex < attributes.getLength(); nIndex++) {
          Node temp = attributes.item(nIndex);

          if ("KEY".equals(temp.getNodeName())) {
            continue;
          }

          // KEY 속성을 제외한 속성 값들로 해시 값을 만든다.
          buff.append(temp.getNodeValue());
        }

        String key = null;

        try {
          // If this throws, the exception is swallowed and key stays null, so the comparison below
          // fails and the entry is logged as a mismatch.
          MessageDigest digest = MessageDigest.getInstance("SHA");
          digest.reset();
          digest.update(buff.toString().getBytes());
          key = HexEncoder.toHex(digest.digest());
        } catch (Exception ignore) {
        }

        Node keyAttribute = attributes.getNamedItem("KEY");
        Node idAttribute = attributes.getNamedItem("COMPANY-CODE");
        Node cnAttribute = attributes.getNamedItem("COMPANY");

        String company = ( (null != cnAttribute) ? cnAttribute.getNodeValue() : "");

        // Entries that lack KEY or COMPANY-CODE are skipped without a log line; COMPANY is used
        // only in log text.
        if ( (null != keyAttribute) && (null != idAttribute)) {
          if (keyAttribute.getNodeValue().equals(key)) {
            // Only the company code is recorded, with an empty string as its value.
            OZCommonFileHeader.s_PasswordMap.put(idAttribute.getNodeValue(), "");
            logger.debug("Inserted product key information; "+company);
          } else {
            logger.error("Product key value does not matches; "+company);
          }
        }
      }
    }

    logger.debug("Success to handle product key information");
  }

}
