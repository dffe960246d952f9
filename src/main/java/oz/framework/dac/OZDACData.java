/*
 * Holds one field of a database row: its name, a java.sql.Types code, a null flag and the value,
 * and it can turn the value into text or re-encode it. The null flag wins over the stored value,
 * so getFieldData and toStringData return null whenever it is set, even when a value is stored.
 */
package oz.framework.dac;

import java.io.UnsupportedEncodingException;
import java.sql.Types;

import oz.util.StringUtil2;

public class OZDACData {
	private String fieldName;
	private int fieldType;
	private boolean nullFlag;
	private Object fieldData;
	
	public OZDACData() {
	}

	
	public OZDACData(String fName, int fType, boolean isNull, Object fData) {
		fieldName = fName;
		fieldType = fType;
		nullFlag = isNull;
		fieldData = fData;
	}
	
	/*
	 * Get Methods
	 */
	
	public String getFieldName() {
		return fieldName;
	}
	
	public int getFieldType() {
		return fieldType;
	}
	
	public boolean isNull() {
		return nullFlag;
	}
	

	
    public Object getFieldData() {
		if (nullFlag) return null;
		return fieldData;
	}

    /**
     * Binary types give a fixed placeholder instead of their bytes, and every other type, dates
     * and times included, uses the value's toString. With the null flag clear, the value must
     * therefore be non-null.
     */
    public String toStringData() {
        if (nullFlag) return null;
        switch (fieldType) {
        case Types.BLOB:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
        case Types.BINARY:
        	return "<BinaryData>";
        case Types.TIMESTAMP:
        case Types.DATE:
        case Types.TIME: 
        	return fieldData.toString();
        default:
            return fieldData.toString();
        }
    }

    /*
     * Set Methods
     */
    
    public void setFieldName(String fName) {
    	fieldName = fName;
    }
    
    public void setFieldType(int fType) {
    	fieldType = fType;
    }
    
    public void setIsNull(boolean isNull) {
    	nullFlag = isNull;
    }
    
    public void setFieldData(Object fData) {
    	fieldData = fData;
    }
    
    /**
     * 응용 메시지의 데이터를 변환한다.
     * @param inEnc Source Encoding
     * @param outEnc Target Encoding
     * @throws UnsupportedEncodingException
     */
    public void encoding(String inEnc, String outEnc) throws UnsupportedEncodingException {
    	// Numeric, binary, bit and date/time codes are left unchanged. Any other code, character
    	// types included, must hold a String, because the value is cast and a different class
    	// throws ClassCastException. This runs regardless of the null flag.
    	switch(fieldType) {
    		case Types.INTEGER:
    		case Types.TINYINT:
    		case Types.SMALLINT:
    		case Types.DOUBLE:
    		case Types.FLOAT:
    		case Types.REAL:
    		case Types.NUMERIC:
    		case Types.DECIMAL:
    		case Types.BINARY:
    		case Types.VARBINARY:
    		case Types.LONGVARBINARY:
    		case Types.BLOB:
    		case Types.BIT:
    		case Types.BIGINT:
    		case Types.DATE:
    		case Types.TIME:
    		case Types.TIMESTAMP:
    			break;
    		default:
    			fieldData = StringUtil2.convertEncoding((String)fieldData, inEnc, outEnc);
    	}
    }
    
}
