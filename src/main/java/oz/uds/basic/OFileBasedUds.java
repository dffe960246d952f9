/*
 * Loads a serialized Java object from a file and hands it to the subclass's getResultSet(Object)
 * to build a result. The command is trimmed by processCommand and prefixed with getFileRoot, and
 * the whole path is trimmed again. With the default empty root, " rows.ser " opens "rows.ser".
 */
package oz.uds.basic;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.ResultSet;

public abstract class OFileBasedUds extends DefaultUserDataStore {
	public ResultSet getResultSet(String cmd)
		throws oz.uds.OZUserDataStoreException {
		if (log)
			log("############### getResultSet ##################");
		return getResultSet(getRawData(cmd));
	}

	protected abstract ResultSet getResultSet(Object robj)
		throws oz.uds.OZUserDataStoreException;

	public Object getRawData(String cmd) throws oz.uds.OZUserDataStoreException {
		cmd = processCommand(cmd);
		return getObject((this.getFileRoot() + cmd).trim());
	}

	protected Object getObject(String fname)
		throws oz.uds.OZUserDataStoreException {
		if (log) {
			log("========스트림 받기 시작=======");
			log("FileName : " + fname);
		}
		Object result = null;
		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(new FileInputStream(fname));
			result = ois.readObject();
		} catch (IOException io) {
			// Any I/O failure, including a corrupt stream, is reported as FileNotFound. Stack
			// traces go to ps even when log is off.
			io.printStackTrace(ps);
			throw new oz.uds.OZUserDataStoreException(
				"[UDS]FileNotFound : " + io.getMessage());
		} catch (ClassNotFoundException cl) {
			cl.printStackTrace(ps);
			throw new oz.uds.OZUserDataStoreException(
				"[UDS]ClassNotFound : " + cl.getMessage());
		} finally {
			try {
				if (ois != null)
					ois.close();
				ois = null;
			} catch (IOException irr) {
			}
			//무시한다.
		}
		return result;
	}
	
	protected String getFileRoot() {
		return "";
	}
}
