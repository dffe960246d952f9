/*
 * Extends the calculated field with the calls a JavaScript event handler can make on its source:
 * reading the owning data set name and row counter, reading other fields' values as typed objects,
 * and storing a result with setFieldData. setAttr turns JavaScript mode on when the SCRIPTTYPE
 * attribute equals JavaScript, ignoring case. Field lookups use a shadow data set when one has
 * been set, and otherwise the named data set of the data module. Each stored string may first be
 * decrypted through the security policy manager, and is then converted by its SQL type into a
 * Boolean, String, Integer, java.util.Date or Double.
 */
package oz.dm.meta;

import com.ralreto.log4oz.OZLog;

import java.sql.Types;
import java.util.Date;

import org.xml.sax.AttributeList;

import oz.dm.hc.HCDataSet;
import oz.dm.hc.HCField;
import oz.framework.log.OZLogManager;
import oz.server.ResourceManager;
import oz.version.OZSERVERFRAMEWORKVER;

public class OZCalculatedFieldEx extends OZCalculatedField {
	/**
	 * logger
	 */
	private static OZLog log2 = 
	    OZLogManager.getLogger(
	        OZSERVERFRAMEWORKVER.getLogVer() + ".dm.meta.Calculated-FieldEx");
	
	/**
	 * Set through setShowdowDataSet and cleared by the next getDataSetValue call, so it serves a
	 * single lookup.
	 */
	HCDataSet shadowDataSet;
	
	@Override
	public int getJavaScriptEventID() {
	    // Event number this subclass reports in place of the parent's 4001.
	    return 4004;
	}
	
	protected void setShowdowDataSet (HCDataSet ds) {
	    this.shadowDataSet = ds;
	}
	
	public String getDataSetName() {
		return dataSet.getName();
	}
	
	public int getDataSetRowIndex() {
	    // Gives scripts the counter that the parent raises before each JavaScript evaluation.
	    return rowIndex;
	}
	
	public Object getDataSetValue(String fieldID) {
		//////////////////////////////////////////////////
		// see if fieldID use dot to separate datasetName and fieldName
		//////////////////////////////////////////////////
		String dataSetName = getDataSetName();
		int index = fieldID.indexOf(".");
		// index > 0 needs a non-empty data set part. 'dsMain.Name' splits into dsMain and Name,
		// while 'Name' or '.Name' is looked up whole in the owning data set.
		if (index > 0) {
		    dataSetName = fieldID.substring(0, index) ;
		    fieldID = fieldID.substring(index+1);
		}
		Object returnObj;
		// A shadow data set takes precedence and ignores any data set prefix given in fieldID.
		if (shadowDataSet != null) {
		    returnObj = convertValue(
		            shadowDataSet.getField(fieldID));
		} else {
		    returnObj = convertValue(
		            getDataModule().getDataSet(dataSetName).getField(fieldID));
		}
		shadowDataSet = null;
		return returnObj;
	}

	public void setFieldData(Object dataObj) {
	    // The parent's toAttributeList returns this value when the event does not complete. On the
	    // parser path, a set value skips evaluation entirely.
	    this.value = dataObj;
	}
	
	/**
	 * check specified data field is null or not.
	 * @param fieldID data set name plus data field name.
	 * ex: dsMain.Name
	 * @return true if the field value is null.
	 */
	public boolean IsDataSetValueNull(String fieldID) {
	    // Goes through getDataSetValue, which also clears the shadow data set; a field of an
	    // unlisted type converts to null and so also counts as null.
	    if ( getDataSetValue(fieldID) == null ) {
	        return true;
	    } else {
	        return false;
	    }
	}

	/**
	 * Sets attribute list.
	 * 
	 * @param newAttrList
	 *            The backupAttributeList to set
	 */
    @Override
    public void setAttr(AttributeList newAttrList) {
        super.setAttr(newAttrList);
        String scriptType = 
            newAttrList.getValue("SCRIPTTYPE");
        // JavaScript mode needs the attribute to be present and equal to JavaScript, ignoring
        // case; a missing attribute leaves it off.
        setIsJavaScript((scriptType != null) &&
        			scriptType.equalsIgnoreCase(
        					"JavaScript"));
    }
	
