package oz.dm.meta;

import com.ralreto.log4oz.OZLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Vector;

import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import oz.Helper;
import oz.dm.OZBindException;
import oz.dm.Parameter;
import oz.framework.log.OZLogManager;
import oz.framework.policy.ExceptionFactory;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.xml.ParserFactory;
import oz.xml.OZXmlException;

/**
 *
 * Loader for Report xml ralated xml tag
 *
 */
public class UserParameterLoaderImplSAX10 extends HandlerBase implements UserParameterLoader {
  protected static final OZLog cat = OZLogManager.getLogger(
          OZSERVERFRAMEWORKVER.getLogVer() + ".dm.ReportLoader");

  /**
   * Instance state is never cleared, so reusing one loader appends new results to earlier ones.
   */
  private Vector parameters = new Vector();

  private boolean inParameterSet;
  private boolean inFxItem;
  private String fxItemName;
  private String frameworkURL;
  private String paramcharSet;

  /**
   * Loader prototype
   * @param file report file
   * @exception OZBindException
   */
  public Parameter[] load(java.io.File file) throws OZBindException {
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
   * @param is input stream for loading report
   * @exception OZBindException
   */
  public Parameter[] load(InputStream is) throws OZBindException {
    String msg;
    try {
      // Base class implements DocumentHandler
      ParserFactory.getSAX10Parser().parse(is, this);

      // copy the parsed results from the vector to the array
      Parameter[] arrdescs = new Parameter[parameters.size()];
      parameters.copyInto(arrdescs);

      return arrdescs;

    } catch (java.io.IOException ioe) {
      msg = "Occured I/O error during read a report.";
      cat.error(Helper.msg(10120002, msg),
                ioe);
      throw ExceptionFactory.createBindException(10120002,
                 "Report Loader", msg, ioe);
    } catch (SAXParseException spe) {
      msg = "Invaild XML or OZ Report.";

      String xmlErrMsg = formatParseError(spe);
      String errMsg = '[' + xmlErrMsg + "] " + msg;
      cat.error(Helper.msg(10120003, errMsg), spe);
      throw ExceptionFactory.createBindException(
              10120003,
              "Report Loader", errMsg, spe);
    } catch (SAXException spe) {
      msg = "Invaild XML or OZ Report. ";
      cat.error(Helper.msg(10120003, msg), spe);
      throw ExceptionFactory.createBindException(10120003,
              "Report Loader", msg, spe);
    } catch (OZXmlException xe) {
      msg = "XML SAX parser error.";
      // The OZXmlException code is used only in the log, and the bind exception always uses
      // 10120004.
      cat.error(Helper.msg(xe.getErrorCode(), msg));
      throw ExceptionFactory.createBindException(10120004,
              "Report Loader", msg, xe);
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
  public void startElement(String elementName,
          AttributeList attributes) throws SAXException {

    if ("OZPARAMETERSET".equals(elementName)) {
      inParameterSet = true;
      return;
    }
    if ("OZFORMPARAMS".equals(elementName)) {
      inParameterSet = true;
      return;
    }
    if ("OZFXITEM".equals(elementName)) {
      inFxItem = true;
      fxItemName = attributes.getValue("NAME");
      frameworkURL = attributes.getValue("URL");
      paramcharSet = attributes.getValue("PARAMCHARSET");

      return;
    }

    // CALCULATEFIELD counts only inside a parameter set; the other three tags count anywhere in
    // the document.
    if (("PARAMFIELD".equals(elementName))
            || ("OZFORMPARAM".equals(elementName))
            || inParameterSet && "CALCULATEFIELD".equals(elementName)
            || ("OZFORMCALCULATEDPARAM".equals(elementName))) {

      // read attributes with type casting
      String name = attributes.getValue("NAME");
      int type = java.sql.Types.VARCHAR; //12; VARCHAR type default
      try {
        // A missing or non-numeric TYPE leaves the VARCHAR default.
        type = Integer.parseInt(attributes.getValue("TYPE"));
      } catch (Exception e1) {
        //do nothing;
      }

      String desc = attributes.getValue("DESCRIPTION");
      String value = attributes.getValue("VALUE");
      String editfieldtype = attributes.getValue("EDITFIELDTYPE");

      // Outside an OZFXITEM, a PARAMFIELD without EDITFIELDTYPE is skipped; OZFORMPARAM and the
      // calculated tags are always kept.
      if (!inFxItem && elementName.equals("PARAMFIELD") && editfieldtype == null) {
        return;
      }

      // A missing VALUE becomes an empty string, so Parameter always gets a non-null value here.
      if (null == value) {
        value = "";
      }      // if name is null, use fieldname as name
      if (name == null) {
        name = attributes.getValue("FIELDNAME");
      }

      Parameter desc2 = new Parameter(name, value, type, desc);
      desc2.isFxParameter = inFxItem;
      // Item name, URL and charset persist after OZFXITEM closes, so later parameters still carry
      // the last item's values.
      desc2.fxItemName = fxItemName;
      desc2.frameworkURL = frameworkURL;
      desc2.paramcharSet = paramcharSet;

      parameters.addElement(desc2);

    }
  }

  /**
   * This method is called when any closing XML TAG is found
   */
  @Override
  public void endElement(String elementName) throws SAXException {

    // reset nested flag to false
    if ("OZPARAMETERSET".equals(elementName) || "OZFORMPARAMS".equals(elementName)) {
      inParameterSet = false;
    }
    if ("OZFXITEM".equals(elementName)) {
      inFxItem = false;
    }

  }

  /**
   * This method is called when any characters are detected within XML TAG
   * Currently ignored
   */
  @Override
  public void characters(char[] cdata, int offset, int length) throws SAXException {
  }

  /**
   * This method is called when non-fatal XML error are found
   */
  @Override
  public void error(SAXParseException spe) throws SAXParseException {
    cat.error(formatParseError(spe));
    // Rethrown so recoverable errors also abort the parse and reach load as a SAXParseException.
    throw spe;
  }

  /**
   * This method is called when some XML warning is detected <p>
   * Currently just logs the problem instead of throwing exceptions
   */
  @Override
  public void warning(SAXParseException spe) throws SAXParseException {
    // Warnings are only logged; parsing continues.
    cat.warn(formatParseError(spe));
  }

  /**
   * This method is called when some fatal error occurs while parsing XML
   */
  @Override
  public void fatalError(SAXParseException spe) throws SAXException {

    String errStr = formatParseError(spe);
    cat.error(errStr);
    throw spe;
  }

  /**
   * Formats xml parsing error
   */
  private String formatParseError(SAXParseException spe) {

    return "( Line :" + spe.getLineNumber()
            + " Col :" + spe.getColumnNumber() + ") "
            + spe.getMessage();

  }
}
