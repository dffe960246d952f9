/*
 * Base field belonging to a data set. setAttr fills the name, type, include value, encryption
 * flags and update query from the loader's attributes, and setParent registers the field with its
 * data set. write serializes only the name and type. getName and getDataModule go through the data
 * set, so setParent must come first. The FromSession getters delegate to the plain getters unless
 * overridden.
 */
package oz.dm.meta;

import java.io.IOException;
import java.io.PrintStream;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

import org.xml.sax.AttributeList;

import oz.dm.OZBindException;
import oz.dm.intermediate.IBasicField;
import oz.framework.cp.io.OZDataOutputStream;
import oz.script.builtin.Query;
import oz.util.OZAttributeList;

/**
 * <p>Abstract field class for factory type of creating field. </p>
 * <p>factory type으로 field생성. composition으로 위임사용안함</p>
 *
 */
public abstract class OZAbstractField implements OZComponent, OZField {

	// field name
	protected String fldName;
	/**
	 * Encoded field name. It follows fldName in setFieldName and setAttr, and setEncodingFieldName
	 * can set it separately afterwards.
	 */
	protected String encFldName;
	protected boolean isDecrypt = false;
	protected boolean isEncrypt = false;

	// field type
	protected int fldType;
	protected String include = "";

	protected oz.util.OZAttributeList backupAttributeList = null;

	public String getInclude() {
		return include;
	}

	public void setInclude(String anInclude) {
		this.include = anInclude;
	}
	protected boolean isParameter = false;

    protected String updateQueryString = "";
    /**
     * Set through setValue; kept here for subclasses.
     */
    protected Object value;

    public String getUpdateQuery() {
    	return this.updateQueryString;
    }

    public void setValue(Object value) {
    	this.value = value;
    }

	// dataSet in that the field is
	protected OZDataSet dataSet;

	protected OZAbstractField() {
	}

	public final void setFieldType(int fldType) {
		this.fldType = fldType;
	}

	public final void setFieldName(String fldName) {
		this.fldName = fldName;
		// Resets the encoded name, so setEncodingFieldName must be called after this to keep a
		// distinct value.
		this.encFldName = this.fldName;
	}
	public final void setEncodingFieldName(final String aEncFldName) {
		this.encFldName = aEncFldName;
	}

	public final String getEncFieldName() {
		return this.encFldName;
	}

	public IBasicField getBCField() {
		IBasicField field = new IBasicField();
		// Builds a new IBasicField each call from the current type, name, field type and parameter
		// flag.
		field.SetInfo(getType(), getFieldName(), getFieldType(), getIsParameter());
		return field;
	}

	/**
	 * returns this field's name<br>
	 * 필드의 이름을 반환한다.<br>
	 * OZField 객체의 getInt(), getLong() 등의 메소드는 모두 이 필드의 이름을 기반으로
	 * 값을 반환한다.
	 */
	public final String getFieldName() {
		return this.fldName;
	}

	/**
	 * field's type. returns java.sql.Type<br>
	 * field값의 type을 반환한다. java.sql.Type 중
	 */
	public final int getFieldType() {
		return this.fldType;
	}

	/**
	 * parametable type이면 true, 아니면 false;
	 */
	public final boolean isParametable() {
		// Every branch assigns result. Numeric, CHAR, VARCHAR, DATE, TIME and TIMESTAMP give true,
		// for example VARCHAR. Binary, LOB, structured, LONGVARCHAR and any unlisted type give
		// false, for example BLOB or BOOLEAN.
		boolean result=true;
		   switch (fldType) {
			case Types.BIT:
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER:
			case Types.FLOAT:
			case Types.REAL:
			case Types.DOUBLE:
			case Types.NUMERIC:
			case Types.DECIMAL:
			case Types.BIGINT:				
			case Types.CHAR:
			case Types.VARCHAR:				
			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:
				result=true;
            break;
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
			case Types.STRUCT:
			case Types.CLOB:
			case Types.DISTINCT:
			case Types.ARRAY:
			case Types.BLOB:
			case Types.JAVA_OBJECT:
			case Types.LONGVARCHAR:				
				result=false;
            break;	
			default :
				result=false;
		   }

		return result;
	}

	public final String getName() {
		// For example, data set "SALES" and field "AMT" give "SALES.AMT"; it throws
		// NullPointerException before setParent.
		return dataSet.getName() + "." + getFieldName();
	}

	private final String updateQueryKey = "UPDATE_FIELD_QUERY";

	private String decodeAttribute(AttributeList attribs, String attrName) {
		String retString = attribs.getValue(attrName);
		// A missing attribute becomes "", otherwise the value is decoded with Query.decodeTokens.
		if (retString == null)
			return "";
		return Query.decodeTokens(retString);
	}

