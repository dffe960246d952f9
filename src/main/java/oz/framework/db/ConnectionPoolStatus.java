/*
 * Reports a pool's health and connection counts and carries them across the OZ data streams.
 */
package oz.framework.db;

import java.io.IOException;
import java.io.Serializable;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;

public class ConnectionPoolStatus implements Serializable
{
	/**
	 * getStatusString treats any value other than OK and DRIVER_ERROR, CONNECTION_ERROR included,
	 * as a failed initial connection.
	 */
	public static final int OK = 1;
	public static final int DRIVER_ERROR = -1;
	public static final int CONNECTION_ERROR = -2;
	private int status = ConnectionPoolStatus.OK;
	private String errorMessage = "";
	/**
	 * These counts are package-private with no setters, so code in this package sets them
	 * directly.
	 */
	int freeConnectionCount;
	int checkedOutConnectionCount;

	void setStatus(int st)
	{
		this.status = st;
	}

	void recordError(Throwable e)
	{
		// Stores the class name and message, for example java.sql.SQLException : Login failed; the
		// message part can print as null.
		this.errorMessage = e.getClass().getName() + " : " + e.getMessage();
	}

	public String getStatusString()
	{
		if (status == OK){
			return "OK";
		} else if (status == DRIVER_ERROR) {
			return "Fail to load or register JDBC driver";
		} else {
			return "Fail to make initial connection";
		}
	}

	public int getStatus()
	{
		return this.status;
	}

	public int getFreeConnectionCount()
	{
		return this.freeConnectionCount;
	}

	public int  getCheckedOutConnectionCount()
	{
		return this.checkedOutConnectionCount;
	}

	public String  getErrorMessage()
	{
		return this.errorMessage;
	}

	/**
	 * The field order of status, message, free count and checked-out count must match write.
	 */
	public void read(OZDataInputStream in) throws IOException
	{
		status = in.readInt();
		errorMessage = in.readString();
		freeConnectionCount = in.readInt();
		checkedOutConnectionCount = in.readInt();
	}

	public void write(OZDataOutputStream out) throws IOException
	{
		out.writeInt(status);
		out.writeString(errorMessage);
		out.writeInt(freeConnectionCount);
		out.writeInt(checkedOutConnectionCount);
	}
}
