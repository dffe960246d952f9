/*
 * Configures and opens a relational-database repository whose category, item and item-history
 * adapters also keep files under a second directory, the hybrid path. setProperty must run first:
 * it reads the paths, database alias and limits from the properties, creates both directories and
 * builds the db, dbtree and fu helpers that openRepository then uses. openRepository creates or
 * upgrades the schema through one connection and one statement, seeds root rows and built-in users
 * into new tables, and then installs the sub-adapters, pointing the three file-storing ones at
 * getHybridPath(). hybridPath is static, so every instance shares the value set last.
 */
package oz.framework.repositoryex.adapter.hybrid;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Vector;

import oz.external.login.OZRepositoryExternalLogin;
import oz.framework.cp.message.repository.OZCompatiblizer;
import oz.framework.db.OZConnection;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.repositoryex.adapter.rdb.FileItemRepository;
import oz.framework.repositoryex.adapter.rdb.FileRepository;
import oz.framework.repositoryex.adapter.rdb.NestedSetRepository;
import oz.framework.repositoryex.adapter.rdb.OZRDBRepositoryAdapter;
import oz.framework.repositoryex.adapter.rdb.RDBRepositoryAuth;
import oz.framework.repositoryex.adapter.rdb.RDBUserManager;
import oz.framework.repositoryex.adapter.rdb.RdbCategoryAdapter;
import oz.framework.repositoryex.adapter.rdb.RdbGroupAdapter;
import oz.framework.repositoryex.adapter.rdb.RdbItemHistoryAdapter;
import oz.framework.repositoryex.adapter.rdb.RdbRepository;
import oz.framework.repositoryex.adapter.rdb.RdbUserAdapter;
import oz.framework.repositoryex.adapter.rdb.RdbUserAdminAdapter;
import oz.framework.repositoryex.adapter.rdb.TableSchemas;
import oz.server.OZServer;
import oz.server.PathProperties;
import oz.util.SortProperties;
import oz.util.StringUtil2;

/**
 * RDB based repository adapter that keeps the category, item and item history files
 * under a separate hybrid path.
 */
public class OZHYBRIDRepositoryAdapter extends OZRDBRepositoryAdapter
{
    ///////////////////////////////////////////////////////
    // Member variables
    ///////////////////////////////////////////////////////
    private static String               hybridPath      = null;



