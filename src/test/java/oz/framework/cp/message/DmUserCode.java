package oz.framework.cp.message;

import com.ralreto.log4oz.OZLog;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import oz.framework.db.OZConnection;
import oz.udl.OZRDBLogTarget;
import oz.udl.OZUDSLogTarget;
import oz.udl.OZUserDefinedLogTarget;
import oz.udl.OZUserDefinedLogger;
import oz.uds.OZUserDataStore;
import oz.uds.rs.ArrResultSet;

/**
 * A user's code as the test .odi and ozudl.properties name it: a user data store whose rows are
 * the words of its query, and a user-defined logger that keeps what it is told.
 */
public class DmUserCode implements OZUserDataStore, OZUserDefinedLogger {

	/**
	 * Static and shared by every logger instance. Writers lock on the list itself, and readers
	 * should too.
	 */
	static final List<String> traced = new ArrayList<String>();

	public void init() {
	}

	public ResultSet getResultSet(String query) {
		// Example: "a  b\tc" gives three rows a, b, c. A blank query still gives one row holding
		// "".
		String[] words = query.trim().split("\\s+");
		String[][] rows = new String[words.length][];
		for (int i = 0; i < words.length; i++)
			rows[i] = new String[] { words[i] };
		return new ArrResultSet(new String[] { "word" }, new int[] { java.sql.Types.VARCHAR }, rows);
	}

	public void freeResultSet(ResultSet rs) {
	}

	public void close() {
	}

	public String getOZDBAlias() {
		return "";
	}

	public void init(OZConnection conn, OZLog log) {
	}

	public void traceLog(OZUserDefinedLogTarget target, OZConnection conn, OZLog log) {
		synchronized (traced) {
			// Targets of any other type are ignored.
			if (target instanceof OZRDBLogTarget)
				traced.add(((OZRDBLogTarget) target).getDataSetName() + ": " + ((OZRDBLogTarget) target).getDBExecuteQuery());
			else if (target instanceof OZUDSLogTarget)
				traced.add(((OZUDSLogTarget) target).getExecuteCommand());
		}
	}
}
