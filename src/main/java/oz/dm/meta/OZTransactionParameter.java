/*
 * Holds one parameter of a transaction set: its SQL type code, type name, name, value and null
 * flag, filled from XML attributes in setAttr. getStringFromSession returns the value stored under
 * SESSION_KEY in the HTTP session when a key is set and session use is on, otherwise the VALUE
 * attribute. setParent links the parameter to its OZTransactionSet, which getDataModule relies on.
 */
package oz.dm.meta;

import javax.servlet.http.HttpSession;

import org.xml.sax.AttributeList;

import oz.dm.OZBindException;
import oz.framework.policy.ExceptionFactory;

public class OZTransactionParameter extends OZAbstractComponent {
	
	private int dataType;
	private String dataTypeName;
	private boolean nullFlag;
	private String value;
	private OZTransactionSet transactionSet;

	/**
	 * Attribute naming the session entry that supplies this parameter's value.
	 */
	public final static String _SESSION_KEY = "SESSION_KEY";
	
	private boolean useSession;
	private String  sessionKey;
	private HttpSession session;
	

	public void setName(String name) {
		this.name = name;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}

	public int getDataType() {
		return dataType;
	}

	public void setDataTypeName(String value) {
		dataTypeName = value;
	}
	
	public String getDataTypeName() {
		return dataTypeName;
	}

	public void setIsNull(boolean nullFlag) {
		this.nullFlag = nullFlag;
	}

	public boolean isNull() {
		return nullFlag;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
	
	public void setUseSession(boolean useSession) {
		this.useSession = useSession;
	}
	
	public void setSession(HttpSession session) {
		this.session = session;
	}
		
	/**
	 * Without a session key, returns VALUE. With a key and session use on, returns the session
	 * attribute's toString, or throws bind error 10101013 when there is no session or no such
	 * attribute. With a key but session use off, logs a warning and returns VALUE.
	 */
	public String getStringFromSession() throws   OZBindException {
		
		if (sessionKey != null && !sessionKey.equals("")) {
			if( useSession )
			{
				String ret = null;
				if( session != null )
				{
					Object obj = session.getAttribute( sessionKey);
					if( obj != null )ret = obj.toString();
				}
				
				if( ret != null )return ret;
					throw ExceptionFactory.createBindException(10101013, getName(),
							"no assigned value in Session");			
				
			}
			else
			{
				cat.warn("No Session. use default for "+this.getName());
				return getValue();
			}
			
		}
		else
		{
			return getValue();
		}
	}

	/**
	 * Needs setParent to have linked a transaction set first.
	 */
	public OZDataModule getDataModule() {
		return transactionSet.getDataModule();
	}

	public void setAttr(AttributeList atts) {
		super.setAttr(atts);
		
		
		sessionKey = atts.getValue(_SESSION_KEY);

		String a = atts.getValue("TYPE");
		try {
			// A missing or non-numeric TYPE is logged and falls back to java.sql.Types.OTHER.
			setDataType(Integer.parseInt(a));
		} catch (Exception ex) {
			cat.error("Invalid data type - " + a);
			setDataType(java.sql.Types.OTHER);
		}

		a = atts.getValue("TYPENAME");
		setDataTypeName(a);
		
		a = atts.getValue("NAME");
		setName(a);

		a = atts.getValue("VALUE");
		setValue(a);

		a = atts.getValue("ISNULL");
		// Only "true" in any letter case sets the null flag, so a missing ISNULL means not null.
		setIsNull("true".equalsIgnoreCase(a));
	}

	public void endLoading() {
	}

	/**
	 * A null parent throws. A parent that is not an OZTransactionSet is ignored and leaves the
	 * parameter unlinked.
	 */
	public void setParent( OZComponent parentComp ) {
		
		if( null == parentComp )
			throw new NullPointerException("Transaction parameter should be a child of Transaction data set. ");
		
		if( parentComp instanceof OZTransactionSet )
		{
			transactionSet = (OZTransactionSet)parentComp;
			transactionSet.addParameter( this );
		}
		
	}
}
