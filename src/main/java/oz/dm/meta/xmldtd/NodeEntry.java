/*
 * A Swing tree node describing one element or attribute of an XML structure: names, a
 * java.sql.Types code, flags and depth. Children are loaded lazily by explore(), which asks the
 * DOC given to SetDOC. isLeaf also delegates to that DOC, so SetDOC must run before a tree queries
 * the node. The entry can be flattened three ways: a '|'-delimited string that valueOf reads back,
 * a binary stream through write, and script text through GetString.
 */
package oz.dm.meta.xmldtd;

import java.io.IOException;
import java.sql.Types;

import javax.swing.tree.DefaultMutableTreeNode;

import oz.dm.util.OZLinkedList;
import oz.framework.cp.io.OZDataOutputStream;

public class NodeEntry extends DefaultMutableTreeNode {

	
	public String name = null;

	public String uniqueName = null;

	/**
	 * A java.sql.Types code; valueOf and write carry it as an int.
	 */
	public int dataType = Types.VARCHAR;


	/**
	 * PrintInfo reads 1 as element and 0 as attribute.
	 */
	public int nodeType;


	public boolean isMovable = false;


	public short depth; 

	public boolean visible = true;

	public String dataTypeName = "string";
	
	// -- Index and delimeter ------------------------------------------------
	static int NAME_INDEX = 0;
	
	static int UNIQUE_NAME_INDEX = 1;
	
	static int DATA_TYPE_INDEX = 2;
	
	static int NODE_TYPE_INDEX = 3;
	
	static int MOVABLE_INDEX = 4;
	
	static int DEPTH_INDEX = 5;
	
	static int VISIBLE_INDEX = 6;
	
	static int DATA_TYPE_NAME_INDEX = 7;

	/**
	 * Separates the fields of GetNodeEntryInfo. The *_INDEX constants give each field's position
	 * in that string, so no field value may contain '|' without shifting later fields.
	 */
	public static final char STR_DELIMETER = '|';

	// -- Instance Variables ---------------------------------------------------
	private boolean explored = false; // adjoin

	private DOC doc = null;

	public void SetDOC(DOC d) {
		doc = d;
	}

	// -- Construct ------------------------------------------------------------
	public NodeEntry() {

		this.dataType = Types.VARCHAR;
		isMovable = false;
		visible = true;
	}

	@Override
	public String toString() {
		return name;
	}

	// -- Methods --------------------------------------------------------------

	public String GetNodeEntryInfo() {
		// Example: name "a", uniqueName "/r/a", VARCHAR (12), nodeType 1, depth 2 gives
		// "a|/r/a|12|1|false|2|true|string".
		return  new String(name + STR_DELIMETER +
						   uniqueName + STR_DELIMETER +
						   dataType + STR_DELIMETER +
						   nodeType + STR_DELIMETER +
						   isMovable + STR_DELIMETER +
						   depth + STR_DELIMETER +
						   visible + STR_DELIMETER + 
						   dataTypeName);
	}
		
	public boolean isExplored() {
		return explored;
	}

	/** adding explore() behavior... */
	@Override
	public boolean getAllowsChildren() {
		return !(isLeaf());
	}

	/** adding explore() behavior... */
	@Override
	public boolean isLeaf() {
		// Throws NullPointerException when SetDOC was never called.
		return doc.IsLeaf(this);
	}

	/** adding explore() behavior... */
	public void explore() {

		if ( uniqueName == null )
			return;

		// explored becomes true only when DOC returns a list; with null the node stays unexplored.
		OZLinkedList childs = doc.GetChildrenNodeEntries(uniqueName);

		if ( childs != null ) {

			for ( int i=0; i< childs.size(); i++ ) {
				NodeEntry ne = (NodeEntry) childs.get(i);
				this.add(ne);
			}

		explored = true;

		}
	}


