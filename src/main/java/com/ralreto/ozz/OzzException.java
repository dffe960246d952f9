/*
 * An exception that carries a detail text and an error code. The code indexes a fixed table of
 * message names, and getMessage puts the formatted detail and code ahead of the superclass
 * message.
 */
package com.ralreto.ozz;

import com.ralreto.ForcsException;

public class OzzException extends ForcsException {

	private String detail= "";
	private static String[] ERROR_MESSAGES = {
		"UNKNOWN ERROR",
		"PASSWORD INCORECT",
		"CORUPT FILE",
		"FORM IS EDITED",
		"DATA IS EDITED",
		"MODI IS EDITED",
		"PARAMETER IS EDITED",
		"IO ERROR",
		"NOT OZZ FILE"
		};

	private int errorCode = 0;

	public OzzException(){
	}

	public OzzException(String detail,int errorCode){
		setDetail(detail);
		setErrorCode(errorCode);
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	/**
	 * errorCode must be within the nine-entry table, 0 to 8, or the lookup throws. For example,
	 * code 7 gives "IO ERROR(7)".
	 */
	public String formatError(){
		return detail + "\nERROR CODE : " + ERROR_MESSAGES[errorCode] + "("+errorCode+")" ;
	}

	@Override
	public String getMessage(){
		return formatError() +"\n"+super.getMessage();
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}


}
