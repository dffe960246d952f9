/*
 * Describes one input parameter of a web service call, read from XML attributes: field type, type,
 * path, node type, type name and parameter. setParent keeps no parent; it adds this field to the
 * enclosing OZWSDAC, which is how the DAC's input list is built.
 */
package oz.dm.meta;

import org.xml.sax.AttributeList;

public class OZWSInputField extends OZAbstractComponent {
	private String fieldType;
	private String type;
	private String path;
	private int nodeType;
	private String typeName;
	private String param;
	
	public String getFieldType() { return fieldType; }
	public void setFieldType(String s) {fieldType=s;}
	
	public String getTYPE() { return type; }
	public void setTYPE(String s) {type = s;}
	public String getPATH() { return path; }
	public void setPATH(String s) {path = s;}
	public int getNODETYPE() { return nodeType; }
	public void setNODETYPE(int i) {nodeType = i;}
	public String getTYPENAME() { return typeName; }
	public void setTYPENAME(String s) {typeName = s;}
	public String getPARAM() { return param; }
	public void setPARAM(String s) {param = s;}
	
	
	/**
	 * The cast throws ClassCastException for any parent other than OZWSDAC.
	 */
	public void setParent(OZComponent comp) {
		((OZWSDAC) comp).addInputField(this);
	}

	public oz.dm.meta.OZDataModule getDataModule() {
		return null;
	}

	public void setAttr(AttributeList attributes) {
		super.setAttr(attributes);
		
		fieldType = attributes.getValue("FIELDTYPE");
		type = attributes.getValue("TYPE");
		path = attributes.getValue("PATH");
		// NODETYPE must be present and numeric, or parseInt throws NumberFormatException before
		// TYPENAME and PARAM are read.
		nodeType = Integer.parseInt(attributes.getValue("NODETYPE"));
		typeName = attributes.getValue("TYPENAME");
		param = attributes.getValue("PARAM");
	}

	public int getODI_ClassID() {
		return 313;
	}
}