	/**
	 * Returns the field at the given index of a delimited entry string
	 */
	private static String splitField(String divInfo, int divIndex) {
			
		int startPos = 0;

		int endPos = 0;

		int curElem = 0;

		// Counts delimiters until the wanted index. For "a|b|c", index 1 gives "b", while index 2
		// and any larger index give the tail "c".
		while ( (endPos = divInfo.indexOf(STR_DELIMETER, startPos)) >= 0 ) {
			if ( curElem == divIndex )
				return divInfo.substring(startPos,endPos);

			startPos = endPos+1;
			curElem++;
		}

		return divInfo.substring(startPos,divInfo.length());
	}

	
	public static NodeEntry valueOf(String divInfo) {

		// create new instance.
		NodeEntry nEntry = new NodeEntry();
		
		nEntry.name = splitField(divInfo, NAME_INDEX);
		nEntry.uniqueName = splitField(divInfo, UNIQUE_NAME_INDEX);
		// Non-numeric fields make parseInt throw NumberFormatException.
		nEntry.dataType = Integer.parseInt(splitField(divInfo, DATA_TYPE_INDEX));

		nEntry.nodeType = Integer.parseInt(splitField(divInfo, NODE_TYPE_INDEX));

		nEntry.isMovable = Boolean.valueOf(splitField(divInfo, MOVABLE_INDEX)).booleanValue();

		nEntry.depth = Short.parseShort(splitField(divInfo, DEPTH_INDEX));

		nEntry.visible = Boolean.valueOf(splitField(divInfo, VISIBLE_INDEX)).booleanValue();
	
		nEntry.dataTypeName = splitField(divInfo, DATA_TYPE_NAME_INDEX);
	
		return nEntry;
	}

	/** adding new write behavior... stream */
	public void write(OZDataOutputStream dos) throws IOException {
		// The field order differs from the string form: dataTypeName comes third here. explored
		// and the child count are written but the children are not, so a reader must follow this
		// exact order.
		dos.writeString(name);
		dos.writeString(uniqueName);
		dos.writeString(dataTypeName);
		dos.writeInt(dataType);
		dos.writeInt(nodeType);
		dos.writeBoolean(isMovable);
		dos.writeShort(depth);
		dos.writeBoolean(visible);
		dos.writeBoolean(explored);
		dos.writeInt(getChildCount());	
	}

	//-- Debug Method -----------------------------------------------------------
	public void PrintInfo() {	
		System.out.println();
		System.out.println("<< --- Node Entry --- >> ");

		System.out.println("name       : "+name);
		System.out.println("uniqueName : " + uniqueName);
		System.out.println("dataType   : " +dataType);
		System.out.println("dataTypeName   : " +dataTypeName);

		if ( nodeType == 1 )
			System.out.println("nodeType   : element");
		else if ( nodeType == 0 ) 
			System.out.println("nodeType   : attribute");

		if (isMovable)
			System.out.println("isMovable  : true");
		else
			System.out.println("isMovable  : false");
	
		System.out.println("depth      : " + depth);
		System.out.println("visible    : "+visible);

		System.out.println();
	}

	/**
	 return ... String ( script source that recreates this entry )
	 */	
	public String GetString() {
		StringBuffer sb = new StringBuffer();
		// The emitted statements expect variables named entry and dsw in the consuming script.
		// Names are quoted without escaping, so a double quote in a name breaks the output.
		sb.append("entry = new NodeEntry();");
		sb.append("\n");
		sb.append("entry.name = new String(");
		sb.append("\"");
		sb.append(name);
		sb.append("\"");
		sb.append(");");
		sb.append("\n");
		sb.append("entry.uniqueName = new String(");
		sb.append("\"");
		sb.append(uniqueName);
		sb.append("\"");
		sb.append(");");
		sb.append("\n");
		sb.append("entry.dataType = ");
		sb.append(dataType);
		sb.append(";");
		sb.append("\n");
		sb.append("entry.dataTypeName = ");
		sb.append("\"");
		sb.append(dataTypeName);
		sb.append("\"");
		sb.append(";");
		sb.append("\n");
		sb.append("entry.nodeType = ");
		sb.append(nodeType);
		sb.append(";");
		sb.append("\n");
		sb.append("entry.isMovable = ");
		sb.append(isMovable);
		sb.append(";");
		sb.append("\n");
		sb.append("entry.depth = ");
		sb.append(depth);
		sb.append(";");
		sb.append("\n");
		sb.append("entry.visible= ");
		sb.append(visible);
		sb.append(";");
		sb.append("\n");
		sb.append("dsw.add(entry);");
		sb.append("\n");

		return sb.toString();
	}
}
