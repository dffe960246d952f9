package oz.script.js.constant;

import java.sql.ResultSet;

/**
 * Script constants for the result set type, concurrency and holdability that OZDBConnection's
 * CreateStatement and PrepareStatement take.
 */
public class OZJSResultSetConst {
	/**
	 * Copied from java.sql.ResultSet, so a script passes the JDBC values unchanged; e.g.
	 * TYPE_FORWARD_ONLY is 1003 and CONCUR_READ_ONLY is 1007.
	 */
	public final int TYPE_FORWARD_ONLY = ResultSet.TYPE_FORWARD_ONLY;
	public final int TYPE_SCROLL_INSENSITIVE = ResultSet.TYPE_SCROLL_INSENSITIVE;
	public final int TYPE_SCROLL_SENSITIVE = ResultSet.TYPE_SCROLL_SENSITIVE;
	public final int CONCUR_READ_ONLY = ResultSet.CONCUR_READ_ONLY;
	public final int CONCUR_UPDATABLE = ResultSet.CONCUR_UPDATABLE;
	public final int HOLD_CURSORS_OVER_COMMIT = ResultSet.HOLD_CURSORS_OVER_COMMIT;
	public final int CLOSE_CURSORS_AT_COMMIT = ResultSet.CLOSE_CURSORS_AT_COMMIT;
}
