/*
 * Contract for one field of a data set. Each field has a name, a field type, and a kind from
 * getType, either DATA or CALCULEATED. It offers typed accessors that read its value either
 * directly or from the session, and each accessor can throw OZBindException. A field also carries
 * its XML attribute list, takes a name, type and value through setters, and writes itself to an
 * OZDataOutputStream.
 */
package oz.dm.meta;

import java.io.IOException;

import org.xml.sax.AttributeList;

import oz.dm.OZBindException;
import oz.framework.cp.io.OZDataOutputStream;

public interface OZField {
	/**
	 * getType returns one of these two kinds and setType takes them; the CALCULEATED spelling is
	 * the constant's real name and must be used as written.
	 */
	int DATA = 1;			//! it means that this field is data field
	int CALCULEATED = 2; //! it means that this field is calculated field.
	
	int getType();
	String getFieldName();
	int getFieldType();
	boolean isNull();
	boolean isParametable();
	String getString() throws OZBindException;
	String getStringFromSession() throws OZBindException;
	java.sql.Date getDateFromSession() throws OZBindException;
	java.sql.Time getTimeFromSession() throws OZBindException;
	java.sql.Timestamp getTimestampFromSession() throws OZBindException;
	byte getByteFromSession() throws OZBindException;
	short getShortFromSession() throws OZBindException;
	int getIntFromSession() throws OZBindException;
	long getLongFromSession() throws OZBindException;
	float getFloatFromSession() throws OZBindException;
	double getDoubleFromSession() throws OZBindException;
	boolean getBooleanFromSession() throws OZBindException;
	java.sql.Date getDate() throws OZBindException;
	java.sql.Time getTime() throws OZBindException;
	java.sql.Timestamp getTimestamp() throws OZBindException;
	byte getByte() throws OZBindException;
	short getShort() throws OZBindException;
	int getInt() throws OZBindException;
	long getLong() throws OZBindException;
	float getFloat() throws OZBindException;
	double getDouble() throws OZBindException;
	boolean getBoolean() throws OZBindException;
	AttributeList getAttr();
	void setAttr(AttributeList attrlist);
	void setInclude(String name);
	void write(OZDataOutputStream output) throws IOException;
	void setName(String name);
	void setType(int type);
	void setValue(Object data);

	/**
	 * Flags the implementation reports for whether this field's value is decrypted or encrypted.
	 */
	boolean IsDecrypt();
	boolean IsEncrypt();
}
