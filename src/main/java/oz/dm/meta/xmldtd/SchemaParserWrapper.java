/*
 * Parses an XML Schema with the Xerces DOM parser, then flattens every element that carries a name
 * attribute, including those in included or imported schemas, into two parallel lists of names and
 * nodes. Lookups search these lists by namespace-trimmed name, starting at a shared cursor and
 * wrapping around, and each match moves that cursor, so results depend on earlier calls and on
 * SetPostion and SetNextPostion. Queries such as FindElement, GetChildren, GetAttributes and the
 * type checks walk the DOM around a found node and follow type, base and ref attributes back
 * through the same lookup. getReferencedNode records the last reference it followed, which
 * GetLastNodeType hands out once, and startDocument records the encoding that getJavaEncoding
 * later maps to a Java name.
 */
package oz.dm.meta.xmldtd;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import oz.dm.util.OZLinkedList;
import org.apache.xerces.parsers.DOMParser;
import org.apache.xerces.util.EncodingMap;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import oz.util.StringUtil2;

/**
 * This is the XML Schema parser that wraps a general XML parser.
 *
 */
public class SchemaParserWrapper extends DOMParser
{
    /**
     * Installed as the error handler in the constructor; the continue-after-fatal-error feature
     * lets parsing go on after fatal errors are reported to it.
     */
    private ErrorStorer errorStorer = null;
    private Document document = null;
    /**
     * Sentinel "DEFAULT" stays until startDocument reports an encoding; getJavaEncoding maps it to
     * the JVM default encoding.
     */
    String encoding = "DEFAULT";
    /**
     * Keys are built-in XSD type names without prefix; the field starts null on each instance, so
     * every wrapper builds its own table.
     */
    Hashtable simpleTypeTable = null; // definition of simple types

//for debug mode    
    private boolean debug = false;
    
    public static String NAME_NAME = "name";
    public static String TYPE_NAME = "type";
    /**
     * Value of the last type, base or ref attribute followed by getReferencedNode; GetLastNodeType
     * returns it once and clears it.
     */
    private String lastTypeName = null;
    /**
     * Parallel to nodes: entry i is the name attribute value of nodes.get(i), added in document
     * order by collectElements.
     */
    private OZLinkedList names = new OZLinkedList();
    private OZLinkedList nodes = new OZLinkedList();
    /**
     * Search cursor shared by both GetNode methods, SetNextPostion and everything that calls them;
     * lookups start here and leave it at the last matching index.
     */
    private int position = 0;
    /**
     * Keys are bare file names, the part after the last slash or backslash of schemaLocation, so
     * two locations ending in the same file name are parsed only once.
     */
    private Map includedFiles = new HashMap();
    private final Object lock = new Object(); // dummy value for includedFiles
    /**
     * Directory of the main schema with its trailing separator, or empty when the path has no
     * separator; relative schemaLocation values are appended to it.
     */
    private String baseDir;

    /** Default constructor. */
    public SchemaParserWrapper() throws Exception {
    	
    	// simpleTypeTable is a fresh instance field at this point, so the table is built for every
    	// new wrapper.
    	if (simpleTypeTable == null) {
            initSimpleTypes();
        }
    	errorStorer = new ErrorStorer();
        errorStorer.resetErrors();
        setErrorHandler( errorStorer );
        // Nodes are expanded during parsing rather than on first access; the other two features
        // let parsing continue after fatal errors and accept Java encoding names in the XML
        // declaration.
        setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
        setFeature("http://apache.org/xml/features/continue-after-fatal-error", true);
        setFeature("http://apache.org/xml/features/allow-java-encodings", true);
    }

    /** Creates a wrapper and parses the given schema file. */
    public SchemaParserWrapper(String xmlSchemaFileName) 
    throws Exception
    {
        this();
        
        // Example: "schemas/a/order.xsd" gives index 9 and baseDir "schemas/a/"; a bare
        // "order.xsd" gives index -1 and an empty baseDir.
        int index = Math.max(xmlSchemaFileName.lastIndexOf('\\'), xmlSchemaFileName.lastIndexOf('/'));
        baseDir = xmlSchemaFileName.substring(0, index + 1);
        try
        {
            parseSchema(xmlSchemaFileName);
        }
        catch(Exception ex)
        {
            throw ex;
        }
        
        document = getDocument();
        // Indexing has to follow parsing, since every lookup method searches only what
        // collectElements put into names and nodes.
        collectElements(document, names, nodes, baseDir);
    } // end of SchemaParserWrapper
    