	private Object convertValue(OZField field) {
		try {
			// Returns null on any exception; an unknown field, for example, makes getFieldType
			// throw, and the outer catch turns that into null.
			int fieldType = field.getFieldType();
			String obj = field.getString();
			//========================================================================
			// Decrypt data in CalculatedField expression
			//========================================================================
			if(isDecrypt && ResourceManager.getInstance().getSecurityPolicyManagerEx().isUserSecurityDataFieldEnabled()){
				// Decryption runs only when isDecrypt is set and the security policy enables user
				// security data fields; its output replaces the raw string before conversion.
				obj = ResourceManager.getInstance().getSecurityPolicyManagerEx().getUserSecurityDataField().convert(
						log2 , ((OZDataModuleImpl)getDataModule()).http_request , null, obj,field.getFieldName(),field.getFieldType()).toString();
			}			
			
			// date, time and timestamp values that fail to convert fall through to the next type
			switch (fieldType) {
			case Types.BIT: {
				// Only 'true', in any case, gives true; all other text gives false.
				return new Boolean(obj.equalsIgnoreCase("true"));
			}
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR: {
				if (obj == null) {
					return new String("");
				} else {
					return new String(obj);
				}
			}
			// Null text or text that does not parse, such as '12a', gives 0.
			case Types.INTEGER: {
				try {
					if (obj == null) {
						return new Integer(0);
					} else {
						return new Integer(Integer.parseInt(obj));
					}
				} catch (NumberFormatException ex) {
					return new Integer(0);
				}
			}
			case Types.DATE:
			{
		try {
					return new Date(field.getDate().getTime());
				} catch (Exception ex) {
					// Empty or null text gives the epoch, Date(0).
					if (obj == null || obj.length() == 0) {
						return new Date(0);
					}
				}
			}
			case Types.TIME:
			{
		try {
					return new Date(field.getTime().getTime());
				} catch (Exception ex) {
					if (obj == null || obj.length() == 0) {
						return new Date(0);
					}
				}
			}
			case Types.TIMESTAMP:
			{
		try {
					return new Date(field.getTimestamp().getTime());
				} catch (Exception ex) {
					if (obj == null || obj.length() == 0) {
						return new Date(0);
					}
				}
			}
			case Types.TINYINT:
			case Types.BIGINT:
			case Types.SMALLINT:
			case Types.REAL:
			case Types.FLOAT:
			case Types.DOUBLE:
			case Types.NUMERIC:
			// '3.5' gives 3.5, null or empty text gives 0.0, and any other unparsable text gives
			// null.
			case Types.DECIMAL: {
				try {
					if (obj == null) {
						return new Double(0);
					} else {
						return new Double(Double.valueOf(obj).doubleValue());
					}
				} catch (NumberFormatException ex) {
					if (obj.length() == 0) {
						return new Double(0);
					}
					return null;
				}
			}
			default:
				// Types not listed here, such as BLOB, convert to null.
				return null;
			}
		} catch (Exception ex) {
			return null;
		}
	}
	
	/**
	 * Applies the same conversion as the OZField overload to fields of the shadow data set.
	 */
	private Object convertValue(HCField field) {
	    try {
		    int fieldType = field.getFieldType();
		    String obj = field.getString();
	        //========================================================================
	        // Decrypt data in CalculatedField expression
	        //========================================================================
	        if(isDecrypt && ResourceManager.getInstance().getSecurityPolicyManagerEx().isUserSecurityDataFieldEnabled()){
	            obj = ResourceManager.getInstance().getSecurityPolicyManagerEx().getUserSecurityDataField().convert(
	                    log2 , ((OZDataModuleImpl)getDataModule()).http_request , null, obj,field.getFieldName(),field.getFieldType()).toString();
	        }           
	        
	        // date, time and timestamp values that fail to convert fall through to the next type
	        switch (fieldType) {
		        case Types.BIT: {
		            return new Boolean(obj.equalsIgnoreCase("true"));
		        }
		        case Types.CHAR:
		        case Types.VARCHAR:
		        case Types.LONGVARCHAR: {
		            if (obj == null) {
		                return new String("");
		            } else {
		                return new String(obj);
		            }
		        }
		        case Types.INTEGER: {
		            try {
		                if (obj == null) {
		                    return new Integer(0);
		                } else {
		                    return new Integer(Integer.parseInt(obj));
		                }
		            } catch (NumberFormatException ex) {
		                return new Integer(0);
		            }
		        }
		        case Types.DATE:
		        {
		    try {
		                return new Date(field.getDate().getTime());
		            } catch (Exception ex) {
		                if (obj == null || obj.length() == 0) {
		                    return new Date(0);
		                }
		            }
		        }
		        case Types.TIME:
		        {
		    try {
		                return new Date(field.getTime().getTime());
		            } catch (Exception ex) {
		                if (obj == null || obj.length() == 0) {
		                    return new Date(0);
		                }
		            }
		        }
		        case Types.TIMESTAMP:
		        {
		    try {
		                return new Date(field.getTimestamp().getTime());
		            } catch (Exception ex) {
		                if (obj == null || obj.length() == 0) {
		                    return new Date(0);
		                }
		            }
		        }
		        case Types.TINYINT:
		        case Types.BIGINT:
		        case Types.SMALLINT:
		        case Types.REAL:
		        case Types.FLOAT:
		        case Types.DOUBLE:
		        case Types.NUMERIC:
		        case Types.DECIMAL: {
		            try {
		                if (obj == null) {
		                    return new Double(0);
		                } else {
		                    return new Double(Double.valueOf(obj).doubleValue());
		                }
		            } catch (NumberFormatException ex) {
		                if (obj.length() == 0) {
		                    return new Double(0);
		                }
		                return null;
		            }
		        }
		        default:
		            return null;
	        }
	    } catch (Exception ex) {
	        return null;
	    }
	}
}
