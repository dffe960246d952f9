/*
 * Checked exception carrying an integer code (0 unless given) and a message that getMessage and
 * toString both pass through ExceptionFactory.maskMessage on every call.
 */
package oz.framework.cache;

import oz.framework.policy.ExceptionFactory;

public class CacheException extends Exception{

	private String message = "";
	private int code = 0;
	
	public CacheException(String msg){
		this.message = msg;
	}
	
	public CacheException(int code, String msg){
		this.message = msg;
		this.code = code;
	}
	
	public int getCode(){
		return code;
	}
	
	@Override
	public String toString(){
		return ExceptionFactory.maskMessage(message);
	}
	
	@Override
	public String getMessage(){
		return ExceptionFactory.maskMessage(message);
	}
	
}