    Document parseSchema(String xmlSchemaFileName) throws Exception {
        
        InputStream stream = null;
        try {
            // Receives local paths and URLs alike, because collectElements passes absolute
            // schemaLocation values through unchanged.
            stream = XMLUtil.getXSD(xmlSchemaFileName);
            parse( new InputSource(stream) );
            stream.close();
        }
        catch (Exception sx) {
            throw sx;
        }
        // collectElements uses this return value to get the DOM of an included file parsed by a
        // separate wrapper.
        return( getDocument() );
    } // end of parseSchema()

    public void SetDebug(boolean debug){
      this.debug = debug;
    }

    public static String TrimNS( String s )
    {
    	return( XMLUtil.trimNameSpace(s) );
    } // end of TrimNS()

    /**
     * True when the node has an unprefixed name attribute; GetChildren uses it to enter only
     * anonymous complexType definitions.
     */
    public boolean HaveNameAttr(Node node)
    {
        NamedNodeMap attributes = node.getAttributes();
        if (attributes == null)
            return false;
        Node attrnode = attributes.getNamedItem(NAME_NAME);
        if (attrnode == null)
            return false;
        return true;
    } // end of HaveNameAttr()

    // get all element nodes under node
    public void GetChildren(Node node, Vector nodes)
    {
        // Null arrives here when getReferencedNode cannot resolve an extension base.
        if (node == null)
            return;

        NodeList nodelist = node.getChildNodes();
        if (nodelist == null)
            return;

        for (int i = 0; i < nodelist.getLength(); i++)
        {
            Node curnode = nodelist.item(i);
            String nodename = curnode.getNodeName();
            short nodepattern = curnode.getNodeType();
            if ( nodepattern == Node.TEXT_NODE
                          || nodepattern == Node.COMMENT_NODE )
                continue; /* skip text and comment nodes */

            /* don't forget to trim off the name space */
            nodename = XMLUtil.trimNameSpace(nodename);

            // Anonymous complexType, model groups and content wrappers are transparent; a named
            // complexType nested here is not entered, and other kinds such as attribute
            // declarations are ignored.
            if (nodename.equals("complexType") && !HaveNameAttr(curnode)) {
                GetChildren(curnode, nodes);
            } else if (nodename.equals("sequence")) {
                GetChildren(curnode, nodes);
            } else if (nodename.equals("all")) {
                GetChildren(curnode, nodes);
            } else if (nodename.equals("choice")) {
                GetChildren(curnode, nodes);
            } else if (nodename.equals("extension")) {
                // Only the base type is walked, not the extension's own children; the lookup also
                // sets lastTypeName.
                Node refnode = getReferencedNode(curnode, "base");
                GetChildren(refnode, nodes);
            } else if (nodename.equals("complexContent") ||
                       nodename.equals("simpleContent")) {
                GetChildren(curnode, nodes);
            } else if (nodename.equals("restriction")) {
            	GetChildren(curnode, nodes);
            } else if (nodename.equals("element")) {
                // Element declarations are collected as they are, without following their type or
                // ref.
                nodes.add(curnode);
            }
        }
    } // end of GetChildren()

    /**
     * Each name is stored with its array index, but shown callers only test whether a key is
     * present; the trailing null entry is skipped by the loop.
     */
    private void initSimpleTypes()
    {
        simpleTypeTable = new Hashtable();
        final String typeNames[] = new String[] {
                "string", "normalizedString", "token",
                "byte", "unsignedByte", "base64Binary", "hexBinary", "integer",
                "positiveInteger", "negativeInteger", "nonNegativeInteger", "nonPositiveInteger",
                "int", "unsignedInt", "long", "unsignedLong",
                "short", "unsignedShort", "decimal", "float", "double", "boolean",
                "time", "dateTime", "duration", "date", "gMonth", "gYear", "gYearMonth",
                "gDay", "gMonthDay", "Name", "QName", "NCName", "anyURI", "language",
                "ID", "IDREF", "IDREFS", "ENTITY", "ENTITIES", "NOTATION", "NMTOKEN", "NMTOKENS", null
        };

        for (int i = 0; i < typeNames.length; i++)
            if (typeNames[i] != null)
                simpleTypeTable.put(typeNames[i], new Integer(i));
    } // end of initSimpleTypes()