    /**
        * Load the repository configuration from the given properties.
    */
    @Override
    public void         setProperty (SortProperties sProperty) throws OZRepositoryException
    {
        // Both paths fall back to the manager defaults when their property is absent and pass
        // through PathProperties.replaceOZHOME before use.
        ROOT_PATH = PathProperties.getInstance().replaceOZHOME(sProperty.getProperty ("REPOSITORY_FILE_PATH", OZRepositoryAdapterManager.DEFAULT_REPOSITORY_FILE_PATH));
        hybridPath = PathProperties.getInstance().replaceOZHOME(sProperty.getProperty ("REPOSITORY_HYBRID_FILE_PATH", OZRepositoryAdapterManager.DEFAULT_REPOSITORY_HYBRID_PATH));
        cat.debug ("Repository Root path is " + ROOT_PATH);
        cat.debug ("Repository Hybrid path is " + hybridPath);

        // In bare stand-alone mode the temp directory is the repository root itself; otherwise
        // REPOSITORY_TEMP_DIRECTORY or its default is used.
        if (OZServer.isBareStandAlone)
            OZRepositoryAdapterManager.setTempDirectory(ROOT_PATH);
        else
            OZRepositoryAdapterManager.setTempDirectory(PathProperties.getInstance().replaceOZHOME(sProperty.getProperty("REPOSITORY_TEMP_DIRECTORY", OZRepositoryAdapterManager.DEFAULT_REPOSITORY_TEMP_DIRECTORY)));
        cat.debug ("Repository Temp directory: '"+OZRepositoryAdapterManager.getTempDirectory() +"' ");

        // Paths are made to end in a slash so that names can be appended directly, e.g.
        // "/data/repo" becomes "/data/repo/".
        if(!ROOT_PATH.endsWith("/")) ROOT_PATH += "/";
        if(!hybridPath.endsWith("/")) hybridPath += "/";

        try
        {
            repositoryType = sProperty.getProperty ("REPOSITORY_TYPE");
            ALIAS = sProperty.getProperty ("REPOSITORY_DB_ALIAS");
            // A missing or empty alias throws 10610003, but the outer catch at the end of this
            // method rewraps it as 10601000, keeping only its message.
            if (ALIAS == null || "".equals(ALIAS)) throw new OZRepositoryException(10610003,"fatal: repository type is 'USER' but db alias name is not set.\nplease check 'REPOSITORY_USER_ALIAS' in repository.properites");

            String sTmpNumberDirectory = sProperty.getProperty("REPOSITORY_ITEM_NUMBER_PER_DIRECTORY", String.valueOf(defaultITEM_NUMBER_PER_DIRECTORY));
            try {
                // A value that is not an integer, e.g. "abc", throws here and the field falls back
                // to defaultITEM_NUMBER_PER_DIRECTORY.
                ITEM_NUMBER_PER_DIRECTORY = Integer.parseInt(sTmpNumberDirectory);
            } catch(Exception ex) {
                ITEM_NUMBER_PER_DIRECTORY = defaultITEM_NUMBER_PER_DIRECTORY;
                cat.warn("REPOSITORY_ITEM_NUMBER_PER_DIRECTORY can't parse Integer, so setting default value 500.");
            }

            String sTmpDayes = sProperty.getProperty("REPOSITORY_HISTORY_ITEM_VALID_DAYS", String.valueOf(defaultHISTORY_ITEM_VALID_DAYS));
            try {
                // Parsed the same way: on any parse failure the field falls back to
                // defaultHISTORY_ITEM_VALID_DAYS.
                HISTORY_ITEM_VALID_DAYS = Integer.parseInt(sTmpDayes);
            } catch(Exception ex) {
                HISTORY_ITEM_VALID_DAYS = defaultHISTORY_ITEM_VALID_DAYS;
                cat.warn("REPOSITORY_HISTORY_ITEM_VALID_DAYS can't parse Integer, so setting default value 30.");
            }

            // Only the text "false", in any case, turns permission checks off; any other value,
            // e.g. "no", gives the default.
            if( sProperty.getProperty("REPOSITORY_CHECK_USER_PERMISSION", String.valueOf(defaultREPOSITORY_CHECK_USER_PERMISSION)).equalsIgnoreCase("false") )
                REPOSITORY_CHECK_USER_PERMISSION = false;
            else
                REPOSITORY_CHECK_USER_PERMISSION = defaultREPOSITORY_CHECK_USER_PERMISSION;



            // These helpers are built before the directory checks below, so fu receives ROOT_PATH
            // as it stands here, before any fallback replaces it.
            db = new RdbRepository(cat, ALIAS);
            dbtree = new NestedSetRepository(cat, db);
            fu = new FileRepository(cat, ROOT_PATH, ITEM_NUMBER_PER_DIRECTORY, BUFFER);

            // If the root directory is missing and cannot be created, the default path is used
            // instead; the result of the second mkdirs is not checked.
            if (new File(ROOT_PATH).exists() == false) {
                if (new File(ROOT_PATH).mkdirs() == false ) {
                    cat.warn ("Fail to Make Repository Directory [" + ROOT_PATH + "] So use default path : "+OZRepositoryAdapterManager.DEFAULT_REPOSITORY_FILE_PATH);
                    ROOT_PATH = PathProperties.getInstance().replaceOZHOME(OZRepositoryAdapterManager.DEFAULT_REPOSITORY_FILE_PATH);
                    new File(ROOT_PATH).mkdirs();
                }
            }

            // Same fallback for the hybrid directory, except that the default is also written back
            // into sProperty so the caller's properties show the path in use.
            if (new File(hybridPath).exists() == false) {
                if (new File(hybridPath).mkdirs() == false ) {
                    cat.warn ("Fail to Make Repository Directory [" + hybridPath + "] So use default path : "+OZRepositoryAdapterManager.DEFAULT_REPOSITORY_HYBRID_PATH);
                    hybridPath = PathProperties.getInstance().replaceOZHOME(OZRepositoryAdapterManager.DEFAULT_REPOSITORY_HYBRID_PATH);
                    new File(hybridPath).mkdirs();
                    sProperty.setProperty ("REPOSITORY_HYBRID_FILE_PATH", OZRepositoryAdapterManager.DEFAULT_REPOSITORY_HYBRID_PATH);
                }
            }

            // Built-in guest access is switched on here whatever the properties say, and the value
            // is recorded in them; openRepository may turn it off again.
            _accessRDBGuest = true;
            sProperty.setProperty("REPOSITORY_RDB_BUILTIN_GUEST_ACCESS", "true");


            //
            //외부 사용자 인증 Login관련
            //
            String sClassName = "";
            // External login is on unless OZ_EXTERNAL_LOGIN.Active is "false"; when that property
            // is missing, it still needs a non-empty OZ_EXTERNAL_LOGIN.Class to stay on.
            _externalLogninActive = false;

            if("false".equalsIgnoreCase(sProperty.getProperty("OZ_EXTERNAL_LOGIN.Active"))) _externalLogninActive = false;
            else{
                _externalLogninActive = true;
                sClassName = sProperty.getProperty("OZ_EXTERNAL_LOGIN.Class");
                if(StringUtil2.isNullOrEmpty(sClassName)) _externalLogninActive = false;
            }

            if(_externalLogninActive){
                try{
                    // The class is loaded by name and built with its no-argument constructor; any
                    // failure is logged and turns external login off instead of failing setup.
                    externalLogin = (OZRepositoryExternalLogin)  Class.forName(sClassName).newInstance();
                }catch(Exception ex){
                    cat.error("OZ ExternalLogin class loading error : "+ex.getMessage(),ex);
                    _externalLogninActive = false;
                }
            }

        } catch (Exception e) {
            // Every failure in this block, including the alias check above, is rethrown as error
            // 10601000.
            cat.error (e.getMessage(), e);
            throw new OZRepositoryException (10601000, e.getMessage());
        }
    }


