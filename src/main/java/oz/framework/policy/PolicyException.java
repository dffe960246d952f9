/*
 * Carries a numeric error code and a message. getMessage runs the message through
 * ExceptionFactory.maskMessage, so in mode 3 it returns two spaces.
 */
package oz.framework.policy;

/**
 * 보안을위한 익셉션을 정의한다.
 */
public class PolicyException extends Exception
{
	protected String msg ;
	protected int errcode ;
	
	public PolicyException(int errcode, String msg)
	{
		// The message is kept only in msg, because nothing is passed to the superclass
		// constructor.
		this.errcode =errcode ;
		this.msg = msg ;		
	}
	
	/**
	 *  toString
	 */
	public String toString()
	{		
		// Uses getMessage rather than msg, so masking applies here too: code 909100 in mode 3
		// gives "[OZPolicyException   Code : 909100, Error Message :    ]".
		StringBuffer buf = new StringBuffer() ;
		buf.append("[OZPolicyException") ;
		buf.append("   Code : ") ;
		buf.append(errcode) ;
		buf.append(", Error Message : ") ;
		buf.append(getMessage()) ;
		buf.append(" ]") ;
		return buf.toString() ;		
	}
	
	/**
	 * getMessage
	 */
	public String getMessage()
	{
		return ExceptionFactory.maskMessage(msg);
	}
	
	public static int CODE_ONE = 909100 ;
	public static int CODE_TWO = 909101 ;
	public static int CODE_THREE = 909102 ;
	public static int CODE_FOUR = 909103 ;
	public static int CODE_FIVE = 909104 ;
	public static int CODE_SIX = 909105 ;
	public static int CODE_SEVEN = 909106 ;
	public static int CODE_EIGHT = 909107 ;
	public static int CODE_NINE = 909108 ;
}
