/*
 * Command-line tool that copies the built-in HSQLDB file repository into another JDBC database.
 * main checks its arguments into static fields, and the constructor then runs convert at once.
 * convert opens both connections, checks that no target table name is taken, creates every table
 * with its indexes, copies the rows table by table, and commits the target only at the end. On
 * failure it rolls back and, for Oracle drivers, drops the tables it created.
 */
package oz.framework.repositoryex.adapter;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.Enumeration;
import java.util.Hashtable;

import oz.framework.repositoryex.adapter.rdb.TableSchemas;
import oz.util.StringUtil2;

public class BuiltinToRDBConvert {

	/**
	 * Building the object runs the whole conversion, so the static settings must already be set,
	 * as main does.
	 */
	public BuiltinToRDBConvert() {
		convert();
	}

	public static String ROOT_PATH = "";
	public static String DRIVER = "";
	public static String URL = "";
	public static String ID = "";
	public static String PWD = "";
	/**
	 * SQL type put in place of any column whose schema type is DATE; main defaults it to "DATE".
	 */
	public static String DATE_FIELD = "";

	public static final String BUILTIN_DBNAME = "db_file";

	/**
	 * Names of tables created in this run, for dropTables; the values are unused, and Hashtable
	 * keys give no set drop order.
	 */
	private Hashtable createdTables = new Hashtable();

	public void convert() {
		Connection builtin = null;
		Connection rdb = null;

		try {
			// One trailing separator is removed so the URL has a single "/" before db_file, e.g.
			// "C:\repo\" gives "jdbc:hsqldb:C:\repo/db_file".
			if (ROOT_PATH.endsWith("/")) {
				ROOT_PATH = ROOT_PATH.substring(0, ROOT_PATH.length() - 1);
			}
			if (ROOT_PATH.endsWith("\\")) {
				ROOT_PATH = ROOT_PATH.substring(0, ROOT_PATH.length() - 1);
			}
			String bdb_url = "jdbc:hsqldb:" + ROOT_PATH + "/" + BUILTIN_DBNAME;
			Class.forName("org.hsqldb.jdbcDriver");
			builtin = DriverManager.getConnection(bdb_url, "sa", "");
			Class.forName(DRIVER);
			rdb = DriverManager.getConnection(URL, ID, PWD);
			// Auto-commit is off so every insert stays in one transaction until all tables are
			// copied.
			rdb.setAutoCommit(false);

			createTables(rdb);
			System.out.println("");
			copyTables(builtin, rdb);

			System.out.println("");
			rdb.commit();
			System.out
					.println("Builtin repository to RDB repository convert ok.");

		} catch (Exception ex) {
			if (builtin != null) {
				try {
					builtin.rollback();
				} catch (Exception ign) {
				}
			}
			if (rdb != null) {
				try {
					rdb.rollback();
				} catch (Exception ign) {
				}
			}
			// Oracle commits DDL implicitly, so rollback cannot undo the create table statements
			// and the tables are dropped instead. If the target connection never opened,
			// createdTables is empty and nothing is dropped.
			if (DRIVER.toLowerCase().indexOf("oracle") >= 0) {
				dropTables(rdb);
			}
			ex.printStackTrace();
		} finally {
			if (builtin != null) {
				try {
					builtin.close();
				} catch (Exception ign) {
				}
			}
			if (rdb != null) {
				try {
					rdb.close();
				} catch (Exception ign) {
				}
			}
		}
	}

	/**
	 * Each dropTable catches and prints its own failure, so the remaining tables are still tried.
	 */
	private void dropTables(Connection rdb) {
		Enumeration keys = createdTables.keys();
		while (keys.hasMoreElements()) {
			dropTable(rdb, (String) keys.nextElement());
		}
	}

