package oz;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.AttributeList;

/**
 * A component that is read from the attributes of its XML element and saved back as an element.
 */
public interface OZPersistent {

    /**
     * Takes the SAX1 AttributeList, the deprecated attribute interface of org.xml.sax.
     */
    void setAttr(AttributeList attrs) throws OZException;

    Element xmlSave(Document xml, Element component) throws OZException;
}
