/*
 * Exposes a DTD as a tree of NodeEntry records that can be browsed by slash-separated unique path.
 * SetExtraInfo records the DTD path and root element name, and DoParse builds a DTDParserWrapper
 * from them; DoParse must run before GetChildrenNodeEntries, which reads the dtd field. Children
 * of a path come from the last element named in it: first its attributes as nodeType 0 entries at
 * the path's depth, then its child elements as nodeType 1 entries one level deeper.
 */
package oz.dm.meta.xmldtd;

import com.wutka.dtd.DTDAttribute;
import com.wutka.dtd.DTDElement;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.util.Vector;

import oz.dm.util.OZLinkedList;

//파싱과 DocInfo가 필요함
public class DOCDTD extends DOC {

  private String sourcePath;
  private String xmlDocument;
  private String rootTagName;

  /**
   * Null until DoParse runs; isLeafElement and GetChildrenNodeEntries dereference it.
   */
  public DTDParserWrapper dtd = null;
  
  /**
   * Static, so it holds the root tag last set on any instance; each instance uses its own
   * rootTagName.
   */
  public static String rootTag = null;
  public OZLinkedList nodeEntryList;
  
  /**
   * Must be called before DoParse, which reads sourcePath and this instance's root tag.
   */
  public void SetExtraInfo(String fullname, String innermost) {
    sourcePath = fullname;
    rootTag = innermost;
    rootTagName = innermost;
  }
  
  public void SetXMLDoc(String xml) {
    xmlDocument = xml;
  }

  private NodeEntry createAttributeEntry(DTDAttribute attr, NameProcess np)
  {
    NodeEntry tmpNode = new NodeEntry();
    // 같은 이름의 속성을 가진 element가 있을 경우는 고려하지 않기로 한다.
    tmpNode.name = attr.getName();
    // Attributes keep the parent's depth because they sit on the element rather than below it; if
    // CloneABSPath yields "/note", attribute "id" becomes "/note/@id".
    tmpNode.uniqueName = new String(np.CloneABSPath() + "/@" + tmpNode.name);
    tmpNode.nodeType = 0;
    tmpNode.isMovable = true;
    tmpNode.depth = np.GetDepth();
    return tmpNode;
  }
  private NodeEntry createElementEntry(DTDElement el, NameProcess np)
  {
    NodeEntry tmpNode = new NodeEntry();
    // 같은 이름의 속성을 가진 element가 있을 경우는 고려하지 않기로 한다.
    tmpNode.name = el.getName();
    tmpNode.uniqueName = new String(np.CloneABSPath() + "/" + tmpNode.name);
    tmpNode.nodeType = 1;
    if (isLeafElement(tmpNode.name)){
      tmpNode.isMovable = true;
    }else{
      tmpNode.isMovable = false;
    }
    // Elements sit one level below the queried path, unlike attribute entries.
    tmpNode.depth = (short)(np.GetDepth() + 1);
    return tmpNode;
  }

  private boolean isLeafElement(String elName){
    DTDElement el = dtd.FindElement(elName);
    if (el == null) return false;

    // A null children vector marks a leaf, so only leaf elements become movable; an element
    // missing from the DTD counts as non-leaf.
    return ((dtd.GetChildren(el) != null)? false : true);
  }
  
  public NodeEntry GetRootNode(){
    NodeEntry tmpNode = new NodeEntry();
    // rootTagName must already be set by SetExtraInfo, since new String(null) throws
    // NullPointerException.
    tmpNode.name = new String(rootTagName);
    tmpNode.uniqueName = new String("/" + rootTagName);
    tmpNode.nodeType = 1;
    tmpNode.depth = 1;
    return tmpNode;
  }

  public OZLinkedList GetChildrenNodeEntries(String uniquePath) {
    OZLinkedList tmpList = new OZLinkedList();
    NameProcess np = new NameProcess(uniquePath);
    String eName = np.GetLastElement();
    DTDElement el = dtd.FindElement(eName);
    // An undeclared last path element yields null rather than an empty list, so callers must check
    // for null.
    if (el == null) return null;
    Object attrObj[];
    
    // 1. attribute 리스트를 읽어들인다.
    attrObj = dtd.GetAttributes(el);
    if (attrObj != null) {
      for(int i=0;i<attrObj.length; i++) {
        tmpList.addLast(createAttributeEntry((DTDAttribute)(attrObj[i]), np));
      }
    }
    
    // 2. 자식요소 리스트를 읽어들인다. 
    Vector v1 = dtd.GetChildren(el);
    if (v1 != null) {
      for (int i=0; i<v1.size(); i++) {
        DTDElement element = (DTDElement) v1.elementAt(i);
        if (element == null) continue;
        tmpList.addLast(createElementEntry(element, np));
      }
    }
    return tmpList;
  }
  
  public void DoParse() throws Exception {
    // Replaces any earlier wrapper with one built from the current sourcePath and rootTagName.
    dtd = new DTDParserWrapper(sourcePath, rootTagName);
  }
  
  public static void main(String argv[]) {
    try {
      new DOCFactory();
      // Instance 1 must be a DOCDTD, or the cast before SetExtraInfo fails.
      DOC doc = DOCFactory.GetInstance(1);
      FileInputStream fis = new FileInputStream("D:\\Documents and Settings\\Sample User\\My Documents\\고객지원\\ExampleClient\\전적문화재_서지.dtd");
      long dataLength = fis.available();
      ByteArrayOutputStream vBaos = new ByteArrayOutputStream((int)dataLength);

      for (long l=0; l<dataLength ; l++) {
	vBaos.write(fis.read());
	// The buffer is printed after the second and fourth bytes; these bytes only feed the prints,
	// because DoParse reads the file again through sourcePath.
	if (l == 1) {
	  byte[] firstBytes = vBaos.toByteArray();
	  System.out.println("firstTwo Character : ["+new String(firstBytes)+"]");
	}
	if (l == 3) {
	  byte[] firstBytes = vBaos.toByteArray();
	  System.out.println("firstThree Character : ["+new String(firstBytes)+"]");
	}
      }
      ((DOCDTD)doc).SetExtraInfo("D:\\Documents and Settings\\Sample User\\My Documents\\고객지원\\ExampleClient\\전적문화재_서지.dtd", "note");
      doc.DoParse();
      doc.PrintOneLevelInfo(doc.GetChildrenNodeEntries("/note"));
    }catch(Exception e) {
      e.printStackTrace(System.out);
    }
  }
  
}
