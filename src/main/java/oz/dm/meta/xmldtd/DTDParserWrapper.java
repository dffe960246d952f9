package oz.dm.meta.xmldtd;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

import com.wutka.dtd.DTD;
import com.wutka.dtd.DTDContainer;
import com.wutka.dtd.DTDElement;
import com.wutka.dtd.DTDItem;
import com.wutka.dtd.DTDName;
import com.wutka.dtd.DTDParser;

/** A DTD read with the wutka DTD parser, looked up by element name. */
public class DTDParserWrapper {

  private final DTD dtd;

  /**
   * @param sourcePath file path or URL of the DTD
   * @param rootTag the document's root element (the DTD itself names all elements)
   */
  public DTDParserWrapper(String sourcePath, String rootTag) throws Exception {
    // The stream is closed in finally, even when parsing fails.
    InputStream in = XMLUtil.GetContent2(sourcePath);
    try {
      // The bytes are decoded as UTF-8.
      dtd = new DTDParser(new InputStreamReader(in, "UTF-8")).parse();
    } finally {
      in.close();
    }
  }

  /** The declaration of that element, or null. */
  public DTDElement FindElement(String name) {
    // A null name is answered directly rather than used as a table key.
    return name == null ? null : (DTDElement) dtd.elements.get(name);
  }

  /** The declared attributes of the element (DTDAttribute), or null when it has none. */
  public Object[] GetAttributes(DTDElement el) {
    // Null, not an empty array, when there are no attributes; callers must check.
    if (el.attributes == null || el.attributes.isEmpty())
      return null;
    Vector v = new Vector();
    for (Enumeration e = el.attributes.elements(); e.hasMoreElements();)
      v.addElement(e.nextElement());
    return v.toArray();
  }

  /** The declared child elements (DTDElement) in content order, or null when it has none. */
  public Vector GetChildren(DTDElement el) {
    Vector v = new Vector();
    // Walks nested sequences and choices; names that have no declaration are skipped.
    collect(el.content, v);
    return v.isEmpty() ? null : v;
  }

  private void collect(DTDItem item, Vector v) {
    if (item instanceof DTDName) {
      DTDElement child = FindElement(((DTDName) item).value);
      // An element named twice in the content model, e.g. (a, b, a), is listed once, at its first
      // place.
      if (child != null && !v.contains(child))
        v.addElement(child);
    } else if (item instanceof DTDContainer) {
      DTDItem[] items = ((DTDContainer) item).getItems();
      for (int i = 0; i < items.length; i++)
        collect(items[i], v);
    }
  }
}