	/**
	 * inherits OZComponent interface.
	 */
	public void setAttr(AttributeList attribs) {
		this.fldName = attribs.getValue("NAME");
		this.encFldName = this.fldName;
		// TYPE is required: Integer.parseInt throws NumberFormatException when it is absent or not
		// numeric, before the remaining attributes are read.
		this.fldType = Integer.parseInt(attribs.getValue("TYPE"));

		/** overridding Include tag */
		String temp = attribs.getValue("INCLUDE");

		if (temp != null) {
			this.include = temp;
		}
		// When NAME is absent, FIELDNAME is used, and the stored list swaps FIELDNAME for NAME so
		// getAttr exposes the name under NAME.
		if (this.fldName == null) {
			this.fldName = attribs.getValue("FIELDNAME");
			this.encFldName = this.fldName;
			this.backupAttributeList = new oz.util.OZAttributeList(attribs);
			this.backupAttributeList.remove("FIELDNAME");
			this.backupAttributeList.put("NAME", this.fldName);
		} else {
			this.backupAttributeList = new oz.util.OZAttributeList(attribs);
		}

		String temp1 = attribs.getValue("DECRYPTION");
		if (temp1 == null) {
			// A missing flag counts as "false"; only a case-insensitive "true" sets it. ENCRYPTION
			// below follows the same rule.
			temp1 = "false";
		}
			this.isDecrypt = temp1.equalsIgnoreCase("true");

		String temp2 = attribs.getValue("ENCRYPTION");
		if (temp2 == null) {
			temp2 = "false";
		}

			this.isEncrypt = temp2.equalsIgnoreCase("true");
        updateQueryString = decodeAttribute(attribs, updateQueryKey);

    }

	public AttributeList getAttr() {
		return this.backupAttributeList;
	}

	/**
	 * inherits OZComponent interface. <br>
	 * sets field's parent - an dataset<br>
	 * 필드의 데이터셋을 정한다.
	 */
	public final void setParent(OZComponent parent) {

		// The parent must be an OZDataSet; the field then adds itself to that set's fields.
		this.dataSet = (OZDataSet) parent;
		this.dataSet.addField(this);
	}

	public final OZDataModule getDataModule() {
		return this.dataSet.getDataModule();
	}

	public void endLoading() {
	}

	public final void setIsParameter(boolean isParameter) {
		this.isParameter = isParameter;
	}

	public final boolean getIsParameter() {
		return this.isParameter;
	}

	/** Will be used to display field information */
	public void PrintInfo(PrintStream out) {
		out.println("<<OZAbstractField Info>>");
		out.println("field name : " + this.fldName);
		out.println("field type : " + this.fldType);
		out.println("is parameter : " + this.isParameter);
		if (this.dataSet != null) {
		}
		out.println("<</OZAbstractField Info>>");
		out.println();
	}

	public int getODI_ClassID() {
		return 0;
	}

	public int getJavaScriptEventID() {
		return 0;

	}

	private OZAttributeList toAttributeList() {
		OZAttributeList attribs = new OZAttributeList();
		attribs.put("NAME", fldName);
		attribs.put("TYPE", fldType + "");
		return attribs;
	}

	public final void write(OZDataOutputStream out) throws IOException {
		// Writes 301 when getType() returns 1, otherwise 303, followed by a list with only NAME
		// and TYPE.
		out.writeInt((getType() == 1) ? 301 : 303);
		toAttributeList().write(out);
	}

	public final void setName(String fldName) {
		// Changes only fldName and leaves encFldName as it was, unlike setFieldName.
		this.fldName = fldName;
	}

	public final void setType(int iType) {
		this.fldType = iType;
	}

	public String getStringFromSession() throws OZBindException {
		// Returns the plain getter's value; subclasses may override it with a session-specific
		// read.
		return getString();
	}

	public Date getDateFromSession() throws OZBindException {
		return getDate();
	}

	public Time getTimeFromSession() throws OZBindException {
		return getTime();
	}

	public Timestamp getTimestampFromSession() throws OZBindException {
		return getTimestamp();
	}
	public byte getByteFromSession() throws OZBindException {
		return getByte();
	}
	public short getShortFromSession() throws OZBindException {
		return getShort();
	}
	public int getIntFromSession() throws OZBindException {
		return getInt();
	}
	
	public long getLongFromSession() throws OZBindException {
		return getLong();
	}
	public float getFloatFromSession() throws OZBindException {
		return getFloat();
	}
	
	public double getDoubleFromSession() throws OZBindException {
		return getDouble();
	}
	
	public boolean getBooleanFromSession() throws OZBindException {
		return getBoolean();
	}	

	/**
	 * @return the isDecrypt
	 */
	public boolean IsDecrypt() {
		return isDecrypt;
	}
	
	/**
	 * @return the isEncrypt
	 */
	public boolean IsEncrypt() {
		return isEncrypt;
	}
	
	/**
	 * @param isDecrypt new decrypt flag
	 */
	public final void setDecrypt(boolean isDecrypt) {
		this.isDecrypt = isDecrypt;
	}
	
	/**
	 * @param isEncrypt new encrypt flag
	 */
	public final void setEncrypt(boolean isEncrypt) {
		this.isEncrypt = isEncrypt;
	}  
}
