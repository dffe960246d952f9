package oz.dm.meta;

import org.xml.sax.AttributeList;

import oz.Helper;
import oz.dm.OZBindException;
import oz.framework.policy.ExceptionFactory;
import oz.script.builtin.Query;

/**
 * <pre>
 * 
 * Data field whose value is selected by an XPath expression, taken from
 * the XPATH attribute or from the element's text content.
 * 
 * </pre>
 */
public class OZXMLExField extends OZBasicDataField implements OZTextable {

	private String xpath;
	private String useScript;
	private String condition;
	private int nodeType;
	private String typeName;

	public String getXPATH() {
		return xpath;
	}

	public void setXPATH(String v) {
		this.xpath = v;
	}

	public String getCONDITION() {
		return condition;
	}

	public void setCONDITION(String v) {
		this.condition = v;
	}

	public int getNODETYPE() {
		return nodeType;
	}

	public void setNODETYPE(int v) {
		this.nodeType = v;
	}

	public String getTYPENAME() {
		return typeName;
	}

	public void setTYPENAME(String v) {
		this.typeName = v;
	}

	public String getUSESCRIPT() {
		return useScript;
	}

	public void setUSESCRIPT(String v) {
		this.useScript = v;
	}

	@Override
	public void setAttr(AttributeList attr) {
		super.setAttr(attr);
		// The element text can replace this later through completeText() if that text is not
		// blank.
		xpath = attr.getValue("XPATH"); 
		condition = attr.getValue("CONDITION");
		typeName = attr.getValue("TYPENAME");
		useScript = attr.getValue("USESCRIPT");
	}

	private Query script = null;

	public String getScriptCondition(String usescript, String condition)
			throws OZBindException {
		String result = condition;
		// Only a usescript of "true" (any case) runs the script. Any other value returns condition
		// unchanged, including null.
		if ("true".equalsIgnoreCase(usescript)) {
			try {
				// The compiled Query is kept in the field and replaced on each call.
				script = new Query(getDataModule(), null, getName(), condition);
				script.parse();
				script.evaluate();
				result = script.getText();
			} catch (Throwable t) {
				String emsg = "[Script : " + getCONDITION()
						+ "] Error in compiling this script.";
				cat.error(Helper.msg(10101008, this.getDataModule()
						.getODIFilename(), this.getName(), emsg), t);
				throw ExceptionFactory.createBindException(
						10101008, this.getName(), emsg, t);
			}
		}
		return result;
	}

	@Override
	public int getJavaScriptEventID() {
		return 4003;
	}

	private StringBuffer textBuffer = new StringBuffer();

	/*
	 * Just appends the characters
	 */
	public void addChars(char[] ch, int offset, int len) {
		// Parsers may deliver text in several chunks, so the chunks are accumulated here and read
		// once in completeText().
		textBuffer.append(ch, offset, len);
	}

	/*
	 * Uses the trimmed buffered text as the XPath, if it is not blank.
	 */
	public void completeText() {
		String msgTxt = new String(textBuffer);
		// Whitespace-only text leaves the XPath from the XPATH attribute in place.
		if (msgTxt == null || msgTxt.trim().length() == 0)
			return;
		setXPATH(msgTxt.trim());
	}

	/*
	 * Returns the buffered text.
	 */
	public String GetText() {
		return textBuffer.toString();
	}

	/*
	 * Puts the XPath into backupAttributeList and returns that list.
	 */
	@Override
	public AttributeList getAttr() {
		// Writes the current XPath back so a value taken from the element text also appears in the
		// returned attributes.
		backupAttributeList.put("XPATH", xpath);
		return backupAttributeList;
	}

}
