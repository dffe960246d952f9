/*
 * Stand-in for the ClearQuest client library (com.rational.clearquest.cqjni), which no registry
 * serves: only the members the project calls. It queries a small store of its own: a directory
 * (system property cqjni.store, default ./cqstore) with one folder per schema and database, and in
 * it one CSV file per record type (Entity.csv: a header "name:TYPE,..." with TYPE CHAR,
 * LONGVARCHAR, INT or DATE, then the records), users.properties (user=password) and stored
 * queries and charts (workspace/NAME.query: entity=, fields=a,b, sort=a:asc).
 */
package com.rational.clearquest.cqjni;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** A logged-on session on one database of the store. */
public class CQSession {

    private File database;

    public void UserLogon(String user, String password, String db, String schema) throws CQException {
        File root = new File(System.getProperty("cqjni.store", "cqstore"));
        File dir = new File(new File(root, schema == null ? "" : schema), db == null ? "" : db);
        if (!dir.isDirectory())
            throw new CQException("No database '" + db + "' in schema '" + schema + "' at " + root.getAbsolutePath());
        File users = new File(dir, "users.properties");
        // Without a users.properties file, any user and password log on, whereas the real library
        // always has the database check them.
        if (users.isFile()) {
            Properties p = new Properties();
            try (InputStream in = new FileInputStream(users)) {
                p.load(in);
            } catch (IOException e) {
                throw new CQException("Can't read " + users + ": " + e.getMessage());
            }
            String expected = p.getProperty(user == null ? "" : user);
            if (expected == null || !expected.equals(password == null ? "" : password))
                throw new CQException("Logon failed for user '" + user + "'");
        }
        database = dir;
    }

    File database() throws CQException {
        if (database == null)
            throw new CQException("The session is not logged on");
        return database;
    }

    void logoff() {
        database = null;
    }

    /** A query on one record type. */
    public CQQueryDef BuildQuery(String entity) throws CQException {
        database();
        return new CQQueryDef(entity);
    }

    public CQResultSet BuildResultSet(CQQueryDef def) throws CQException {
        return new CQResultSet(database(), def);
    }

    /** A query written as "SELECT a,b|* FROM Entity [WHERE f = 'v' [AND ...]] [ORDER BY f [DESC]]". */
    public CQResultSet BuildSQLQuery(String sql) throws CQException {
        // Only "SELECT ... FROM one record type" with AND-joined comparisons and ORDER BY can be
        // read here, whereas the real library passes the SQL text on to the database.
        return new CQResultSet(database(), CQQueryDef.parse(sql));
    }

    public CQWorkSpaceMgr GetWorkSpace() throws CQException {
        return new CQWorkSpaceMgr(new File(database(), "workspace"));
    }
}
