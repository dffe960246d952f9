package oz.dm.meta;

import com.ralreto.log4oz.OZLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import oz.dm.OZBindException;
import oz.dm.Parameter;
import oz.framework.log.OZLogManager;
import oz.framework.policy.ExceptionFactory;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 *
 * Loader for Report xml ralated xml tag
 *
 */
public class UserParameterLoaderImplSAX20 extends DefaultHandler implements UserParameterLoader {

  protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()
          + ".dm.uparamloader2");
  /**
   * Never cleared, so results accumulate across repeated load calls on one instance.
   */
  private Vector parameters = new Vector();

  private boolean inParameterSet;

  /**
   * Loader prototype
   *
   * @param is input stream for loading report
   * @exception OZBindException
   */
  public Parameter[] load(InputStream is) throws OZBindException {

    XMLReader xmlReader = null;
    Parameter[] result;

    SAXParserFactory spf = SAXParserFactory.newInstance();
    spf.setNamespaceAware(false);
    spf.setValidating(false);

    SAXParser saxParser = null;

    try {
      // external entities are never resolved
      spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      saxParser = spf.newSAXParser();
      xmlReader = saxParser.getXMLReader();

    } catch (SAXException e) {

      String msg = "Fail to make XML SAX Parser.";
      cat.error(msg, e);
      throw ExceptionFactory.createBindException(10120005,
              "DMLoader", msg, e);
    } catch (ParserConfigurationException pce) {
      String msg = "Fail to make XML SAX Parser.";
      cat.error(msg, pce);
      throw ExceptionFactory.createBindException(10120005,
              "DMLoader", msg, pce);

    }

    // loaded result handler
    xmlReader.setContentHandler(this);
    // Recoverable errors are turned into SAXException, so they end the parse like fatal ones.
    xmlReader.setErrorHandler(new SAX20ErrorHandler());
    try {

      xmlReader.parse(new InputSource(is));

      // copy the parsed results from the vector to the array
      result = new Parameter[parameters.size()];
      parameters.copyInto(result);
      return result;

    } catch (SAXException e) {
      String msg = "Invalid XML or OZ report file.";
      cat.error(msg, e);
      throw ExceptionFactory.createBindException(10120003,
              "ParameterLoader", msg, e);
    } catch (IOException e) {
      String msg = "Fail to read a report file";
      cat.error(msg, e);
      throw ExceptionFactory.createBindException(10120002,
              "ParameterLoader", msg, e);
    }

  }

  /**
   * Loader prototype
   *
   * @param file report file
   * @exception OZBindException
   */
  public Parameter[] load(File file) throws OZBindException {
    try {
      return load(new BufferedInputStream(new FileInputStream(file)));
    } catch (FileNotFoundException fe) {
      throw ExceptionFactory.createBindException(10120001,
              "Report Loader", "file not found.", fe);
    }
  }

  /**
   * Loader prototype
   *
   * @param repoFullPathName path of the report file
   * @exception OZBindException
   */
  public Parameter[] load(String repoFullPathName) throws OZBindException {
    File file = new File(repoFullPathName);
    return load(file);
  }

  /**
   * This method is called when any opening XML TAG is found
   */
  @Override
  public void startElement(String namespaceURI,
          String localName,
          String qName,
          Attributes attributes) throws SAXException {

    if ("OZPARAMETERSET".equals(qName)) {

      inParameterSet = true;

      return;
    }

    // Only PARAMFIELD inside OZPARAMETERSET is collected; VALUE may stay null here, unlike the SAX
    // 1.0 loader.
    if (inParameterSet) {
      if ("PARAMFIELD".equals(qName)) {
        // read attributes
        String name = attributes.getValue("NAME");
        String value = attributes.getValue("VALUE");
        // if name is null, use fieldname as name
        if (name == null) {
          name = attributes.getValue("FIELDNAME");
        }

        Parameter desc = new Parameter(name, value);
        parameters.addElement(desc);
      }
    }

  }

  /**
   * This method is called when any closing XML TAG is found
   */
  @Override
  public void endElement(String namespaceURI,
          String localName,
          String qName) throws SAXException {

    // reset nested flag to false
    if ("OZPARAMETERSET".equals(qName)) {
      inParameterSet = false;
    }

  }

  /** Error handler to report errors and warnings */
  static class SAX20ErrorHandler implements ErrorHandler {

    /**
     * Returns a string describing parse exception details
     */
    private String formatParseError(SAXParseException spe) {
      // systemId is computed but the returned text contains only line and message.
      String systemId = spe.getSystemId();
      if (systemId == null) {
        systemId = "null";
      }
      return " Line=" + spe.getLineNumber() + ": " + spe.getMessage();
    }

    /** Warning. */
    public void warning(SAXParseException ex) throws SAXException {
      UserParameterLoaderImplSAX20.cat.warn(formatParseError(ex));
    }

    /** Error. */
    public void error(SAXParseException ex) throws SAXException {
      String msg = "Invalid OZ Report : " + formatParseError(ex);
      UserParameterLoaderImplSAX20.cat.error(msg, ex);
      throw new SAXException(msg);
    }

    /** Fatal error. */
    public void fatalError(SAXParseException ex) throws SAXException {
      String msg = "Invalid XML : " + formatParseError(ex);
      // Fatal errors are not logged here; load logs the resulting SAXException.
      throw new SAXException(msg);
    }
  }
}