	private void dropTable(Connection rdb, String table) {
		Statement stmt = null;

		try {
			stmt = rdb.createStatement();
			String sql = "drop table " + table + " cascade constraints";
			System.out.println(sql);
			stmt.executeUpdate(sql);

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception ign) {
				}
			}
		}
	}

	/**
	 * Names must match those in createTables, since rows go into tables that already exist.
	 */
	private void copyTables(Connection builtin, Connection rdb)
			throws Exception {
		copyTable(builtin, rdb, TableSchemas.SYSTEM_TABLE[0]);
		copyTable(builtin, rdb, TableSchemas.ITEM_TABLE[0]);
		copyTable(builtin, rdb, TableSchemas.ITEM_HISTORY_EX_TABLE[0]);
		copyTable(builtin, rdb, TableSchemas.CATEGORY_TABLE[0]);
		copyTable(builtin, rdb, TableSchemas.GROUP_TABLE[0]);
		copyTable(builtin, rdb, TableSchemas.USER_TABLE[0]);
		copyTable(builtin, rdb, "oz_perm_item");
		copyTable(builtin, rdb, "oz_perm_category");
		copyTable(builtin, rdb, "oz_perm_user");
		copyTable(builtin, rdb, "oz_perm_group");
	}

	private void copyTable(Connection builtin, Connection rdb, String table)
			throws Exception {

		PreparedStatement prepare = null;
		Statement stmt = null;
		try {
			stmt = builtin.createStatement();
			// The insert has no column list, so values go in by position, and the source's column
			// order must match the order createTable used.
			ResultSet rs = stmt.executeQuery("select * from " + table);
			ResultSetMetaData md = rs.getMetaData();

			int columnsNum = md.getColumnCount();

			String[] columns = new String[columnsNum];
			int[] columnTypes = new int[columnsNum];
			for (int i = 0; i < columnsNum; i++) {
				columns[i] = md.getColumnLabel(i + 1);
				columnTypes[i] = md.getColumnType(i + 1);
			}

			// One "?" plus one ", ? " for each further column, e.g. 3 columns give "insert into t
			// values ( ?, ? , ? )".
			String sql = "insert into " + table + " values ( ?";
			for (int i = 0; i < columnsNum - 1; i++) {
				sql += ", ? ";
			}
			sql += ")";

			prepare = rdb.prepareStatement(sql);
			while (rs.next()) {
				for (int i = 0; i < columnsNum; i++) {
					copyValue(rs, columnTypes[i], i + 1, prepare);
				}
				prepare.executeUpdate();
			}
			System.out.println("table=" + table + " data transer ok.");
		} catch (Exception e) {
			// Printed, then rethrown so that convert rolls back.
			e.printStackTrace();
			throw e;
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception ign) {
				}
			}
			if (prepare != null) {
				try {
					prepare.close();
				} catch (Exception ign) {
				}
			}
		}
	}

	/**
	 * Only INTEGER, DATE, TIME and TIMESTAMP keep their type; every other column, other numeric
	 * types included, is copied as a string.
	 */
	private void copyValue(ResultSet rs, int type, int index,
			PreparedStatement prepare) throws Exception {
		switch (type) {
		case Types.INTEGER:
			prepare.setInt(index, rs.getInt(index));
			// getInt returns 0 for SQL NULL, so wasNull is checked to write NULL instead of 0.
			if (rs.wasNull()) {
				prepare.setNull(index, Types.INTEGER);
			}
			break;
		case Types.DATE:
			prepare.setDate(index, rs.getDate(index));
			break;
		case Types.TIME:
			prepare.setTime(index, rs.getTime(index));
			break;
		case Types.TIMESTAMP:
			prepare.setTimestamp(index, rs.getTimestamp(index));
			break;
		default:
			prepare.setString(index, rs.getString(index));
			break;
		}
	}

	private void createTables(Connection rdb) throws Exception {
		// Runs first so that a name clash stops the run before any table is created.
		checkTableNames(rdb);
		createTable(rdb, TableSchemas.SYSTEM_TABLE);
		createTable(rdb, TableSchemas.ITEM_TABLE);
		createTable(rdb, TableSchemas.ITEM_HISTORY_EX_TABLE);
		createTable(rdb, TableSchemas.CATEGORY_TABLE);
		createTable(rdb, TableSchemas.GROUP_TABLE);
		createTable(rdb, TableSchemas.USER_TABLE);
		// One shared schema array serves all four permission tables: only element 0, the name, is
		// overwritten each time. The static array is left holding "oz_perm_group".
		TableSchemas.PERMISSION_TABLE[0] = "oz_perm_item";
		createTable(rdb, TableSchemas.PERMISSION_TABLE);
		TableSchemas.PERMISSION_TABLE[0] = "oz_perm_category";
		createTable(rdb, TableSchemas.PERMISSION_TABLE);
		TableSchemas.PERMISSION_TABLE[0] = "oz_perm_user";
		createTable(rdb, TableSchemas.PERMISSION_TABLE);
		TableSchemas.PERMISSION_TABLE[0] = "oz_perm_group";
		createTable(rdb, TableSchemas.PERMISSION_TABLE);
	}

	/**
	 * fields[0] is the table name, followed by name/type pairs; e.g. {"t","id","INT","d","DATE"}
	 * with DATE_FIELD "TIMESTAMP" gives "create table t(id INT, d TIMESTAMP)".
	 */
	private void createTable(Connection rdb, String[] fields) throws Exception {
		Statement stmt = null;
		try {
			stmt = rdb.createStatement();
			String sql = "create table " + fields[0];
			sql += "(";
			for (int i = 1; i < fields.length; i += 2) {
				String name = fields[i];
				String type = fields[i + 1];
				if ("DATE".equalsIgnoreCase(type)) {
					sql += name + " " + DATE_FIELD;
				} else {
					sql += name + " " + type;
				}
				if (i + 2 < fields.length) {
					sql += ", ";
				}
			}
			sql += ")";
			System.out.println(sql);
			stmt.executeUpdate(sql);
			// Recorded right after the create succeeds and before the indexes, so an index failure
			// still lets the Oracle path drop the table.
			createdTables.put(fields[0], "");

			if (fields[0].equals("oz_item") || fields[0].equals("oz_category")
					|| fields[0].equals("oz_user")
					|| fields[0].equals("oz_group")) {
				// The first 7 characters form the index prefix, e.g. "oz_category" gives
				// "oz_cate_idx_id" and "oz_group" gives "oz_grou_idx_id".
				String prefix = fields[0].substring(0, 7);
				stmt.executeUpdate("CREATE INDEX " + prefix + "_idx_id ON "
						+ fields[0] + "  (id)");
				stmt.executeUpdate("CREATE INDEX " + prefix + "_idx_p_id ON "
						+ fields[0] + "  (p_id)");
				stmt.executeUpdate("CREATE INDEX " + prefix + "_idx_fpath ON "
						+ fields[0] + "  (full_path)");
			}
			if (fields[0].equals("oz_item") || fields[0].equals("oz_category")
					|| fields[0].equals("oz_group")) {
				String prefix = fields[0].substring(0, 7);
				stmt.executeUpdate("CREATE INDEX " + prefix + "_u_id ON "
						+ fields[0] + "  (u_id)");
			}
			if (fields[0].startsWith("oz_perm")) {
				// The first 12 characters form the prefix, e.g. "oz_perm_category" gives
				// "oz_perm_cate_eid"; a table name shorter than 12 would throw
				// StringIndexOutOfBoundsException.
				String prefix = fields[0].substring(0, 12);
				stmt.executeUpdate("CREATE INDEX " + prefix + "_eid ON "
						+ fields[0] + "  (executer_id)");
				stmt.executeUpdate("CREATE INDEX " + prefix + "_oid ON "
						+ fields[0] + "  (object_id)");
			}
			if (fields[0].equals("oz_category") || fields[0].equals("oz_group")) {
				String prefix = fields[0].substring(0, 7);
				stmt.executeUpdate("CREATE INDEX " + prefix + "_lft ON "
						+ fields[0] + "  (lft)");
				stmt.executeUpdate("CREATE INDEX " + prefix + "_rgt ON "
						+ fields[0] + "  (rgt)");
			}

		} catch (Exception ex) {
			throw ex;
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception ign) {
				}
			}
		}
	}

	private void checkTableNames(Connection rdb) throws Exception {
		ResultSet rs = null;
		Statement stmt = null;
		try {
			// Null catalog and schema patterns do not narrow the search, so a matching table or
			// view in any visible schema stops the run.
			rs = rdb.getMetaData().getTables(null, null, null,
					new String[] { "TABLE", "VIEW" });
			while (rs.next()) {
				// Column 3 of the getTables result is TABLE_NAME, and the comparison ignores case.
				String name = rs.getString(3);
				if (TableSchemas.SYSTEM_TABLE[0].equalsIgnoreCase(name)
						|| TableSchemas.ITEM_TABLE[0].equalsIgnoreCase(name)
						|| TableSchemas.ITEM_HISTORY_EX_TABLE[0]
								.equalsIgnoreCase(name)
						|| TableSchemas.CATEGORY_TABLE[0]
								.equalsIgnoreCase(name)
						|| TableSchemas.GROUP_TABLE[0].equalsIgnoreCase(name)
						|| TableSchemas.USER_TABLE[0].equalsIgnoreCase(name)
						|| "oz_perm_item".equalsIgnoreCase(name)
						|| "oz_perm_category".equalsIgnoreCase(name)
						|| "oz_perm_user".equalsIgnoreCase(name)
						|| "oz_perm_group".equalsIgnoreCase(name)) {
					throw new Exception("already " + name + "table name is exist.");
				}
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			if (rs != null) {
				rs.close();
			}
			rs = null;
			stmt = null;
		}
	}

    /**
     * Arguments are path, driver class, JDBC URL, user and password, plus an optional date type;
     * fewer than five makes args[i] throw ArrayIndexOutOfBoundsException, which is caught below
     * and printed.
     */
    public static void main(String[] args) {
    	try {
    		if(args==null){
    			throw new NullPointerException("arguments is null.");
    		}
    		if(StringUtil2.isNullOrEmpty(args[0])){
    			throw new NullPointerException("path arguments is null or empty.");
    		}
    		if(StringUtil2.isNullOrEmpty(args[1])){
    			throw new NullPointerException("driver arguments is null or empty.");
    		}
    		if(StringUtil2.isNullOrEmpty(args[2])){
    			throw new NullPointerException("url arguments is null or empty.");
    		}
    		if(StringUtil2.isNullOrEmpty(args[3])){
    			throw new NullPointerException("userid arguments is null or empty.");
    		}
    		if(StringUtil2.isNullOrEmpty(args[4])){
    			throw new NullPointerException("password arguments is null or empty.");
    		}

        	ROOT_PATH = args[0];
        	DRIVER = args[1];
        	URL = args[2];
        	ID = args[3];
        	PWD = args[4];

        	// A missing sixth argument throws here, and the catch falls back to "DATE" just as an
        	// empty one does.
        	try{
        		if(StringUtil2.isNullOrEmpty(args[5])){
        			DATE_FIELD = "DATE";

        		}else{
        			DATE_FIELD = args[5];
        		}

        	}catch(Exception e){
        		DATE_FIELD = "DATE";
        	}

			// Errors inside convert are printed there and not passed back here.
			new BuiltinToRDBConvert();

    	}catch(Throwable th){
    		th.printStackTrace();
    	}
    }

}