    /* Checks whether the type name, without its name space, is a built-in simple type */
    public boolean IsInSimpleTypeTable(String typename)
    {
        if (typename == null)
            return false;
        else
            typename = XMLUtil.trimNameSpace(typename);

        // Only built-in names match, e.g. "xs:decimal" trims to "decimal" and is found;
        // user-defined simple types are recognised by hasSimpleType instead.
        Object type = simpleTypeTable.get(typename);
        if (type != null)
            return true;
        else
            return false;
    } // end of IsInSimpleTypeTable()

    /**
     * Decides from the node's own type attribute: a built-in name is enough, otherwise the name
     * must resolve through the non-element lookup to a node that XMLUtil.compare matches with
     * simpleType; that lookup moves position.
     */
    private boolean hasSimpleType(Node node)
    {
        NamedNodeMap attributes = node.getAttributes();
        if (attributes == null)
            return false;

        Node typeNode = attributes.getNamedItem(TYPE_NAME);
        if (typeNode == null)
            return false;

        String typename = XMLUtil.trimNameSpace(typeNode.getNodeValue());
        Object type = simpleTypeTable.get(typename);
        if (type != null)
            return true;
        else
        {
        	printDebug(typeNode);
        	Node referenceNode = GetNode(typename, true);
        	if (XMLUtil.compare(
        		referenceNode, "simpleType")) {
        		return true;
        	}
        }
        
        return false;
    } // end of hasSimpleType()

    public boolean IsSimpleType(String typename)
    {
        return IsInSimpleTypeTable(typename);
    } // end of IsSimpleType()
    
    /**
     * Follows the type attribute to its named non-element definition; only the presence of a mixed
     * attribute is tested, its value is not read.
     */
    private boolean isMixedNode(Node node) {
        NamedNodeMap attributes = node.getAttributes();
        if (attributes == null) {
            return false;
        }

        Node typeNode = attributes.getNamedItem(TYPE_NAME);
        if (typeNode == null) {
            return false;
        }

        String typename = XMLUtil.trimNameSpace(typeNode.getNodeValue());
        Node referenceNode = GetNode(typename, true);
        
        if (referenceNode == null) {
            return false;
        }

        if (referenceNode.getAttributes().getNamedItem("mixed") != null) {
            return true;
        }
        
        return false;
    }

    // get node name of retrieved node
    public String GetLastNodeType()
    {
        // Read-once: the stored name is cleared, so a later call returns null until
        // getReferencedNode follows another reference.
        if (lastTypeName == null)
            return null;
        String typename = new String(lastTypeName);
        lastTypeName = null;
        return TrimNS(typename);
    } // end of GetLastNodeType()
    
    /**
     * The lookup has no element filter, so the name may hit an element declaration whose type
     * attribute isMixedNode then follows.
     */
    public boolean IsMixedType(String nodePath) {
        Node targetNode = GetNode(nodePath);
        if (targetNode == null) {
            return false;
        }
        
        return isMixedNode(targetNode);
    }
    
