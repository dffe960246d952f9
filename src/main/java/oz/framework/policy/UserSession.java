package oz.framework.policy;

public class UserSession
{
	protected String user ;
	
	protected String sessionId ;
	
	/**
	 * Package-private, unlike user and sessionId.
	 */
	long timeStamp ;
	
	/**
	 * @param timeStamp
	 */
	public void setTimeStamp(long timeStamp)
	{
		this.timeStamp = timeStamp ;		
	}
	
	/**
	 * Timestamp
	 * @return timeStamp
	 */
	public long getTimeStamp()
	{
		return timeStamp ;
	}
	
	public void setUser(String user)
	{
		this.user = user ;
	}	
	
	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId ;
	}
	
	/**
	 * user와 sessionId를 ":::"로 이은 키를 반환한다.
	 * @return String
	 */
	public String getCombinedKey()
	{
		// Example: user "kim" and sessionId "A1" give "kim:::A1"; a null field becomes "null".
		return this.user + ":::" + this.sessionId ;
	}
	
	/**
	 * 
	 * @param user
	 * @param sessionId
	 * @return String
	 */
	public static String combine(String user, int sessionId)
	{
		// Takes an int sessionId, so it matches getCombinedKey only when the stored id is that
		// number in decimal.
		return user + ":::" + sessionId ;
	}
		
}
