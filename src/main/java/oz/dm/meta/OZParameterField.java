/*
 * Parameter field whose value may come from an HTTP session. setAttr reads the session key, while
 * callers supply useSession and the session. getStringFromSession falls back to the field's own
 * string when no key is set or session use is off. Otherwise it reads the session attribute, and
 * throws a bind exception when nothing is found. Each typed FromSession getter returns a zero,
 * false or null default for a null field and otherwise parses that string.
 */
package oz.dm.meta;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

import javax.servlet.http.HttpSession;

import org.xml.sax.AttributeList;

import oz.dm.OZBindException;
import oz.framework.policy.ExceptionFactory;

/*------------------------------------------------------------------------------
    DataField class for "<OZParameterFIELD>" tag at animator data model (ODI file).
------------------------------------------------------------------------------*/
public class OZParameterField extends OZBasicDataField {
    public static final String _SESSION_KEY = "SESSION_KEY";
    
	private boolean useSession;
	private String sessionKey;
	private HttpSession session;

	@Override
	public void setAttr(AttributeList atlist)
	{
		super.setAttr(atlist);
        
		// Null when the element has no SESSION_KEY attribute, which sends getStringFromSession to
		// the plain value.
		this.sessionKey = atlist.getValue(_SESSION_KEY);
	}
    
	public void setUseSession(boolean useSession) {
		this.useSession = useSession;
	}

	public void setSession(HttpSession session) {
		this.session = session;
	}
	
	@Override
	public String getStringFromSession() throws OZBindException
	{
        
		// A missing or empty key bypasses the session entirely, so useSession is only consulted
		// when a key is set.
		if (sessionKey == null || sessionKey.length() == 0)
			return getString();
        
		if (!useSession)
		{
			cat.warn("No Session. use default for "+getName());
			return getString();
		}
		
		// With a key set and useSession on, a null session and a missing attribute both fall
		// through to the exception below. A found attribute is returned through its toString.
		if (session != null)
		{
			Object value = session.getAttribute(sessionKey);
			if (value != null)
				return value.toString();
		}
		
		throw ExceptionFactory.createBindException(10101013, getName(), "no assigned value in Session");
	}

	@Override
	public Date getDateFromSession() throws OZBindException {
		
		if (isNull()) return null;
		
		// Date.valueOf accepts only the yyyy-[m]m-[d]d form and throws IllegalArgumentException
		// otherwise; that exception is not wrapped as an OZBindException.
		return Date.valueOf(getStringFromSession());
	}

	@Override
	public Time getTimeFromSession() throws OZBindException {
		
		if (isNull()) return null;
		
		return Time.valueOf(getStringFromSession());
	}

	@Override
	public Timestamp getTimestampFromSession() throws OZBindException {
		
		if (isNull()) return null;
		
		return Timestamp.valueOf(getStringFromSession());
	}

	@Override
	public byte getByteFromSession() throws OZBindException {
		
		if (isNull()) return 0;
		
		// A malformed number surfaces as NumberFormatException, not OZBindException.
		return Byte.parseByte(getStringFromSession());
	}

	@Override
	public short getShortFromSession() throws OZBindException {
		
		if (isNull()) return 0;
		
		return Short.parseShort(getStringFromSession());
	}

	@Override
	public int getIntFromSession() throws OZBindException {
		
		if (isNull()) return 0;
		
		// From here on, the numeric and boolean getters parse getStringFromSession(), like the
		// getters above.
		return Integer.parseInt(getStringFromSession());
	}

	@Override
	public long getLongFromSession() throws OZBindException {
		
		if (isNull()) return 0;
		
		return  Long.parseLong(getStringFromSession());
	}

	@Override
	public float getFloatFromSession() throws OZBindException {
		
		if (isNull()) return 0;
		
		return Float.valueOf(getStringFromSession()).floatValue();
	}

	@Override
	public double getDoubleFromSession() throws OZBindException {
		
		if (isNull()) return 0;
		
		return Double.valueOf(getStringFromSession()).doubleValue();
	}

	@Override
	public boolean getBooleanFromSession() throws OZBindException {
		
		if (isNull()) return false;
		
		// Only "true" in any letter case gives true; "yes" or "1" give false.
		return "TRUE".equalsIgnoreCase(getStringFromSession());
	}
	
	
}
