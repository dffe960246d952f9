/*
 * Parses a saved data set definition into a DOM document and turns it into a DataSetWindowGrp.
 * Read(), which uses the source given to the constructor, or Read(String) must run before
 * CalcDataField. CalcDataField then walks the root's top-level elements. Parse errors are printed
 * rather than thrown, so the document is not set by a failed parse. The group ends up with master
 * names only; linking detail lists is left to the group's ConstructRelation.
 */
package oz.dm.meta.xmldtd;

import java.io.ByteArrayInputStream;

import org.apache.xerces.dom.DocumentTypeImpl;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class FormRead {

	private Document             document;
	private DataSetWindowGrp     dswGroup;
	/**
	 * Set only by the one-argument constructor; Read() passes it to the parser as a system
	 * identifier.
	 */
	private String               source;
	
	public FormRead(String source) {
		document = null;
		dswGroup = null;

		this.source = new String(source);
		dswGroup = new DataSetWindowGrp();
  }
  
	public FormRead() {
		document = null;
		dswGroup = null;

		dswGroup = new DataSetWindowGrp();		
  }

  
	public DataSetWindowGrp GetDataSetWindowGrp() {
		return dswGroup;
	}
	
	/**
	 * Looks only at the root's direct children. Each OZDTDSET becomes a window appended to the
	 * group in document order, and OZDTDSTATEMENT sets the XML URIs and the DTD path.
	 * DESIGNTIMEDTDPATH is not read here.
	 */
	public void CalcDataField() {
		Node child = document.getDocumentElement().getFirstChild();
		while (child != null) {
			if (XMLUtil.IsValidElement(child)) {
				if (child.getNodeName().equals("OZDTDSET")) {
					DataSetWindow dsw = new DataSetWindow(dswGroup);
					dsw.Read(child);					  
					dswGroup.Add(dsw);
				}
				else if (child.getNodeName().equals("OZDTDSTATEMENT")) {
				  NamedNodeMap map = child.getAttributes();
				  
				  if(map != null){
					Attr attr = (Attr)map.getNamedItem("DESIGNTIMEXMLURL");
					dswGroup.setDesignTimeXMLURI(attr.getNodeValue());
					
					attr = (Attr)map.getNamedItem("XMLURL");
					dswGroup.setXMLURI(attr.getNodeValue());
					
					attr = (Attr)map.getNamedItem("DTDPATH");
					dswGroup.setDTDPath(attr.getNodeValue());  
				  }
				}
			}

			child = child.getNextSibling();
		}
	}

	public void Read() {
		try {
			DOMParser parser = new DOMParser();
			
			// External entities and external DTD loading are turned off, so only content inside
			// the document is used. Validation is off, and parsing goes on after a fatal error, so
			// a partly broken document can still yield a tree.
			parser.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", true);
			parser.setFeature("http://apache.org/xml/features/continue-after-fatal-error", true);
			parser.setFeature("http://apache.org/xml/features/dom/include-ignorable-whitespace", true);
			parser.setFeature("http://xml.org/sax/features/validation", false);
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					
			// DOMParser.parse(String) treats the string as a system identifier, so it is resolved
			// as a URI, not parsed as XML text.
			parser.parse(source);   
			document = parser.getDocument();
			
		}
		catch (Exception ex) {
			System.out.println(ex.toString());
		}
	}

	/**
	 * Converts the text to bytes using the encoding name XMLUtil.GetEncoding returns for it, then
	 * parses those bytes from a stream. The parser features are the same as in Read().
	 */
	public void Read(String xml) {
		try {
		  ByteArrayInputStream byteArrayInputStream =
				new ByteArrayInputStream(
				xml.getBytes(XMLUtil.GetEncoding(xml)));				
		  DOMParser parser = new DOMParser();
        
		  parser.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", true);
		  parser.setFeature("http://apache.org/xml/features/continue-after-fatal-error", true);
		  parser.setFeature("http://apache.org/xml/features/dom/include-ignorable-whitespace", true);
		  parser.setFeature("http://xml.org/sax/features/validation", false);
		  parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		  parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		  parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

		  parser.parse(new InputSource(byteArrayInputStream));
		  document = parser.getDocument();

		  DocumentTypeImpl docType = (DocumentTypeImpl)document.getDoctype();
		  if (docType != null) {
		  }
		}
		catch (Exception ex) {
			System.out.println(ex.toString());
		}
		
	}
	
  public void PrintInfo()
  {			
	  dswGroup.PrintInfo();
	}
	
	/**
	 * Loads a fixed file, parses it, builds the group and prints it to standard output.
	 */
	public static void main(String[] args) {
		FormRead fr = new FormRead();
		
		try {
			String filename = "C:\\Documents and Settings\\Administrator\\My Documents\\\ubc1b\uc740 \ud30c\uc77c\\X.xml";
			String xml = XMLUtil.GetContent(filename);
			
			XMLUtil.GetEncoding(xml);

			fr.Read(xml);
			fr.CalcDataField();
			fr.GetDataSetWindowGrp().PrintInfo();
			
		} catch(Exception ex) {
		  System.out.println(ex.toString());  
		}
	}

	
}
