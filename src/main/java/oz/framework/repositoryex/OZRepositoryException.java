/*
 * Exception carrying its own message text and an integer error code. getMessage and toString both
 * return the stored text after ExceptionFactory.maskMessage. The two-argument constructor also
 * shortens the text at a "//" through getMessage(String).
 */
package oz.framework.repositoryex;

import oz.framework.policy.ExceptionFactory;

public class OZRepositoryException extends Exception {
	private String message = "";
	private int errorCode = 0;

	/**
	 * Stores the text as given, with the error code left at 0.
	 */
	public OZRepositoryException(String message){
		super();
		this.message = message;
	}

	/**
	 * getMessage(String) runs while this.message is still the empty default.
	 */
	public OZRepositoryException(int errorCode,String message){
		super();
		this.errorCode = errorCode;
		this.message = getMessage(message);
	}

	public int getErrorCode(){
		return errorCode;
	}
	public String toString(){
		return ExceptionFactory.maskMessage(message);
	}

	/**
	 * super() was given no text, so this override is what supplies the masked message.
	 */
	public String getMessage(){
		return ExceptionFactory.maskMessage(message);
	}

	private static String httpPrefix="http://";
	private static String httpsPrefix="https://";
	private static String doubleSlash="//";
	public String getMessage(String message){
		int index=0;
		if(message.indexOf(httpPrefix)>0 || message.indexOf(httpsPrefix)>0)
		{
			int start_index=0;
			if(this.message.indexOf(httpPrefix)>0)
			{
				start_index=this.message.indexOf(httpPrefix)+8;
			}
			else{
				start_index=this.message.indexOf(httpsPrefix)+8;
			}
			index=this.message.indexOf(doubleSlash, start_index+8);
		}
		else{index=message.indexOf(doubleSlash);}
		String newMessage;
		if(index>0){
			newMessage=message.substring(0,index);
		}else{
			newMessage=message;
		}
		return newMessage;
	}

}
