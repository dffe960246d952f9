package oz.framework.policy;

/**
 * 사용자 보안 파라미터 처리 중 발생하는 익셉션
 */
public class OZUserSecurityParamterException extends Exception
{
	private String message = "";

	/**
	 * 생성자.
	 * @param message {@link Exception#Exception(String) Exception(message)} 생성자 참조
	 */
	public OZUserSecurityParamterException(String message)
	{
		super(message);
		// The message is also kept locally so toString and getMessage can pass the raw text
		// through maskMessage under the current mode.
		this.message = message;
	}

	/**
	 * @see Exception#toString()
	 */
	public String toString()
	{
		return ExceptionFactory.maskMessage(message);
	}

	/**
	 * @see Exception#getMessage()
	 */
	public String getMessage()
	{
		return ExceptionFactory.maskMessage(message);
	}
}
