/*
 * Describes one output field of a web-service data set: the XPath that selects its value, an
 * optional condition, whether that condition is script, a node type and a type name, all read from
 * XML attributes by setAttr. getScriptCondition turns a condition into its final text, running it
 * as a script when asked.
 */
package oz.dm.meta;

import oz.dm.OZBindException;

public class OZWSDataField extends OZBasicDataField {
	private String xpath;
	private String condition;
	private String useScript;
	private int nodeType;
	private String typeName;
		
	public String getXPATH() { return xpath; }
	public void setXPATH(String s) { xpath = s; }

	public String getCONDITION() { return condition; }
	public void setCONDITION(String s) { condition = s; }

	public int getNODETYPE() { return nodeType; }
	public void setNODETYPE(int i) { nodeType = i; }

	public String getTYPENAME() { return typeName; }
	public void setTYPENAME(String s) { typeName = s; }

	public String getUSESCRIPT() {
		return useScript;
	}

	public void setUSESCRIPT(String useScript) {
		this.useScript = useScript;
	}
	
	/**
	 * Holds the Query built by the most recent scripted getScriptCondition call; each such call
	 * replaces it.
	 */
	private oz.script.builtin.Query scriptRunner = null;

	public void setAttr(org.xml.sax.AttributeList attributes) {
		super.setAttr(attributes);
		
		xpath = attributes.getValue("XPATH");
		useScript = attributes.getValue("USESCRIPT");
		condition = attributes.getValue("CONDITION");
		// NODETYPE is required: a missing or non-numeric value makes parseInt throw
		// NumberFormatException before TYPENAME is read.
		nodeType = Integer.parseInt(attributes.getValue("NODETYPE"));
		typeName = attributes.getValue("TYPENAME");
	}
	
	public int getJavaScriptEventID() {
		return 4003;
	}

	public String getScriptCondition(String _useScript, String _condition) throws OZBindException {
		try {
			// Only "true" in any case runs the script, whose evaluated text becomes the condition;
			// null or any other value returns the condition unchanged, null included. Any
			// Throwable during build, parse or evaluate is logged and rethrown as bind exception
			// 10101008.
			if ("true".equalsIgnoreCase(_useScript)) {
				scriptRunner = new oz.script.builtin.Query(getDataModule(), null ,this.getName(),_condition);
				scriptRunner.parse();
				scriptRunner.evaluate();
				return scriptRunner.getText();
			} else return _condition;
		} catch (Throwable e) {
			String msg = "[Script : " + getCONDITION() + "] Error in compiling this script.";
			cat.error(oz.Helper.msg(10101008, getDataModule().getODIFilename(), getName(), msg), e);
			throw oz.framework.policy.ExceptionFactory.createBindException(10101008, getName(), msg, e);
		}
	}
}
