/*
 * Sends an error code and message back, either as a SOAP fault or in the binary protocol. Its body
 * is just code and message, with no class name, environment or type.
 */
package oz.framework.cp.message;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.ws.SoapFaultWriter;

public class OZCPExceptionMessage extends OZCPResponseAbstract {
	
	private String message;
	/**
	 * Every constructor overwrites this, so an instance starts with 0 or the given code.
	 */
	private int code = -1905;

	public OZCPExceptionMessage() {
		code = 0;
		message = "";
	}

	public OZCPExceptionMessage(String msg) {
		code = 0;
		message = msg;
	}

	public OZCPExceptionMessage(int code, String msg) {
		this.code = code;
		this.message = msg;
	}

	public String getMessage() {
		return this.message;
	}

	public int getCode() {
		return this.code;
	}

	@Override
	public void read(OZDataInputStream in) throws IOException {			
		code = in.readInt();
		message = in.readString();
	}

	@Override
	public void write(OZDataOutputStream out) throws IOException {
		// Service types ending in XML get a SOAP fault written as UTF-8 straight to the underlying
		// stream; others get code then message, with null sent as an empty string.
		if ( this.getServiceType().endsWith("XML") ){
			OutputStream os = out.getOriginalOutputStream();
			OutputStreamWriter writer = new OutputStreamWriter(os,"UTF-8");
			new SoapFaultWriter().writeFault(writer,this.code,this.message);
		}else{
			out.writeInt(code);
			out.writeString( message == null ? "" : message );
			out.flush();
		}
		
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("[Exception Message :: ");
		buf.append(" ErrCode=").append(code);
		buf.append(" Message= ").append(message);
		buf.append(" }");
		return buf.toString();
	}

}
