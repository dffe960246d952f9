package oz.dm.meta.xmldtd;

import com.ralreto.log4oz.OZLog;

import java.io.InputStream;
import java.io.PrintStream;
import java.util.Hashtable;

import oz.dm.util.OZLinkedList;
import oz.framework.log.OZLogManager;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.xml.OZXmlInputReader;

/**
 * Flattens a parsed XML document into rows: entries are categorized into path nodes, linked to the
 * DOM, then walked with a stack to collect values per row.
 */
public class XMLDataSet
{
    protected final static OZLog cat=
		OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".dm.DataModule");

    /** used for XML document */
    private Document document;
    /** static ID of nodes */
    public static int ID = 0;
    /** collection of nodes */ 
    private OZLinkedList nodes;
    /** Stack for processing */
    private NodeStack nodeStack;
    /** attribute name list - to clarify the sequence of columns in final result*/
    private OZLinkedList fieldOrder;
    /** field order of the most recently extracted data set, for GetFieldOrder */
    private static OZLinkedList lastFieldOrder;
    /** XML source file*/
    private String xmlFile = null;

    /**
     * Add all the ancestors of the node with AP into the node set if not exist yet
     * @param ap
     */
    private void addNodeWithAncestors(String ap)
    {
        // Node set includes all the nodes
        // An ancestor Node might have been included in the node set yet.
        // First check if the ancestor exists.
        for (int i = 0; i < nodes.size(); i++)
        {
            if ( ((IONode)nodes.get(i)).myAbsPath.equals(ap) )
                return;
        }

        IONode node = new IONode();
        NameProcess p = new NameProcess(ap);

        node.myAbsPath = new String(ap);
        node.parentAbsPath = p.AncestorABSPath();
        node.elementName = p.GetLastElement();
        node.depth = p.GetDepth();
        // Marks a node created only as an ancestor; addEntry turns it to 0 when a real entry first
        // hits it.
        node.imgType = 1;
        nodes.addLast(node);

        // The AP might be ancestors of other AP.
        addNodeWithAncestors(node.parentAbsPath);

        return;
    }

    /**
     * Set xml source to construct the xml docuemnt
     * @param xmlSource
     */
    public void SetXMLFile(final String xmlSource)
    {
        this.xmlFile = xmlSource;
    }

    private IONode findNodeByPath(final String ap)
    {
        IONode node;
        for (int i = 0; i < nodes.size(); i++)
        {
            node = (IONode)nodes.get(i);
            if ( node.myAbsPath.equals(ap) )
                return node;
        }

        //No matched element
        return null;
    }

    private void addEntry(final NodeEntry e)
    {
        IONode node;
        // Remove the last element and value part of uniqueName
        NameProcess p = new NameProcess(e.uniqueName);
        String myAbsPath = p.GetContentExceptLastAttr();
        node = findNodeByPath(myAbsPath);
        if ( node != null )
        {
            // This is a match
            // Set elementFlag if the node will be extracted as an element
            // set a new imgType if the node occurs the first time
            if (node.imgType == 1)
                node.imgType = 0;
            else
                node.eflag = true;

            // Add the attribute name into the attribute name list of the node
            if ( e.nodeType == 0 )
            {
                node.AddAttrs(p.GetLastContent());
                node.aflag = true;
            }
        }
        else
        {
            node = new IONode();
            node.myAbsPath = new String(myAbsPath);
            node.parentAbsPath = p.AncestorABSPath();
            node.elementName = p.GetLastElement();
            node.depth = e.depth;
            node.dataTypeName = e.dataTypeName;

            if ( e.nodeType == 0 )
            {
                node.AddAttrs(p.GetLastContent());
                node.aflag = true;
            }
            else        // Must be element nodes
                node.eflag = true;

            // Add ancestors of the node with AP
            addNodeWithAncestors(node.parentAbsPath);
            nodes.addLast(node);
        }

        return;
    }

    /**
     * Returns the node whose name matches the document element (prefixes ignored by
     * XMLUtil.compare) and binds it to the DOM root; null if none matches.
     */
    private IONode findDocumentElementNode()
    {
        String documentElementName = document.getDocumentElement().getNodeName();
        IONode node;
        for (int i = 0; i < nodes.size(); i++)
        {
            node = (IONode)nodes.get(i);
            if ( XMLUtil.compare(node.elementName, documentElementName) )
            {
                // Set the node pointer
                node.nodePtr = document.getDocumentElement();
                return node;
            }
        }    
        return null;
    }

    public XMLDataSet()
    {
        nodes = new OZLinkedList();
        nodeStack = new NodeStack(); 
        fieldOrder = null;
    }

    public static OZLinkedList GetFieldOrder()
    { 
        return lastFieldOrder;
    }

    public void SetXMLDocument(final Document doc)
    { 
        document = doc;
    }

    /**
     * Set the information of IO Nodes using the node entry list
     * @param fileName file name of the node entry list
     */
    public void SetNodeEntryList(final String fileName)
    {
        // TBD
        return;
    }

    /**
     * Walks forward from the given sibling and returns the first whose name matches, or null.
     */
    private Node findSiblingNode(final Node list, final String name)
    {
        Node node = list;
        while ( node != null )
        {
            if ( XMLUtil.compare(node.getNodeName(), name) )
                return node;
            node = node.getNextSibling();
        }

        // Not find matched node
        return null;
    }

    /**
     * Depth-first: each child path is numbered, pushed, then its own children are pushed, so the
     * stack holds the whole subtree in preorder.
     */
    private boolean linkChildNodes(IONode node)
    {
        IONode chNode;
        boolean result = false;
        Node pChild = null;
        for (int i = 0; i < nodes.size(); i++)
        {
            chNode = (IONode)nodes.get(i);
            if ( chNode.parentAbsPath.equals(node.myAbsPath) )
            {
                // With no DOM match for the parent, the child has no DOM node either, but it is
                // still pushed so its fields keep their place.
                if (node.nodePtr != null)
                {
                    pChild = node.nodePtr.getFirstChild();
                    if ( pChild != null )
                        chNode.nodePtr = findSiblingNode(pChild, chNode.elementName);
                    else
                        chNode.nodePtr = null;
                }
                else
                    chNode.nodePtr = null;

                // Set id of the node
                chNode.id = ID++;
                // Push the node into the stack
                nodeStack.Push(chNode);
                // Any matching child makes the result true, whatever the recursion returns.
                result = true | linkChildNodes(chNode);
            } 
        }
        return result;
    }

    private boolean expandTopNode()
    {
        IONode node = nodeStack.GetTopNode();
        if ( node == null )
            return false;

        return linkChildNodes(node);
    }

    /**
     * Hands each value set of the child to the parent one level up on the stack, then empties the
     * child's sets.
     */
    private void propagateToParent(IONode child)
    {
        IONode parent;
        OZLinkedList set;
        // The node directly under the document root has no parent to receive values.
        if ( child.parentAbsPath.equals("/") )
            return;

        child.InitState();
        parent = nodeStack.GetNode(child.depth - 1);
        if (parent != null)
        {
            set = child.GetInitValueSet(parent.id);
            while (set != null)
            {
                parent.SetPairSet(child.elementName, set);
                set = child.GetNextValueSet(parent.id);
            }
        }

        // Clear the amount for children set
        child.ClearSet();
    }

    /**
     * Propagate every value node to the root in order to associate the N
     * rows values
     */
    private void assignRowNumbers(IONode child)
    {
        IONode root;
        OZLinkedList set;
        int cnt = 0;

        child.InitState();
        root = findRootNode();
        if (root != null)
        {
            set = child.GetInitValueSet(root.id);
            while (set != null)
            {
                for (int i = 0; i < set.size(); i++)
                    ((ValueNode)set.get(i)).rowNOs.addLast(new Integer(cnt));

                root.SetPairSet(child.elementName, set);
                cnt++;
                set = child.GetNextValueSet(root.id);
            }
        }
    }

    public void Categorize(final OZLinkedList nodeEntryList)
    {
        NodeEntry e;
        for (int i = 0; i < nodeEntryList.size(); i++)
        {
            e = (NodeEntry)nodeEntryList.get(i);
            this.normalizeAttributePath(e);
            addEntry(e);
        }
    }

    private void normalizeAttributePath(NodeEntry e)
    {
        String str = e.uniqueName;
        int i=0;
        
        if(str.indexOf("/@") > -1)
            return;
        
        i = str.indexOf("@");
        
        if (i<0)
            return;
        
        e.uniqueName = str.substring(0,i)+"/@"+str.substring(i+"@".length()); 
        return;
    }

    /**
     * Must run after the stack is fully built; walks from the top down, so the deepest pushed
     * node's fields come first.
     */
    public void CreateFieldOrder()
    {
        fieldOrder = new OZLinkedList();
        lastFieldOrder = fieldOrder;
        IONode node;
        OZLinkedList attrs;
        String value;
        for (int i = nodeStack.GetSize() - 1; i >= 0; i--)
        {
            node = nodeStack.GetAt(i);
            if( node.eflag )
                fieldOrder.addLast(new String(node.myAbsPath));

            // Process the attribute set if it is not empty
            if( node.aflag )
            {
                attrs = node.GetAttrs();
                // Append each attribute path to the field order
                if( attrs != null )
                {
                    for (int m = 0; m < attrs.size(); m++)
                    {
                        value = (String)attrs.get(m);
                        // Attribute fields are keyed as path/@name, the same form
                        // normalizeAttributePath produces.
                        fieldOrder.addLast(new String(node.myAbsPath + "/@" + value));
                    }
                }
            }
        }
    }

    /**
     * Does nothing if no categorized node matches the document element.
     */
    public void ExtractXMLData()
    {
        IONode node, top;

        // Root of the document tree
        node = findDocumentElementNode();
        if ( node == null )
            return;

        boolean signal = false;
        nodeStack.Push(node);

        // If link first child node successfully, return true. Otherwise, return false.
        linkChildNodes(node);

        // This function can only be called after stack is constructed completely.
        CreateFieldOrder();

        // A top node that cannot expand is popped; the loop ends when the node directly under the
        // document root is reached.
        while( nodeStack.GetSize() != 0 )
        {
            top = nodeStack.GetTopNode();
            signal = false;
            while(true)
            {
                // Child nodes of TOP node will form the one results set
                top.GetValue();
                propagateToParent(top);
                // Process the sibling of the node
                if ( !top.GetSibling() )
                    break;

                // Process the node of stack top.
                signal = expandTopNode();
                if (signal)
                    break;
            }

            if ( !signal )
            {
                if (top.parentAbsPath.equals("/"))
                    break; // Reach the leveraged document root, loop over
                else
                    nodeStack.Pop();
            }
        }

        // Row numbers are assigned from whatever node remains on top after the walk.
        assignRowNumbers(nodeStack.GetTopNode());
        ValueTrim();
    }

    public OZLinkedList GetRowArray()
    {
        OZLinkedList child;
        /* Return child value array in ROOT node */
        child = findRootNode().GetChildPairSet();
        // Returns null when the root has no child set, so callers must check.
        if (child.size() <= 0)
            return null;

        return ((KVPairs)child.get(0)).value;
    }

    /**
     * Print the information of IO Nodes and the full key list of the result
     */
    public void PrintInfo()
    {
        int i = 0;

        System.out.println();
        System.out.println("<< --- IO Nodes Information --- >>");
        for (i = 0; i < nodes.size(); i++)
        {
            IONode node = (IONode)nodes.get(i);
            node.PrintInfo();
        }

        // Print the full key list of the result
        System.out.println("<< ---  Field Name Order  --- >>");
        if ( fieldOrder != null)
        {
            for (i = 0; i < fieldOrder.size(); i++)
            {
                String fullKey = (String)fieldOrder.get(i);
                System.out.println("FIELD[" + i + "] : " + fullKey);
            }
        }

        System.out.println();
        return;
    }

    public void WriteInfo(PrintStream ps)
    {
        int i = 0;

        ps.println();
        ps.println();
        ps.println("<< --- IO Nodes Information --- >>");
        IONode node = null;
        for (i = 0; i < nodes.size(); i++)
        {
            node = (IONode)nodes.get(i);
            if (XMLUtil.compare(node.elementName,"/") == true)
                break;
        }

        if ( node != null )
            node.WriteInfo(ps);

        // Print the full key list of the result
        ps.println("<< ---  Field Name Order  --- >>");
        if ( fieldOrder != null)
        {
            for (i = 0; i < fieldOrder.size(); i++)
            {
                String fullKey = (String)fieldOrder.get(i);
                ps.println("FIELD[" + i + "] : " + fullKey);
            }
        }

        ps.println();
        return;
    }

    public void ValueTrim()
    {
        IONode node = null;
        for (int i = 0; i < nodes.size(); i++)
        {
            node = (IONode)nodes.get(i);
            if (XMLUtil.compare(node.elementName,"/") == true)
                break;
        }

        if (node != null)
            node.ValueTrim(fieldOrder == null ? 0 : fieldOrder.size());
    }

    /**
     * Get the position of a field in a row
     * The order of fields is fixed after the method <b>ExtractXMLData()</b> is
     * executed.
     * @param fieldName field name of a field
     * @return order of the field in a row
     */
    public int GetPosition(String fieldName)
    {
        for (int i = 0; i < fieldOrder.size(); i++)
        {
            if( XMLUtil.compare((String)fieldOrder.get(i), fieldName) )
                return i;
        }

        // Can not find matched field name
        return -1;
    }

    /**
     * If no node is named "/", the last node in the list is returned, or null when the list is
     * empty.
     */
    private IONode findRootNode()
    {
        IONode node = null;
        for (int i = 0; i < nodes.size(); i++)
        {
            node = (IONode)nodes.get(i);
            if (node.elementName.equals("/"))
                break;
        }
        return node;
    }

    /**
     * Groups the cells of one field across all rows by their pid; first cell seen starts each
     * group.
     */
    public Hashtable GroupByPid(String fieldName)
    {
        int pos = GetPosition(fieldName);
        OZLinkedList child = findRootNode().GetChildPairSet();
        Hashtable hash = new Hashtable();
        KVPairs kv = (KVPairs)child.get(0);
        ValueNode vn;
        OZLinkedList list;
        Integer pid;
        for (int i = 0; i < kv.value.size(); i++)
        {
            vn = (ValueNode)((OZLinkedList)kv.value.get(i)).get(pos);
            pid = new Integer(vn.pid);
            if ((list = (OZLinkedList)hash.get(pid)) == null)
            {
                list = new OZLinkedList();
                list.addLast(vn);
                hash.put(pid,list);
            }
            else
                list.addLast(vn);
        }
        return hash;
    }

    /**
     * Keeps only the row-number list of the first cell seen for each id; later duplicates are
     * ignored.
     */
    public Hashtable GroupById(String fieldName)
    {
        int pos = GetPosition(fieldName);
        OZLinkedList child = findRootNode().GetChildPairSet();
        Hashtable hash = new Hashtable();
        KVPairs kv = (KVPairs)child.get(0);
        ValueNode vn;
        OZLinkedList list;
        Integer id;
        for (int i = 0; i < kv.value.size(); i++)
        {
            vn = (ValueNode)((OZLinkedList)kv.value.get(i)).get(pos);
            id = new Integer(vn.id);
            if ((list = (OZLinkedList)hash.get(id)) == null)
                hash.put(id, vn.rowNOs);
        }
        return hash;
    }

    /**
     * Parse the XML source set by SetXMLFile into the document
     */
    public void GetXMLDocument() throws Exception
    {
		if(cat.isDebugEnabled()) {
			cat.debug("try to get xml source from '"+xmlFile+"'");
		}
		InputStream input = XMLUtil.GetContent2(xmlFile);
		DOMParser parser = new DOMParser();
		// Whitespace-only text is kept, validation is off, and no external DTD or entities are
		// loaded.
		parser.setFeature(
			"http://apache.org/xml/features/dom/defer-node-expansion", true);
		parser.setFeature(
			"http://apache.org/xml/features/continue-after-fatal-error", true);
		parser.setFeature(
			"http://apache.org/xml/features/dom/include-ignorable-whitespace",
			true);

		parser.setFeature("http://xml.org/sax/features/validation", false);
		parser.setFeature(
			"http://apache.org/xml/features/nonvalidating/load-external-dtd",
			false);
		parser.setFeature(
			"http://xml.org/sax/features/external-general-entities", false);
		parser.setFeature(
			"http://xml.org/sax/features/external-parameter-entities", false);
		parser.parse(new InputSource(new OZXmlInputReader(input)));
		input.close();
		// Continue-after-fatal-error lets a partly broken document still yield a Document.
		document = parser.getDocument();
		if(cat.isDebugEnabled()) {
			cat.debug("success...");
		}
    }

    public void GetXMLDocument(String fileName) throws Exception
    {
    	xmlFile = fileName;
    	GetXMLDocument();
    }
    
    public void ExtractXMLData(OZLinkedList list)
    {
    	Categorize(list);
    	ExtractXMLData();
    }

    public Document getDoc()
	{
		return document;
	}

	public void setDoc(Document document)
	{
		this.document = document;
	}

}
