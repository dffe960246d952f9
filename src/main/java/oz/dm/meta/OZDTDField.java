/*
 * Carries a data field's node description from XML attributes: unique name, node type, depth and
 * type name. setAttr parses NODETYPE and DEPTH with Integer.parseInt, so a missing or non-numeric
 * value throws NumberFormatException.
 */
package oz.dm.meta;

import org.xml.sax.AttributeList;

/**
 * <P> DTD 노드 정보를 갖는 필드.
 */

public class OZDTDField extends OZBasicDataField {

	private String fieldUniqueName;
	private int nodeType;
	private int depth;
	private String typeName;

	public void setFieldUniqueName(String fun) { fieldUniqueName = fun; }

	public String getFieldUniqueName() { return fieldUniqueName; }

	public void setNodeType(int nt) { nodeType = nt; }

	public void setTypeName( String tn ) { typeName = tn; }

	public int getNodeType() {
		return nodeType;
	}

	public void setDepth(int d) { depth = d; }

	public int getDepth() {
		return depth;
	}

	public String getTypeName() {
		return typeName;
	}

	@Override
	public void setAttr(AttributeList attrs) {
		super.setAttr(attrs);

		String tmp;

		fieldUniqueName = attrs.getValue("FIELDUNIQUENAME");

		tmp = attrs.getValue("NODETYPE");
		nodeType = Integer.parseInt(tmp);

		tmp = attrs.getValue("DEPTH");
		depth = Integer.parseInt(tmp);

		typeName = attrs.getValue("TYPENAME");
	}
}