    /**
     * Looks only at direct children, matching the node name suffix without regard to case, so both
     * complexType and xs:complexType count.
     */
    public boolean includesComplexType(String name) {
        Node node = this.GetNode(name);
        
        if (null == node) return false;
        
        NodeList nodeList = node.getChildNodes();
        int children = nodeList.getLength();
        for (int i = 0; i < children; i+=1) {
            String nodeName = nodeList.item(i).getNodeName();
            if (nodeName.toUpperCase().endsWith("COMPLEXTYPE")) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Same test as includesComplexType, applied to simpleType children.
     */
    public boolean includesSimpleType(String name) {
        Node node = this.GetNode(name);
        
        if (null == node) return false;
        
        NodeList nodeList = node.getChildNodes();
        int children = nodeList.getLength();
        for (int i = 0; i < children; i+=1) {
            String nodeName = nodeList.item(i).getNodeName();
            if (nodeName.toUpperCase().endsWith("SIMPLETYPE")) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Unlike includesComplexType, the found node itself must be the complexType; if the lookup
     * hits an element declaration the result is false.
     */
    public boolean isComplexType(String name) {
        if (null == name) return false;
        
        Node node = this.GetNode(name);
        
        if (null == node) return false;
        
        String nodeName = node.getNodeName();
        return nodeName.toUpperCase().endsWith("COMPLEXTYPE");
    }
    
    // get all attributes of node in vector
    public void GetAttributes(Node node, Vector newattrs)
    {
        if (node == null)
            return;

        NodeList attrs = node.getChildNodes();
        if (attrs == null)
            return;

        for (int i = 0; i < attrs.getLength(); i++)
        {
            Node curattr = attrs.item(i);
            String nodeName = curattr.getNodeName();
            short nodePattern = curattr.getNodeType();
            if (debug) System.out.print( "\nnode name: "+nodeName );
            if (debug) System.out.println( "\nnode type: "+nodePattern );
            if ( nodePattern == Node.TEXT_NODE
                          || nodePattern == Node.COMMENT_NODE )
                continue; /* skip text and comment nodes */

            /* don't forget to trim off the name space */
            nodeName = TrimNS(nodeName);

            // complexType is entered whether named or anonymous; attribute declarations are
            // collected in document order, with referenced types and groups expanded at the point
            // where they occur.
            if (nodeName.equals("complexType")) {
                GetAttributes(curattr, newattrs);
            } else if (nodeName.equals("sequence")) {
                GetAttributes(curattr, newattrs);
            } else if (nodeName.equals("complexContent") ||
                       nodeName.equals("simpleContent")) {
                GetAttributes(curattr, newattrs);
            } else if (nodeName.equals("extension")) {
                // hasSimpleType reads the extension's type attribute; unless that names a simple
                // type, the base type's attributes are gathered first, then the extension's own.
                if (!hasSimpleType(curattr)) {
                    Node refnode = getReferencedNode(curattr, "base");
                    GetAttributes(refnode, newattrs);
                }
                GetAttributes(curattr, newattrs);
            } else if (nodeName.equals("restriction")) {
                // A restriction with a simple type keeps only its own attributes; otherwise the
                // ref and base targets are both expanded, and either one that cannot be resolved
                // is null and adds nothing.
                if (hasSimpleType(curattr)) {
                    GetAttributes(curattr, newattrs);
                } else {
                    Node refnode = getReferencedNode(curattr, "ref");
                    GetAttributes(refnode, newattrs);
                    refnode = getReferencedNode(curattr, "base");
                    GetAttributes(refnode, newattrs);
                }
            } else if (nodeName.equals("attributeGroup")) {
                // An attributeGroup with ref is replaced by the group definition's attributes; one
                // without ref yields nothing, because getReferencedNode returns null.
                Node refnode = getReferencedNode(curattr, "ref");
                GetAttributes(refnode, newattrs);
            } else if(nodeName.equals("attribute")) {
                newattrs.add(curattr);
            }
        }
    } // end of GetAttributes()

    /**
     * lastTypeName is set before the lookup, so it changes even when no node is found.
     */
    private Node getReferencedNode(Node node, String typeName)
    {
        NamedNodeMap attributes = node.getAttributes();
        if (attributes == null)
            return null;

        Node typeNode = attributes.getNamedItem(typeName);
        if (typeNode == null)
            return null;

        lastTypeName = typeNode.getNodeValue();
        return GetNode( typeNode.getNodeValue(), true );
    } // end of getReferencedNode()

    // get value of attribute in node
    public String GetAttrValue(
            Node node, String attrname )
    {
        // Returns null when the node has no attributes or lacks the one asked for; the value keeps
        // any namespace prefix.
        NamedNodeMap attributes = node.getAttributes();
        if ( attributes == null )
            return( null );
        Node attrNode = attributes.getNamedItem( attrname );
        if ( attrNode == null )
            return( null );
        return( attrNode.getNodeValue() );
    } // end of GetAttrValue()

    /**
     * Depth-first walk in document order; include and import are handled where they occur, so an
     * included schema's names enter the lists before the entries that follow the include element.
     */
    private void collectElements(Node root, OZLinkedList names, OZLinkedList nodes, String baseDir)
        throws Exception
    {
        NodeList children = root.getChildNodes();
        if ( children == null )
            return;
        for (int i=0; i<children.getLength(); i++)
        {
            Node pElement = children.item(i);
            NamedNodeMap pAttrs = pElement.getAttributes();
            String elementName = XMLUtil.trimNameSpace(pElement.getNodeName());
 
            if (pElement.getNodeType() == Node.ELEMENT_NODE)
            {
                if (elementName.equals("include") || elementName.equals("import"))
                {
                    // pAttrs is not null here, because DOM element nodes always have an attribute
                    // map.
                    for (int j = 0; j < pAttrs.getLength(); j+=1) {
                        Attr attr = (Attr)pAttrs.item(j);
                        if (attr.getNodeName().equals("schemaLocation")) {
                            String url = attr.getNodeValue();
                            // Example: "../common/types.xsd" gives index 9 and the key
                            // "types.xsd".
                            int index = Math.max(url.lastIndexOf('\\'), url.lastIndexOf('/'));
                            String xsdName = url.substring(index + 1);
                            
                            if (null == includedFiles.get(xsdName)) { // parsed or not
                                // Marked before parsing, so a cyclic include stops at the second
                                // visit; the recursive call below runs on this instance, so the
                                // marks also cover nested includes.
                                includedFiles.put(xsdName, lock); // dummy object
                                Document xsdDocument = null;
                                SchemaParserWrapper xsdParser = null;
                                String includedBaseDir = null;
                                
                                try {
                                    // The separate wrapper only parses; its own names and nodes
                                    // stay unused, because the collecting happens on this
                                    // instance.
                                    xsdParser = new SchemaParserWrapper();
                                    // Any colon (scheme or drive letter) or a leading slash marks
                                    // the location as absolute; otherwise "types.xsd" with baseDir
                                    // "schemas/a/" is read as "schemas/a/types.xsd".
                                    if (url.startsWith("http:") || url.startsWith("https:") || 
                                        (-1 != url.indexOf(":")) || url.startsWith("/")) {
                                        xsdDocument = xsdParser.parseSchema(url);
                                        includedBaseDir = resolveBaseDir(url, "");
                                    } else {
                                        xsdDocument = xsdParser.parseSchema(baseDir + url);
                                        includedBaseDir = resolveBaseDir(baseDir, url);
                                    }
                                } catch (Exception ex) {
                                    String message = "error occurred during parsing included XSD" +
                                            "\n" + url + "\n" + ex.getMessage();
                                    // The new exception carries only the location and the message
                                    // text, not the original exception type.
                                    throw new Exception(message);
                                }
                                // Nested includes resolve against the included file's own
                                // directory.
                                collectElements(xsdDocument, names, nodes, includedBaseDir);
                            }
                        }
                    }
                }
                printDebug(pElement);
                String name = null;
                if (pAttrs != null) {
                    for (int j = 0; j < pAttrs.getLength(); j++) {
                        Attr pAttr = (Attr)pAttrs.item(j);
                        printDebug(pAttr);
                        // The last attribute that XMLUtil.compare matches with NAME_NAME supplies
                        // the name.
                        if (XMLUtil.compare(pAttr, NAME_NAME)) {
                            name = pAttr.getNodeValue();
                        }
                    }
                }
                if (name != null) {
                    // A schema element that carries a name attribute is indexed under the fixed
                    // key "schema", the key FindElement uses for an empty name.
                    if (elementName.equals("schema")) {
                        name = "schema";
                    }
                    names.add(name);
                    nodes.add(pElement);
                }
                // Descendants use this level's baseDir; only an include or import switches it.
                collectElements(pElement, names, nodes, baseDir);
            }
        } // end of for()
    } // end of collectElements()
    
    private void printDebug(Node node) {
        if (!this.debug)
            return;
        System.out.println(node);
    }

    /**
     * Returns the directory, with trailing separator, of relativePath resolved against baseDir;
     * with an empty relativePath this is the directory of baseDir itself.
     */
    private String resolveBaseDir(String baseDir, String relativePath)
            throws Exception {
        String resolvedBaseDir = null;
        
        try {
            // For HTTP(S) the URL path goes through File.getCanonicalPath under a fixed "C:/"
            // prefix, which is cut off again; separators become forward slashes and only protocol
            // and host are put back in front.
            if (baseDir.startsWith("http:") || baseDir.startsWith("https:")) {
                URL resolver = new URL(baseDir + relativePath);
                String urlPrefix = resolver.getProtocol() + "://" + resolver.getHost();
                String path = resolver.getPath();
                File base = new File("C:/" + path);
                path = base.getCanonicalPath().substring("C:/".length());
                int index = Math.max(path.lastIndexOf('\\'), path.lastIndexOf('/'));
                path = path.substring(0, index + 1).replace('\\', '/'); 
                resolvedBaseDir = urlPrefix + "/" + path;
            } else {
                // Example: baseDir "/s/a/" and "../b/c.xsd" give the canonical path "/s/b/c.xsd"
                // and the result "/s/b/".
                File file = new File(baseDir, relativePath);
                String path = file.getCanonicalPath();
                int index = Math.max(path.lastIndexOf('\\'), path.lastIndexOf('/'));
                resolvedBaseDir = path.substring(0, index + 1);
            }
        } catch (Exception ex) {
            // Both branches report failures as a plain Exception naming the relative path.
            String message = "error occurred during parsing included XSD" +
                    "\n" + relativePath + "\n" + ex.getMessage();
            throw new Exception(message);
        }
        
        return resolvedBaseDir;
    }
    
    // find the element node by name; if it is not of a simple type,
    // the node of its type is returned when one is declared
    public Node FindElement( String elementName )
    {
        // check element name
        if (elementName.equals(""))
            // no element name or document has no element (empty xml document)
            elementName = "schema";
        // search element node
    	Node elementNode = GetNode( elementName );         
    	// An unknown name ends in an exception rather than a null return; this lookup also matches
    	// element declarations.
    	if ( null == elementNode ) {
    	    throw new IllegalArgumentException("XSD does not matches with XML document.\nChoose exactly matching XSD file.");
    	}
        // search required attribute node is exist
        if ( hasSimpleType( elementNode ) )
            return elementNode; // attribute value or element value
        else
        {
            // search "type" and then point to the nodes in the schema
            NamedNodeMap attrs = elementNode.getAttributes();
            if ( attrs == null )
                return( elementNode );
            Node nameNode = attrs.getNamedItem( TYPE_NAME );
            if ( nameNode == null )
                return( elementNode );
            // find the xx node in xx="" and point to the xx="" element node
            elementNode = GetNode( nameNode.getNodeValue(), true );
            // May be null when the type name is not indexed or matches only element declarations.
            return( elementNode );
        }
    } // end of FindElement()

    private void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    private String getEncoding() {
        return encoding;
    }

    /**
     * Example: "utf-8" is uppercased to "UTF-8" and mapped by Xerces' EncodingMap to "UTF8"; an
     * IANA name with no Java mapping, or a missing file.encoding property, also yields "UTF8".
     */
    public String getJavaEncoding() {
        String encoding = null;
        String mime2java = this.getEncoding();
        if (mime2java != null) {
                if (mime2java.equals("DEFAULT")) {
                        encoding = System.getProperty("file.encoding");
                } else {
                        encoding = EncodingMap.getIANA2JavaMapping(mime2java.toUpperCase());
                        if (encoding == null) {
                                encoding = "UTF8";
                        }
                }
        }
        if (encoding == null) {
                encoding = "UTF8";
        }
        return encoding;
    } // end of getJavaEncoding()

    /**
     * Xerces calls this at the start of each parse with the encoding name it reports; only a
     * non-null name replaces the stored one, and the super call is needed for the DOM to be built.
     */
    public void startDocument(org.apache.xerces.xni.XMLLocator locator, String encoding,
            org.apache.xerces.xni.NamespaceContext namespaceContext, org.apache.xerces.xni.Augmentations augs)
    {
        if (encoding != null) {
                setEncoding(encoding);
        }
        super.startDocument(locator, encoding, namespaceContext, augs);

    } // end of startDocument(...)

    /**
     * No range check is made; an index beyond names.size() just leaves the first loop of each
     * GetNode empty.
     */
    public void SetPostion( int position )
    {
    	this.position = position;
    }
    /**
     * Scans from position for an entry named subName; a nested match with a given parent must have
     * a grandparent whose name attribute equals parent's, or the scan goes on, and skipped
     * candidates still move position.
     */
    public void SetNextPostion( String subName, Node parent )
    {
    	for ( int i = this.position; i < names.size(); i++ ) {
    		if ( XMLUtil.compare( (String)names.get(i), subName ) ) {
    			this.position = i;
                Node node = (Node)nodes.get(i);
                Node parent_ = node.getParentNode();
                // Top-level declarations and calls without a parent are accepted directly; a null
                // local name counts as not schema.
                if ( false == "schema".equalsIgnoreCase( parent_.getLocalName() ) && null != parent ) {
                    parent_ = parent_.getParentNode();
                    if ( null == parent_ ) {
                        continue;
                    }
                    NamedNodeMap parentAttributes = parent_.getAttributes();
                    NamedNodeMap parentAttributes_ = parent.getAttributes();
                    String parentName = null;
                    String parentName_ = null;
                    if ( null != parentAttributes ) {
                      Node nameNode = parentAttributes.getNamedItem( "name" );
                      if ( null != nameNode )
                          parentName = nameNode.getNodeValue();
                    }
                    if ( null != parentAttributes_ ) {
                      Node nameNode = parentAttributes_.getNamedItem( "name" );
                      if ( null != nameNode )
                          parentName_ = nameNode.getNodeValue();
                    }
                    // Names are compared only when both nodes have one, so a missing name on
                    // either side accepts the candidate.
                    if ( null != parentName && null != parentName_ ) {
                        if ( false == StringUtil2.equalsNullSafe( parentName, parentName_ ) ) {
                            continue;
                        }
                    }
                }
                String typeName = this.GetAttrValue( node, TYPE_NAME );
                if ( null != typeName ) {
                    node =  this.GetNode( typeName, true );
                }
	    	    // GetNode moves position to wherever the type was found, so this resets the cursor
	    	    // to the matched entry.
	    	    this.position = i;
    		    return;
    		}
    	}
    	return;
    }
    /**
     * Two passes, from position to the end and then from the start, so a name is found anywhere
     * but entries at or after the cursor win; nodes whose name contains "element" are skipped
     * while position still moves. Example: names [a, T, a] with nodes [element, complexType,
     * complexType] and position 0: index 0 is skipped and index 2 is returned.
     */
    public Node GetNode(String name, boolean bReForSen)
    {
        String ntype = TrimNS(name);
        for (int i = this.position; i < names.size(); ++i)
            if (XMLUtil.compare((String)names.get(i), ntype))
            {
            	this.position = i;
        		if (((Node)nodes.get(i)).getNodeName().indexOf("element") != -1) continue;
            	return (Node)nodes.get(i);
            }            
        for (int i = 0; i < names.size(); ++i)
            if (XMLUtil.compare((String)names.get(i), ntype))
            {
            	this.position = i;
        		if (((Node)nodes.get(i)).getNodeName().indexOf("element") != -1) continue;
            	return (Node)nodes.get(i);
            }
    	return null;
    } // end of GetNode(...)

    /**
     * Same two-pass search without the element filter, so the first match at or after position is
     * returned whatever its kind.
     */
    public Node GetNode(String name)
    {
        String ntype = TrimNS(name);
        for (int i = this.position; i < names.size(); ++i)
            if (XMLUtil.compare((String)names.get(i), ntype))
            {
            	this.position = i;
            	return (Node)nodes.get(i);
            }            
        for (int i = 0; i < names.size(); ++i)
            if (XMLUtil.compare((String)names.get(i), ntype))
            {
            	this.position = i;
            	return (Node)nodes.get(i);
            }
    	return null;
    } // end of GetNode()

} // end of SchemaParserWrapper
