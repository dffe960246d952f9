/*
 * Reports the outcome of a script check: for the two check types the body is a success flag, and
 * only on failure does it add the error location and texts. write sends class name, environment,
 * type and body; read takes the stream from the environment onward and fills the same fields. On
 * success no error fields cross the wire, so read leaves them as they were.
 */
package oz.framework.cp.message;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

public class FrameworkResponseScript extends OZCPResponseAbstract implements OZFrameworkConst {

	/** Logging관련 **/
	protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".FrameworkResponseScript");
	
	/**
	 * The error fields matter only when success is false, and they travel in the order line,
	 * column, position, message, component name.
	 */
	protected String	error_msg;
	protected String	error_compname;
	protected int		error_beginLine;
	protected int		error_beginColumn;
	protected int		error_pos;
	
	protected boolean	success;
	
	protected int		type;
	
	
	public FrameworkResponseScript() {
		setClassName("oz.framework.cp.message.FrameworkResponseScript");
	}

	public String get_error_msg() {
		return error_msg;
	}

	public void set_error_msg(String error_msg) {
		this.error_msg = error_msg;
	}

	public String get_error_compname() {
		return error_compname;
	}

	public void set_error_compname(String error_compname) {
		this.error_compname = error_compname;
	}

	public int get_error_beginLine() {
		return error_beginLine;
	}

	public void set_error_beginLine(int error_beginLine) {
		this.error_beginLine = error_beginLine;
	}

	public int get_error_beginColumn() {
		return error_beginColumn;
	}

	public void set_error_beginColumn(int error_beginColumn) {
		this.error_beginColumn = error_beginColumn;
	}

	public int get_error_pos() {
		return error_pos;
	}

	public void set_error_pos(int error_pos) {
		this.error_pos = error_pos;
	}

	public boolean getSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	@Override
	public void read(OZDataInputStream in) throws IOException {
		try {	
			env.read(in);			
			this.setType( in.readInt() );
			switch( type ) {
				case SCRIPT_CHECK_RCOMP :
				case SCRIPT_CHECK_CALFIELD :
					success = in.readBoolean();
					// Example: false followed by 3, 12, 40, a message and a component name fills
					// all five fields; true stops right after the flag.
					if ( !success ) {
						error_beginLine = in.readInt();
						error_beginColumn = in.readInt();
						error_pos = in.readInt();
						error_msg = in.readString();
						error_compname = in.readString();
					}
					break;
			}		
		} catch (IOException ex) {
			// Like write, this logs the IOException and rethrows it to the caller.
			cat.error("Error occured during reading Message via networko", ex);
			throw ex;
		}
	}

	@Override
	public void write(OZDataOutputStream out) throws IOException {
		try {
			out.writeString(this.getClassName());
			env.write(out);
			out.writeInt(getType());
			
			switch( type ) {
				case SCRIPT_CHECK_RCOMP :
				case SCRIPT_CHECK_CALFIELD :
					out.writeBoolean(success);
					// This order must match read exactly, since the fields carry no tags.
					if ( !success ) {
						out.writeInt( error_beginLine );
						out.writeInt( error_beginColumn );						
						out.writeInt( error_pos );
						out.writeString( error_msg );
						out.writeString( error_compname );
					}
					break;
			}		
			out.flush();
		} catch (IOException ex) {
			cat.error("Error occured in writing Message on network", ex);
			throw ex;
		}
	}	

}
