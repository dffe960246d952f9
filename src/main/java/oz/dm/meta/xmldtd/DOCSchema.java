/*
 * Exposes an XML Schema as a tree of NodeEntry records. A path is set through the constructor or
 * SetExtraInfo, and DoParse builds the SchemaParserWrapper. GetChildrenNodeEntries then walks the
 * parser's shared position down the requested path, starting again from position 0 on each call.
 * It lists the last element's attributes (nodeType 0) and then its child elements (nodeType 1).
 * Type names are stripped of their namespace prefix, and base64Binary types are flagged as
 * dataType -3. Whether an element is movable depends on whether the schema makes it a simple leaf
 * or ties it to simple, mixed or complex types.
 */
package oz.dm.meta.xmldtd;

import java.util.Vector;

import oz.dm.util.OZLinkedList;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DOCSchema extends DOC {
  private SchemaParserWrapper parser = null;
  private String schemaPath = null;
  private String rootTagName = null;

  public DOCSchema() {
  }
  
  public DOCSchema(String schemaPath){
    this.schemaPath = schemaPath;
  }
  
  /**
   * The match ignores case; entries without a type name keep their existing dataType.
   */
  private void markBase64Binary(NodeEntry tmpNode) {
    if (tmpNode.dataTypeName == null) return;
    else if (tmpNode.dataTypeName.equalsIgnoreCase("base64Binary")) {
      tmpNode.dataType = -3;
    }
  }

  private NodeEntry createAttributeEntry(Node n, NameProcess np)
  {
    String elemName = n.getNodeName();
    // Nodes named "name" or the parser's TYPE_NAME give null, and the caller drops nulls.
    if ((elemName.equals("name")) || 
        (elemName.equals(parser.TYPE_NAME))) return null;
    
    NodeEntry tmpNode = new NodeEntry();

    NamedNodeMap map = n.getAttributes();
    Node elemNameNode = null;
    // The name comes from the "name" attribute, falling back to "ref" for element references; with
    // neither, no entry is made.
    if ((elemNameNode = map.getNamedItem("name")) == null) {
      // ref라면....
      if ((elemNameNode = map.getNamedItem("ref")) == null) {
        return null;
      }
    }
    // 같은 이름의 속성을 가진 element가 있을 경우는 고려하지 않기로 한다.
    tmpNode.name = elemNameNode.getNodeValue();
    
    // 속성 data type 찾기
    Node dataTypeNode = map.getNamedItem(parser.TYPE_NAME);
    if (dataTypeNode != null) {
      tmpNode.dataTypeName = parser.TrimNS(dataTypeNode.getNodeValue());
      markBase64Binary(tmpNode);
    }
    
    tmpNode.uniqueName = new String(np.CloneABSPath() + "/@" + tmpNode.name);
    tmpNode.nodeType = 0;
    tmpNode.isMovable = true;
    tmpNode.depth = np.GetDepth();
    return tmpNode;
  }
  
  private NodeEntry createElementEntry(Node n, NameProcess np)
  {
    NodeEntry tmpNode = new NodeEntry();

    NamedNodeMap map = n.getAttributes();
    Node elemNameNode = null;
    if ((elemNameNode = map.getNamedItem("name")) == null) {
      // ref라면....
      if ((elemNameNode = map.getNamedItem("ref")) == null) {
        return null;
      }
    }
    // 같은 이름의 속성을 가진 element가 있을 경우는 고려하지 않기로 한다.
    tmpNode.name = elemNameNode.getNodeValue();

    // 속성 data type 찾기
    Node dataTypeNode = map.getNamedItem(parser.TYPE_NAME);
    if (dataTypeNode != null) {
      tmpNode.dataTypeName = parser.TrimNS(dataTypeNode.getNodeValue());
      markBase64Binary(tmpNode);
    }
    String parentPath = np.CloneABSPath();
    // This avoids a double slash: parent "/" with child "note" gives "/note", while parent "/a"
    // gives "/a/note".
    if (parentPath.equals("/")) {
      tmpNode.uniqueName = new String(parentPath + tmpNode.name);
    }else {
      tmpNode.uniqueName = new String(parentPath + "/" + tmpNode.name);
    }
    tmpNode.nodeType = 1;

    if (DEBUG) {
      System.out.println("type data: "+parser.GetAttrValue(n, parser.TYPE_NAME));
    }
    
    // For a simple leaf, the type from GetLastNodeType replaces the declared type name only when
    // it appears in the parser's simple type table.
    if (isSimpleLeafElement(tmpNode.name)) {
      tmpNode.isMovable = true;
      String typeArg = parser.GetLastNodeType();
      if (parser.IsInSimpleTypeTable(typeArg)) {
        tmpNode.dataTypeName = typeArg;
        markBase64Binary(tmpNode);
      }
    }else {
      // A non-leaf element is movable if its declared type is simple or complex, or if the parser
      // reports it as mixed or as including a complex or simple type.
      tmpNode.isMovable = ((parser.IsSimpleType(parser.GetAttrValue(n, parser.TYPE_NAME))) ||
                           (parser.IsMixedType(tmpNode.name)) ||
                           (parser.includesComplexType(tmpNode.name)) ||
                           (parser.includesSimpleType(tmpNode.name)) ||
                           (parser.isComplexType(parser.GetAttrValue(n, parser.TYPE_NAME))))
          ? true : false;
    }
    tmpNode.depth = (short)(np.GetDepth() + 1);
    return tmpNode;
  }

  private boolean isSimpleLeafElement(String elName){
    Element el = (Element)(parser.FindElement(elName));
    if (el == null) return false;
    Vector children = new Vector();
    parser.GetChildren(el, children);
    // Any child element rules out a simple leaf, whatever the type.
    if (children.size() > 0) {
      return false;
    }else {
      // simple type
      String typeArg = parser.GetAttrValue(el, parser.TYPE_NAME);
      // 복합형
      NodeList nl = el.getChildNodes();
      boolean rslt = false;
      // Each named child node overwrites rslt, so only the last one counts: annotation then
      // simpleContent gives true, and simpleContent then annotation gives false.
      for (int i=0;i<nl.getLength();i++) {
        String nodeName = null;
        Node cNode = nl.item(i);
        if (null != (nodeName = cNode.getLocalName())) {
          rslt = (XMLUtil.compare(nodeName.toUpperCase(), "simpleContent".toUpperCase()));
        }else continue;
      }
      // An element without children is a simple leaf when it has a type attribute or its last
      // named child is simpleContent.
      return ((null == typeArg) && !rslt) ? false : true;
    }
  }

  public OZLinkedList GetChildrenNodeEntries(String uniquePath) {
    OZLinkedList tmpList = new OZLinkedList();
    NameProcess np = new NameProcess(uniquePath);
    String eName = np.GetLastElement();
    int i;
    // The parser keeps its position between calls, so it is reset here to make each query walk
    // from the top.
    parser.SetPostion(0);
    
    // 1. 해당 element를 찾기 위해, 부모까지 순회하자...
    short depth = np.GetDepth();
    // The walk moves the parser to each path element in turn, passing the previous element's node
    // as context when GetElementAt gives a name for it; it stops at the first null name.
    for (int j=0;j<depth;j++) {
      String pName = np.GetElementAt(j);
      String ppName = np.GetElementAt(j-1);
      if (pName == null) break;
      Node n = null;
      if (null != ppName) n = parser.FindElement (ppName);
      parser.SetNextPostion (pName, n);
    }
    Node n = parser.FindElement(eName);
    // An unknown element gives an empty list here, not null.
    if (n == null) return tmpList;

    // 2. attribute 리스트를 읽어들인다.
    Vector v = new Vector();
    parser.GetAttributes(n, v);
    for (i=0; i<v.size();i++) {
      Element el = (Element)v.elementAt(i);
      if (el == null) continue;
      NodeEntry e = createAttributeEntry(el, np);
      if (e != null) tmpList.addLast(e);
    }
    // 3. 자식요소 리스트를 읽어들인다.
    Vector v1 = new Vector();
    parser.GetChildren(n, v1);
    for (i=0; i<v1.size(); i++) {
      Element el = (Element)v1.elementAt(i);
      if (el == null) continue;
      NodeEntry e = createElementEntry(el, np);
      if (e != null) tmpList.addLast(e);
    }
    return tmpList;
  }
  
  public void DoParse() throws Exception {
    // Must run before GetChildrenNodeEntries, which calls methods on parser.
    parser = new SchemaParserWrapper(schemaPath);
    if (DEBUG) {
      parser.SetDebug(true);
      System.out.println("encoding: "+parser.getJavaEncoding());
    }
  }
  
  /**
   * The key becomes the root tag name that GetRootNode turns into "/" + key.
   */
  public void SetExtraInfo(String fullname, String key) {
    schemaPath = fullname;
    rootTagName = key;
  }
  
  public NodeEntry GetRootNode(){
    NodeEntry tmpNode = new NodeEntry();
    tmpNode.name = new String(rootTagName);
    tmpNode.uniqueName = new String("/" + rootTagName);
    tmpNode.nodeType = 1;
    tmpNode.depth = 1;
    return tmpNode;
  }
}