    /**
        * Open the repository and initialize its tables.
        *
        */
    @Override
    public void         openRepository () throws OZRepositoryException
    {
        Statement       stmt = null;
        OZConnection          conn = null;
        try {
            Vector      tables = null;
            try {
                // The table list is read once and passed to every checkTableCreate call below;
                // those calls treat a true result as "table just created" and seed rows only then.
                tables = db.listTableNames();
            } catch(Exception ex) {
                cat.error("fail to get repository table list", ex);
                throw new OZRepositoryException(10610004, "fail to get repository table list:"+ex.getMessage());
            }


            // bNewTotool marks a missing or pre-5 version, bExistResponsible a version below 5.1,
            // and bExistAuth a version below 5.2.
            boolean         bNewTotool = false;
            boolean         bExistResponsible = false;
            boolean         bExistAuth = false;

            conn = db.acquireConnection();
            stmt = conn.createStatement();
            String cmd = "";
            if (db.checkTableCreate (stmt, SYSTEM_TABLE, tables))
                db.runUpdate (stmt,"INSERT INTO oz_system VALUES('5.2.0101 20180814 15:30')");

            else
            {
                Vector      vecVersion = db.queryStringColumn (stmt, "SELECT version FROM oz_system");
                String      strVersionOld = null;
                if (vecVersion.size() > 0) strVersionOld = (String) vecVersion.elementAt(0);
                // Worked example: "5.1.0001 …" gives "5" (not below 5), then 5.1 (not below 5.1,
                // but below 5.2), so only bExistAuth is set; "4.x" sets only bNewTotool, so a
                // pre-5 schema gets neither column upgrade below.
                if (StringUtil2.isNullOrEmpty(strVersionOld))
                        bNewTotool = true;
                else if (StringUtil2.parseIntOrZero(strVersionOld.substring(0, 1)) < 5)
                        bNewTotool = true;
                else
                {
                    if (Double.parseDouble(strVersionOld.substring(0, 3)) < 5.1)
                        bExistResponsible = true;
                    if (Double.parseDouble(strVersionOld.substring(0, 3)) < 5.2)
                        bExistAuth = true;
                }
                // The version row is rewritten for every schema that needs an upgrade, including a
                // 5.1 schema needing only the auth upgrade.
                if (bNewTotool || bExistResponsible || bExistAuth)
                {
                    db.runUpdate (stmt, "UPDATE oz_system SET version = '5.2.0101 20180814 15:30'");
                }
            }
            // checkTableCreate runs first, so a missing item table is created instead and the
            // ALTER is skipped; only an existing pre-5.1 table gets the column. BuiltIn uses "ADD
            // COLUMN", other databases "ADD".
            if (db.checkTableCreate (stmt, ITEM_TABLE, tables) == false && bExistResponsible)                               //add chkout_cmt column to an existing item table older than 5.1
            {
                if ("BuiltIn".equalsIgnoreCase(repositoryType))cmd = "ALTER TABLE oz_item ADD COLUMN chkout_cmt VARCHAR(1000)";
                else cmd = "ALTER TABLE oz_item ADD chkout_cmt VARCHAR(1000)";
                db.runUpdate (stmt, cmd);
                cat.info ("Success to oz_item table added 'chkout_cmt' column.");
            }
            // The call is made only to create the table when it is missing; nothing is seeded.
            if (db.checkTableCreate (stmt, ITEM_HISTORY_EX_TABLE, tables))                //create history_ex table
            {

            }
            // Runs only when upgrading from before version 5, gated on checkTable's result for the
            // legacy history table.
            if (bNewTotool && !(db.checkTable(stmt, ITEM_HISTORY_TABLE, tables, false)))  //copy legacy history when upgrading from a version older than 5
            {
                cat.info ("Copying legacy history information. ");
                try {
                    // SELECT * requires the legacy table's columns to match these five in this
                    // order.
                    cmd = "INSERT INTO " + TableSchemas.ITEM_HISTORY_EX_TABLE[0] + " (id, version, chkin_user_name, chkin_time, chkin_folder) " +
                      " SELECT * FROM " + TableSchemas.ITEM_HISTORY_TABLE[0] ;
                    db.runUpdate (stmt, cmd);
                    cat.info ("Success to copy legacy history informations. ");
                } catch(OZRepositoryException repex) {
                    // A failed copy is logged and not rethrown, so opening the repository
                    // continues.
                    cat.error ("Failed to copy legacy history informations. ", repex);
                }
            }
            if (db.checkTableCreate (stmt, CATEGORY_TABLE, tables))
            {
                // A new category table gets its root row: id 0, parent -1, name and path "/".
                cmd = "INSERT INTO oz_category VALUES(" +
                      "0," +
                      "-1,'/','/','base category', " +
                      db.formatDate(new Date()) + "," +
                      "1," +
                      "-1," +
                      "1," +
                      "2 " +
                      ")";
                db.runUpdate (stmt, cmd);
            }
            if (db.checkTableCreate (stmt, GROUP_TABLE, tables))
            {
                cmd = "  INSERT INTO oz_group VALUES(" +
                      "0," +
                      "-1,'/','/', 'root group'," +
                      db.formatDate(new Date()) + "," +
                      "1," +
                      "-1," +
                      "1," +
                      "4" +
                      ")";
                db.runUpdate (stmt, cmd);
            } else {
                // On an existing group table, a root group stored with an empty name is renamed to
                // "/".
                db.runUpdate (stmt, "update oz_group set name = '/' where full_path = '/' and name = ''");
            }
            if (db.checkTableCreate (stmt, USER_TABLE, tables))
            {
                // A new user table sets accountInit and gets a dummy row with id -1; the guest row
                // with id 1048577 is built with its password from
                // getCryptography().lookup("guest").
                _accessRDBGuest = true;
                accountInit = true;
                cmd = "INSERT INTO oz_user VALUES(" +
                      "-1,-1,'','','dummy user'," +
                      db.formatDate(new Date()) + ", " +
                      "1,'',0,0,'',0,"+
                      db.formatDate(new Date(0)) +
                      ",'',-1)";
                db.runUpdate (stmt, cmd);
                cmd = "INSERT INTO oz_user VALUES(" +
                      "1048577,0,'guest','/guest','the anonymous account'," +
                      db.formatDate(new Date()) + "," +
                      "1,'" +
                      getCryptography().lookup("guest") + "'," +
                      "0," +
                      "0,'',"+
                      "1," +
                      db.formatDate(new Date(0)) +
                      ",'',-1)";
                // The guest row is written only when isRDBGuestAccess() reports false.
                if (isRDBGuestAccess() == false)db.runUpdate (stmt, cmd);
                cmd = "  INSERT INTO oz_user VALUES(" +
                      "1048578,0,'everybody','/everybody','representative account of all users'," +
                      db.formatDate(new Date()) + "," +
                      "1,'" +
                      crypto.lookup("everybody") + "'," +
                      "0," +
                      "0,'',"+
                      "1," +
                      "'',-1)";

            } else {
                //add allow_ip, admin_id columns to an existing user table older than 5.2
                if (bExistAuth)
                {
                    // Upgrading an existing user table from below 5.2 adds allow_ip and admin_id,
                    // using the same BuiltIn syntax split as for the item table.
                    if ("BuiltIn".equalsIgnoreCase(repositoryType))
                    {
                        db.runUpdate (stmt, "ALTER TABLE oz_user ADD COLUMN allow_ip VARCHAR(255)");
                        db.runUpdate (stmt, "ALTER TABLE oz_user ADD COLUMN admin_id INT");
                    } else {
                        db.runUpdate (stmt, "ALTER TABLE oz_user ADD allow_ip VARCHAR(255)");
                        db.runUpdate (stmt, "ALTER TABLE oz_user ADD admin_id INT");
                    }
                    cat.info ("Success to oz_user table added 'allowip,admin_id' column.");
                    // The account with id 1048576 gets admin_id equal to its own id.
                    db.runUpdate (stmt, "UPDATE oz_user SET admin_id = 1048576 where ID = 1048576");
                }
                // If a user with id 1048576 exists, its NAME is passed to
                // OZCompatiblizer.updateUserID for "admin"; if not, accountInit is set.
                ResultSet rstmp = db.executeQuery (stmt, "select * from oz_user where ID = 1048576");
                if (rstmp.next()) {
                    OZCompatiblizer.updateUserID("admin", rstmp.getString("NAME"));
                } else {
                  accountInit = true;
                }
                rstmp.close();
                // Built-in guest access is switched off when a guest row with id 1048577 already
                // exists.
                if (_accessRDBGuest)
                {
                    rstmp = db.executeQuery (stmt, "select * from oz_user where ID = 1048577");
                    if (rstmp.next()) {
                        cat.warn("Because the guest account already exists, REPOSITORY_RDB_BUILTIN_GUEST_ACCESS has been operating the property to false.");
                        _accessRDBGuest = false;
                    }
                    rstmp.close();
                }
            }

            // PERMISSION_TABLE serves as one schema for four tables: element 0 holds the table
            // name and is replaced before each call, so it is left as "oz_perm_group" afterwards.
            PERMISSION_TABLE[0] = "oz_perm_item";
            db.checkTableCreate (stmt, PERMISSION_TABLE, tables);

            PERMISSION_TABLE[0] = "oz_perm_category";
            db.checkTableCreate (stmt, PERMISSION_TABLE, tables);

            PERMISSION_TABLE[0] = "oz_perm_user";
            db.checkTableCreate (stmt, PERMISSION_TABLE, tables);

            PERMISSION_TABLE[0] = "oz_perm_group";
            db.checkTableCreate (stmt, PERMISSION_TABLE, tables);

            db.checkTableCreate (stmt, USER_HISTORY_TABLE, tables);
        }
        catch (OZRepositoryException res) {
            // Any failure rolls the connection back and is rethrown as 10610004 with the alias in
            // the message; both catch branches act the same way.
            if (conn != null) conn.rollback();
            String      strError = "fail to init repository tables '" + ALIAS + "':";
            cat.error (strError, res);
            throw new OZRepositoryException (10610004, strError + res.getMessage());
        }
        catch (Exception e) {
            if (conn != null) conn.rollback();
            String      strError = "fail to init repository tables '" + ALIAS + "':";
            cat.error (strError, e);
            throw new OZRepositoryException (10610004, strError + e.getMessage());
        } finally {
            // The statement is closed with SQLException ignored, and the connection is released on
            // every path.
            try {
                if (stmt != null)       stmt.close();           stmt = null;
            } catch (SQLException e) {}
            db.releaseConnection(conn);
        }


        // Sub-adapters are installed only after the schema step succeeds; each gets ROOT_PATH in
        // its constructor and the hybrid path through its setter.
        RdbCategoryAdapter  rdbCategory = new RdbCategoryAdapter(this, cat, ROOT_PATH, BUFFER);
        rdbCategory.setDataPath(getHybridPath());
        rdbCategory.setStoreFiles(true);
        setRepositoryCategory (rdbCategory);

        FileItemRepository  rdbItem = new FileItemRepository(this, cat, ROOT_PATH, BUFFER);
        rdbItem.setWorkDir (getHybridPath());
        rdbItem.setLocalCopy(true);
        setRepositoryItem (rdbItem);


        RdbItemHistoryAdapter rdbHistory = new RdbItemHistoryAdapter(this, cat, ROOT_PATH, BUFFER);
        rdbHistory.setCopyDir(getHybridPath());
        rdbHistory.setCopyToLatest(true);
        setRepositoryItemHistory (rdbHistory);


        // These adapters are given no file paths; the external-login manager receives whatever
        // externalLogin holds after setProperty.
        setRepositoryUser       (new RdbUserAdapter (this, cat));
        setRepositoryGroup      (new RdbGroupAdapter(this, cat));
        setRepositoryAuth       (new RDBRepositoryAuth(this, cat));
        setRepositoryMultiLoginUser(new RdbUserAdminAdapter(this, cat));

        setRepositoryExternalLogin(new RDBUserManager(this, cat, externalLogin));
    }


    // Intentionally does nothing in the hybrid adapter.
    @Override
    public void         setAccountInitialize (boolean initValue){}




    /**
     * Returns the shared static path, ending in a slash once setProperty has run and null before
     * that.
     */
    public String               getHybridPath(){return hybridPath;}
}
