package oz.dm.meta.xmldtd;

import java.util.Vector;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/** Keeps the parse errors of a schema instead of stopping at the first one. */
public class ErrorStorer implements ErrorHandler {

  /**
   * Warnings, errors and fatal errors go into one list in arrival order; none is rethrown.
   */
  private Vector errors = new Vector();

  public void resetErrors() {
    errors = new Vector();
  }

  public void warning(SAXParseException ex) {
    errors.addElement(ex);
  }

  public void error(SAXParseException ex) {
    errors.addElement(ex);
  }

  public void fatalError(SAXParseException ex) {
    errors.addElement(ex);
  }
}
