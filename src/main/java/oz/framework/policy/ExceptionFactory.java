/*
 * Builds bind and CP exceptions and masks messages according to the static mode, which is shared
 * by the whole process. Bind exceptions read mode: 2 blanks the status and drops the cause, 3 also
 * blanks the message, and any other value keeps everything. In both factories, a NoLoggable cause
 * selects the no-log subclass. maskMessage changes the text only in mode 3.
 */
package oz.framework.policy;

import com.ralreto.log4oz.NoLoggable;

import oz.dm.OZBindException;
import oz.dm.OZNoLogBindException;
import oz.framework.cp.NoLogCPException;
import oz.framework.cp.OZCPException;

public class ExceptionFactory
{
	//배포용 메시지를 생성하지 않는 모드
	public static int mode = 1;
	//배포용 메시지를 생성하는 모드
	public static int modeAlt = 2;
	
	public static OZBindException createBindException(int type, String status, String message, Throwable th) {
		switch (mode) {
			//배포용 메시지를 생성
			case 2 : {
				return new OZBindException(type, "", message, null);
			}
			case 3 : {
				return new OZBindException(type, "", "", null);
			}
			default: {
				if(th != null && th instanceof NoLoggable) {
					return new OZNoLogBindException(type, status, message, th);
				} else {
					return new OZBindException(type, status, message, th);
				}
			}
		}
	}
	
	public static OZBindException createBindException(int type, String status, String message) {
		return createBindException(type, status, message, null);
	}
	
	
	public static OZBindException createBindException(String status, String msg, Throwable th) {
		// Overloads without a type pass -1905, and those without a cause pass null, so every call
		// ends in the four-argument method.
		return createBindException(-1905, status, msg, th);
	}
	
	public static OZBindException createBindException(String status, String msg) {
		return createBindException(-1905, status, msg, null);
	}
	
	public static OZBindException createBindException(String msg) {
		return createBindException(-1905, "", msg, null);
	}
	
	
	public static OZCPException createCPException(int type, String message, Throwable th) {
		if(th != null && th instanceof NoLoggable) {
			// Here the cause only picks the class: it is not passed on, and mode is not read.
			return new NoLogCPException(type, message);
		} else {
			return new OZCPException(type, message);
		}
	}
	
	
	/**
	 * 현재 모드에 맞게 메시지를 가린다.
	 */
	public static String maskMessage(String msg) {		
		switch (ExceptionFactory.mode) {
			//배포용 메시지를 생성
			case 2 : {
				return msg;
			}
			case 3 : {
				return "  ";
			}
			default: {
				return msg;
			}
		}
	}
}
