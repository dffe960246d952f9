/*
 * Sets up and opens a repository whose metadata lives in a relational database and whose item
 * content lives in files under a root directory. setProperty reads the repository properties into
 * static settings and builds the database, nested-set and file-store helpers. It either uses a
 * configured pool alias or registers a built-in HSQLDB pool, and it may load an external login
 * class. openRepository then creates or upgrades the schema, seeds base rows and builds the
 * category, item, history, user, group, auth, multi-login and external-login adapters that the
 * getters return, so the two must be called in that order before any getter or login call. Login,
 * logout and IP checks go through those adapters and a per-instance session map, while the
 * remaining helpers validate names and paths and convert permission masks, bytes and strings when
 * building item and category lists.
 */
package oz.framework.repositoryex.adapter.rdb;

import com.ralreto.log4oz.ICategory;
import com.ralreto.log4oz.IRollingFileAppender;
import com.ralreto.log4oz.OZAppenderSuper;
import com.ralreto.log4oz.OZLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import oz.external.login.OZRepositoryExternalLogin;
import oz.framework.cp.io.Environment;
import oz.framework.cp.message.repository.OZCompatiblizer;
import oz.framework.db.ConnectionPoolInfo;
import oz.framework.db.OZConnection;
import oz.framework.db.Vendor;
import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.ExternalLogin;
import oz.framework.repositoryex.IOZRepository;
import oz.framework.repositoryex.IOZRepositoryCategory;
import oz.framework.repositoryex.IOZRepositoryGroup;
import oz.framework.repositoryex.IOZRepositoryItem;
import oz.framework.repositoryex.IOZRepositoryItemHistory;
import oz.framework.repositoryex.IOZRepositoryMultiLoginUser;
import oz.framework.repositoryex.IOZRepositoryUser;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.repositoryex.adapter.ResourceLookup;
import oz.framework.repositoryex.adapter.impl.OZCategoryInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZCategoryInfoListImpl;
import oz.framework.repositoryex.adapter.impl.OZItemInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZItemInfoListImpl;
import oz.framework.repositoryex.auth.IOZRepositoryAuthGroupCategory;
import oz.framework.repositoryex.auth.IOZRepositoryAuthGroupItem;
import oz.framework.repositoryex.auth.IOZRepositoryAuthUserCategory;
import oz.framework.repositoryex.auth.IOZRepositoryAuthUserItem;
import oz.framework.repositoryex.info.IOZLoginInfo;
import oz.server.LicenseManager;
import oz.server.OZServer;
import oz.server.PathProperties;
import oz.server.ResourceManager;
import oz.server.ServerException;
import oz.util.AppenderLoader;
import oz.util.SortProperties;
import oz.util.StringUtil2;
import oz.util.archive.PathNormalizer;
import oz.version.OZSERVERFRAMEWORKVER;

/**********************************************************************************************************************
 * 요약 : DB를 저장소로 사용하는 Adapter이다. DB에 접근하기 위한 메소드를 가지고
 *       있는 data access object를 가진다.
 * 역할 : 1. 저장대상 디렉토리 Root 경로를 가진다.
 *       2. DB에 접근을 담당하는 data access object를 가진다.
 *       3. category repository, user repository, group repository를 소속하고 있다.
 *       4. 기본 로긴 처리를 담당한다.
 *********************************************************************************************************************/

public class OZRDBRepositoryAdapter implements IOZRepository, TableSchemas {
    /**
     * Shared static logger; openRepository passes this same instance to every adapter and helper
     * it constructs.
     */
    public final static OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".OZRDBRepositoryAdapter");
    /**
     * Stored in oz_system when that table is created and written over older values on upgrade;
     * openRepository compares the first character and the first three characters of the stored
     * value against 5, 5.1 and 5.2.
     */
    public final static String RDB_REPOSITORY_VERSION = "5.2.0101 20180814 15:30";

    // infomation
    public static String ROOT_PATH = "";
    /**
     * Buffer size in bytes (8 * 1024 = 8192) handed to the file store and to the category, item
     * and history adapters.
     */
    public static int BUFFER = 8 * 1024;
    /**
     * Filled by setProperty from REPOSITORY_ITEM_NUMBER_PER_DIRECTORY and passed to
     * FileRepository; any parseable integer is taken as is, and an unparseable value falls back to
     * defaultITEM_NUMBER_PER_DIRECTORY.
     */
    public static int ITEM_NUMBER_PER_DIRECTORY;
    protected static int defaultITEM_NUMBER_PER_DIRECTORY = 500;

    /**
     * Filled by setProperty from REPOSITORY_HISTORY_ITEM_VALID_DAYS, falling back to
     * defaultHISTORY_ITEM_VALID_DAYS when the text is not an integer.
     */
    public static int HISTORY_ITEM_VALID_DAYS;
    public static int defaultHISTORY_ITEM_VALID_DAYS = 30;

    public static int QUERY_MAXBACKUPINDEX;
    public static int defaultQUERY_MAXBACKUPINDEX = 5;

    /**
     * Set by setProperty: false only when the property equals "false" ignoring case, true for any
     * other or missing value.
     */
    public static boolean REPOSITORY_CHECK_USER_PERMISSION;
    public static boolean defaultREPOSITORY_CHECK_USER_PERMISSION = true;

    /**
     * Connection pool alias used by RdbRepository; it is static, so every instance shares the last
     * value set, and setProperty rejects a null or empty alias.
     */
    protected static String ALIAS = "";

    /**
     * REPOSITORY_TYPE as read by setProperty; openRepository uses it to pick the ALTER TABLE
     * syntax, adding the COLUMN keyword only for "BuiltIn".
     */
    protected String repositoryType;

    /**
     * Database helper created in setProperty with ALIAS; openRepository, checkRepositoryAllowip,
     * createUser and makeCategoryInfoList all acquire connections or run SQL through it.
     */
    public RdbRepository db;
    /**
     * File store rooted at ROOT_PATH, built in setProperty with the per-directory item count and
     * buffer size.
     */
    public FileRepository fu;
    /**
     * Nested-set tree helper that works on top of db, built right after it in setProperty.
     */
    public NestedSetRepository dbtree;

    // repository
    protected static ResourceLookup crypto = new ResourceLookup();

    // category repository
    private RdbCategoryAdapter categoryRepo = null;
    // item repository
    private FileItemRepository itemRepo = null;
    // item history repository
    private RdbItemHistoryAdapter itemHistoryRepo = null;
    // user repository
    private RdbUserAdapter userRepo = null;
    // group repository
    private RdbGroupAdapter groupRepo = null;
    /**
     * One auth object backs all four auth getters, so category and item permissions for users and
     * groups share the same instance.
     */
    public RDBRepositoryAuth authImpl = null; // rdb auth impl

    /**
     * Consulted by checkRepositoryLogin to decide whether a non-admin user may log in at all.
     */
    private RdbUserAdminAdapter multiLoginUserRepo = null; // user admin impl

    /**
     * Wrapper around externalLogin; used for login and admin creation only while external login is
     * active and a class was loaded.
     */
    private RDBUserManager externalLoginRepo = null; // external login impl

    /**
     * Instance created by reflection in setProperty from OZ_EXTERNAL_LOGIN.Class; stays null when
     * external login is off or loading failed.
     */
    protected OZRepositoryExternalLogin externalLogin = null;

    // guest setting
    protected static boolean _accessRDBGuest = true;

    /**
     * Static flag, so the value is shared across instances; openRepository may turn it off when a
     * guest row already exists.
     */
    public static boolean isRDBGuestAccess() {
        return _accessRDBGuest;
    }

    /**
     * Changes the static flag for every instance; setProperty and openRepository overwrite it on
     * their next run.
     */
    public static void setRDBGuestAccess(boolean drAccess) {
        _accessRDBGuest = drAccess;
    }

    // external login
    protected static boolean _externalLogninActive = false;

    /**
     * The setters replace adapters directly, but openRepository builds fresh ones at its end, so
     * values set before it are overwritten.
     */
    public void setRepositoryCategory(RdbCategoryAdapter category) throws OZRepositoryException {
        this.categoryRepo = category;
    }

    public void setRepositoryItem(FileItemRepository item) throws OZRepositoryException {
        this.itemRepo = item;
    }

    public void setRepositoryItemHistory(RdbItemHistoryAdapter itemhistory) throws OZRepositoryException {
        this.itemHistoryRepo = itemhistory;
    }

    public void setRepositoryUser(RdbUserAdapter user) throws OZRepositoryException {
        this.userRepo = user;
    }

    public void setRepositoryGroup(RdbGroupAdapter group) throws OZRepositoryException {
        this.groupRepo = group;
    }

    public void setRepositoryAuth(RDBRepositoryAuth auth) throws OZRepositoryException {
        this.authImpl = auth;
    }

    public void setRepositoryMultiLoginUser(RdbUserAdminAdapter admin) throws OZRepositoryException {
        this.multiLoginUserRepo = admin;
    }

    /**
     * Static lookup object shared by all instances; openRepository and createUser pass account
     * passwords through its lookup method before writing them into oz_user.
     */
    public ResourceLookup getCryptography() {
        return crypto;
    }

    /**
     * The adapter getters return null until openRepository has finished or the matching setter was
     * called.
     */
    public IOZRepositoryCategory getRepositoryCategory() throws OZRepositoryException {
        return categoryRepo;
    }

    public IOZRepositoryItem getRepositoryItem() throws OZRepositoryException {
        return itemRepo;
    }

    public IOZRepositoryItemHistory getRepositoryItemHistory() throws OZRepositoryException {
        return itemHistoryRepo;
    }

    public IOZRepositoryGroup getRepositoryGroup() throws OZRepositoryException {
        return groupRepo;
    }

    public IOZRepositoryUser getRepositoryUser() throws OZRepositoryException {
        return userRepo;
    }

    public IOZRepositoryMultiLoginUser getRepositoryMultiLoginUser() throws OZRepositoryException {
        return multiLoginUserRepo;
    }

    /**
     * The four auth getters return the same RDBRepositoryAuth object under different interfaces.
     */
    public IOZRepositoryAuthGroupCategory getRepositoryAuthGroupCategory() throws OZRepositoryException {
        return authImpl;
    }

    public IOZRepositoryAuthGroupItem getRepositoryAuthGroupItem() throws OZRepositoryException {
        return authImpl;
    }

    public IOZRepositoryAuthUserCategory getRepositoryAuthUserCategory() throws OZRepositoryException {
        return authImpl;
    }

    public IOZRepositoryAuthUserItem getRepositoryAuthUserItem() throws OZRepositoryException {
        return authImpl;
    }

    public RDBRepositoryAuth getAuth() {
        return authImpl;
    }

    /**
     * Returns the RDBUserManager wrapper, while getExternalLogin returns the raw class loaded from
     * the properties.
     */
    public ExternalLogin getRepositoryExternalLogin() throws OZRepositoryException {
        return this.externalLoginRepo;
    }

    public void setRepositoryExternalLogin(RDBUserManager externalLogin) throws OZRepositoryException {
        this.externalLoginRepo = externalLogin;
    }

    public OZRepositoryExternalLogin getExternalLogin() throws OZRepositoryException {
        return this.externalLogin;
    }

    /**
     * Must run before openRepository: it sets ROOT_PATH, ALIAS and the other statics and builds
     * db, dbtree and fu, which openRepository and the adapters depend on.
     */
    public void setProperty(SortProperties props) throws OZRepositoryException {
        // set the Root Path of the repository
        ROOT_PATH = PathProperties.getInstance().replaceOZHOME(props.getProperty("REPOSITORY_FILE_PATH", OZRepositoryAdapterManager.DEFAULT_REPOSITORY_FILE_PATH));
        cat.debug("Repository Root path is " + ROOT_PATH);

        //set the temp directory
        if (OZServer.isBareStandAlone)
            OZRepositoryAdapterManager.setTempDirectory(ROOT_PATH);
        else
            OZRepositoryAdapterManager.setTempDirectory(PathProperties.getInstance().replaceOZHOME(props.getProperty("REPOSITORY_TEMP_DIRECTORY", OZRepositoryAdapterManager.DEFAULT_REPOSITORY_TEMP_DIRECTORY)));
        // In bare stand-alone mode the temp directory is the repository root itself; otherwise
        // REPOSITORY_TEMP_DIRECTORY is used with OZ home substituted.
        cat.debug("Repository Temp directory: '" + OZRepositoryAdapterManager.getTempDirectory() + "' ");

        // sanity check
        if (!ROOT_PATH.endsWith("/")) ROOT_PATH += "/";
        // A trailing slash lets later code append file names directly, e.g. ROOT_PATH + "db_file"
        // or ROOT_PATH + "query.log", and still land inside the root directory.
        if (!ROOT_PATH.endsWith("/")) ROOT_PATH += "/";

        // Every exception raised in this block, including OZRepositoryException with its own code,
        // is caught below and rethrown with code 10601000 and the original message.
        try {
            // "RDB" reads the configured alias and "BuiltIn" builds a local HSQLDB pool; any other
            // value leaves the static ALIAS as it was, so it fails the alias check unless a
            // previous call had set it.
            repositoryType = props.getProperty("REPOSITORY_TYPE");

            if ("RDB".equalsIgnoreCase(repositoryType)) {
                // check DB Name
                ALIAS = props.getProperty("REPOSITORY_DB_ALIAS");
            }
            else if ("BuiltIn".equalsIgnoreCase(repositoryType)) {
                // initialize query log file
                OZRDBRepositoryAdapter.initQueryLog(props);

                // HSQLDB file URL under the root, e.g. root "/data/repo/" gives
                // "jdbc:hsqldb:/data/repo/db_file"; initQueryLog reads the matching db_file.script
                // from the same directory.
                String dbpath = "jdbc:hsqldb:" + ROOT_PATH + "db_file";

                // set the connection pool
                ConnectionPoolInfo poolInfo = new ConnectionPoolInfo();
                // This alias must match the literal used in the pool lookup and in the ALIAS
                // assignment below, or the pool would be added again or not be found.
                poolInfo.setAlias("@builtin_hssql");
                poolInfo.setVendor("user");
                // Connection checking is switched off for the built-in pool, which starts with 20
                // connections, allows up to 1000 and has auto-commit off.
                poolInfo.setDoConnectionCheck(false);
                poolInfo.setDriver("org.hsqldb.jdbcDriver");
                poolInfo.setURL(dbpath);
                // HSQLDB default account "sa" with an empty password, matching the CREATE USER
                // line initQueryLog writes when no script exists.
                Properties userInfo = new Properties();
                userInfo.put("user", "sa");
                userInfo.put("passwd", "");
                poolInfo.setProperties(userInfo);
                poolInfo.setInitConns(20);
                poolInfo.setMaxConns(1000);
                poolInfo.setAutoCommit("false");

                // set the vendor for builtin hsql
                Vendor vendor = new Vendor();
                vendor.setName("HSSQL");
                vendor.setDriverFormat("org.hsqldb.jdbcDriver");
                vendor.setURLFormat(dbpath);
                vendor.setKeyFormat("user^sa^");
                ResourceManager.getInstance().getOZDBConfigManager().addVendor("HSSQL", vendor);

                // add connection pool to ResourceManager
                try {
                    // The pool is added only when no pool with this alias exists, so a second
                    // setProperty call reuses the first pool.
                    if (ResourceManager.getInstance().getPoolManager().getPoolInfo("@builtin_hssql") == null) {
                        ResourceManager.getInstance().getPoolManager().addPool(poolInfo);
                    }
                }
                catch (Exception e) {
                    // This exception is caught again by the outer handler and rethrown with code
                    // 10601000.
                    cat.error("fail to make connection pool for 'built-in DB repository':", e);
                    throw new OZRepositoryException("fail to make connection pool for 'built-in DB repository':" + e.getMessage());
                }
                ALIAS = "@builtin_hssql";
            }

            // repository type sanity check
            if (ALIAS == null || "".equals(ALIAS))
                throw new OZRepositoryException(10610003, "fatal: repository type is 'RDB' but db alias name is not set.\nplease check 'REPOSITORY_DB_ALIAS' in repository.properites");

            // get directory separation number
            String number = props.getProperty("REPOSITORY_ITEM_NUMBER_PER_DIRECTORY", defaultITEM_NUMBER_PER_DIRECTORY + "");
            try {
                // e.g. "1000" gives 1000; "abc" throws and the catch below restores 500; zero or
                // negative values parse and are kept.
                ITEM_NUMBER_PER_DIRECTORY = Integer.parseInt(number); // default 500
            }
            catch (Exception e) {
                ITEM_NUMBER_PER_DIRECTORY = defaultITEM_NUMBER_PER_DIRECTORY; // default 500
                cat.warn("REPOSITORY_ITEM_NUMBER_PER_DIRECTORY can't parse Integer, so setting default value 500.");
            }

            // get history item valid days
            String validDays = props.getProperty("REPOSITORY_HISTORY_ITEM_VALID_DAYS", defaultHISTORY_ITEM_VALID_DAYS + "");
            try {
                HISTORY_ITEM_VALID_DAYS = Integer.parseInt(validDays); // default 30
            }
            catch (Exception e) {
                HISTORY_ITEM_VALID_DAYS = defaultHISTORY_ITEM_VALID_DAYS; // default 30
                cat.warn("REPOSITORY_HISTORY_ITEM_VALID_DAYS can't parse Integer, so setting default value 30.");
            }

            // The default text is "true", so a missing property keeps permission checking on.
            String chkUserPerm = props.getProperty("REPOSITORY_CHECK_USER_PERMISSION", defaultREPOSITORY_CHECK_USER_PERMISSION + "");
            if (chkUserPerm.equalsIgnoreCase("false")) {
                REPOSITORY_CHECK_USER_PERMISSION = false;
            }
            else {
                REPOSITORY_CHECK_USER_PERMISSION = defaultREPOSITORY_CHECK_USER_PERMISSION;
            }

            // set the DB and FileStore
            db = new RdbRepository(cat, ALIAS);
            // The nested-set helper issues its queries through db, so db must exist first.
            dbtree = new NestedSetRepository(cat, db);

            // The file store needs ROOT_PATH and ITEM_NUMBER_PER_DIRECTORY, which are final only
            // at this point.
            fu = new FileRepository(cat, ROOT_PATH, ITEM_NUMBER_PER_DIRECTORY, BUFFER);

            // make directory
            File rootPath = new File(ROOT_PATH);
            // Creates the root and any missing parents; the result is ignored, so an existing
            // directory is fine.
            rootPath.mkdirs();

            // rdb guest access setting
            if (props.getProperty("REPOSITORY_RDB_BUILTIN_GUEST_ACCESS") == null) {
                // The value is written back into the properties so later readers see an explicit
                // "true" or "false".
                props.setProperty("REPOSITORY_RDB_BUILTIN_GUEST_ACCESS", "true");
            }

            // Only "false" in any case disables guest access; every other value enables it and is
            // normalised to "true".
            if ("false".equalsIgnoreCase(props.getProperty("REPOSITORY_RDB_BUILTIN_GUEST_ACCESS"))) {
                OZRDBRepositoryAdapter._accessRDBGuest = false;
                props.setProperty("REPOSITORY_RDB_BUILTIN_GUEST_ACCESS", "false");
            }
            else {
                OZRDBRepositoryAdapter._accessRDBGuest = true;
                props.setProperty("REPOSITORY_RDB_BUILTIN_GUEST_ACCESS", "true");
            }

            // Reset on every call because the flag is static and may hold a value from an earlier
            // configuration.
            _externalLogninActive = false;
            String externalClass = "";

            // External login counts as active unless OZ_EXTERNAL_LOGIN.Active is "false", but it
            // is switched off again when no class name is given.
            if ("false".equalsIgnoreCase(props.getProperty("OZ_EXTERNAL_LOGIN.Active"))) {
                _externalLogninActive = false;
            }
            else {
                _externalLogninActive = true;

                externalClass = props.getProperty("OZ_EXTERNAL_LOGIN.Class");
                if (StringUtil2.isNullOrEmpty(externalClass)) {
                    _externalLogninActive = false;
                }
            }

            if (_externalLogninActive) {
                // load external login class
                try {
                    // The class needs a public no-argument constructor and must implement
                    // OZRepositoryExternalLogin; any failure, including a cast error, is logged
                    // and turns external login off without failing setProperty.
                    this.externalLogin = (OZRepositoryExternalLogin) Class.forName(externalClass).newInstance();
                }
                catch (Exception e) {
                    cat.error("OZ ExternalLogin class loading error : " + e.getMessage(), e);
                    _externalLogninActive = false;
                }
            }
        }
        catch (Exception e) {
            // Logs and rewraps with code 10601000, replacing more specific codes such as 10610003.
            cat.error(e.getMessage(), e);
            throw new OZRepositoryException(10601000, e.getMessage());
        }
    }

    /**
     * Rebuilds a rolling query.log in the root that mirrors the built-in database script: old logs
     * are deleted, backup count, size and flush options are read, a logger is configured, and then
     * every line of db_file.script, or a single CREATE USER line for a new database, is written.
     */
    private static void initQueryLog(SortProperties props) throws OZRepositoryException {
        OZLog mirrorLog = null;
        BufferedReader reader = null;
        try {
            // delete query log files
            OZRDBRepositoryAdapter.deleteQueryLogs();

            // REPOSITORY_QUERY_MAXBACKUPINDEX
            int maxBackupIndex = 5;
            // A blank value keeps 5, and text that is not an integer is ignored by the empty
            // catch, also keeping 5.
            String mbi = props.getProperty("REPOSITORY_QUERY_MAXBACKUPINDEX", "5").trim();
            if (mbi.length() != 0) {
                try {
                    maxBackupIndex = Integer.parseInt(mbi);
                }
                catch (Exception e) {
                    // keep the default
                }
            }

            // REPOSITORY_QUERY_MAXFILESIZE
            String fileSize = "10MB";
            // Kept as text here and converted to bytes by parseFileSize when the appender is
            // configured.
            String mfs = props.getProperty("REPOSITORY_QUERY_MAXFILESIZE", "10MB").trim();
            if (mfs.length() != 0) {
                fileSize = mfs;
            }

            // REPOSITORY_QUERY_IMMEDIATEFLUSH
            String iFlush = props.getProperty("REPOSITORY_QUERY_IMMEDIATEFLUSH", "true").trim();
            // An empty value keeps true; any other text turns immediate flush on only when it
            // equals "true" ignoring case.
            boolean immediateFlush = true;
            if (iFlush.length() != 0) {
                immediateFlush = iFlush.equalsIgnoreCase("true");
            }

            // set query log file
            if (OZLogManager.isBuiltinLogging()) {
                // With built-in logging the shared BuiltinLog singleton itself is pointed at
                // query.log, without appending to an existing file.
                mirrorLog = com.ralreto.log4oz.BuiltinLog.getInstance();
                ((com.ralreto.log4oz.BuiltinLog) mirrorLog).setRollingFile(ROOT_PATH + "query.log", false, maxBackupIndex, parseFileSize(fileSize), immediateFlush);
            }
            else {
                try {
                    // Any Throwable from loading the logger, including linkage errors, becomes an
                    // OZRepositoryException and then the generic failure below.
                    mirrorLog = (OZLog) AppenderLoader.load("query_mirror");
                }
                catch (Throwable t) {
                    throw new OZRepositoryException(t.getMessage());
                }
                if (mirrorLog != null) {
                    // Existing appenders are removed first so a repeated initialisation does not
                    // write each line twice.
                    mirrorLog.removeAllAppenders();
                }

                OZAppenderSuper appender = null;
                try {
                    // The rolling file appender implementation is obtained through AppenderLoader
                    // from the listed class names.
                    appender = (OZAppenderSuper) AppenderLoader.load("com.ralreto.log4oz.ver2.OZRollingFileAppender", "com.ralreto.log4oz.OZRollingFileAppender", "com.ralreto.logback.OZRollingFileAppender");
                }
                catch (Throwable t) {
                    throw new OZRepositoryException(t.getMessage());
                }
                appender.setName("BUILTIN");
                // The layout writes only the message followed by CRLF, so the log holds bare SQL
                // lines.
                appender.setLayout("%m\r\n");
                IRollingFileAppender rolling = (IRollingFileAppender) appender;
                rolling.setFile(ROOT_PATH + "query.log");
                rolling.setMaxBackupIndex(maxBackupIndex);
                // The size is passed as a byte count in text form, e.g. "10MB" becomes "10485760".
                rolling.setMaxFileSize(parseFileSize(fileSize) + "");
                rolling.setImmediateFlush(immediateFlush);
                appender.activateOptions();
                ((ICategory) mirrorLog).addAppender(appender);
            }

            // Same base name as the HSQLDB URL built in setProperty, with the .script suffix.
            File dbfile = new File(ROOT_PATH + "db_file" + ".script");

            if (dbfile.exists()) {
                reader = new BufferedReader(new FileReader(dbfile));

                String line = null;
                while ((line = reader.readLine()) != null) {
                    // Each script line is copied unchanged into the query log.
                    mirrorLog.info(line);
                }
            }
            else {
                // With no script yet, only the account creation line for the default user is
                // written.
                mirrorLog.info("CREATE USER SA PASSWORD \"\" ADMIN");
            }
        }
        catch (Exception e) {
            // Any failure, including those already wrapped above, ends in this generic exception;
            // the reader is closed in the finally block either way.
            cat.error("FAILURE TO CREATE mirror file for " + "db_file" + ".script", e);
            throw new OZRepositoryException("Failure to create query.log file");
        }
        finally {
            try {
                if (reader != null) {
                    reader.close();
                    reader = null;
                }
            }
            catch (Exception e1) {
                // do nothing
            }
        }
    }

    /**
     * Deletes query.log and every file whose name starts with it, such as rolled backups, in the
     * root directory.
     */
    private static void deleteQueryLogs() {
        File path = new File(ROOT_PATH);
        // The directory is created first so that listFiles has a directory to read.
        path.mkdirs();

        File[] lists = path.listFiles();
        File f = null;
        for (int i = 0; i < lists.length; i++) {
            f = lists[i];
            if (f.getName().startsWith("query.log")) {
                f.delete();
            }
        }
    }

    /**
     * Converts text such as "512KB" or "10MB" to bytes: the last two characters are the unit and
     * the rest is the number; e.g. "512KB" gives 524288 and "10MB" gives 10485760.
     */
    private static long parseFileSize(String fileSize) {
        fileSize = fileSize.trim();
        long size = 10L;
        try {
            // If the number part does not parse, size stays 10 and the unit is forced to "MB"
            // below, giving 10485760.
            size = Long.parseLong(fileSize.substring(0, fileSize.length() - 2));
        }
        catch (Exception e) {
            cat.error("file size : " + e.getMessage() + ", so default file size 10MB.", e);
            fileSize = "10MB";
        }

        // The unit comparison ignores case, so "mb" and "MB" both multiply by 1024 * 1024.
        String unit = fileSize.substring(fileSize.length() - 2);
        if ("KB".equalsIgnoreCase(unit))
            size = size * 1024L;
        else if ("MB".equalsIgnoreCase(unit)) size = size * 1024L * 1024L;

        return size;
    }

    /**********************************************************************************************************************
     * @return int current repository schema version
     **********************************************************************************************************************/
    public int getRepositoryVersion() {
        return 20070901; // repository version : 2007 September, 01 version
    }

    /**
     * Must run after setProperty: it checks each schema table against one snapshot of the table
     * list, creates what is missing, seeds base rows, applies column upgrades by stored version,
     * and only on success builds the adapters.
     */
    public void openRepository() throws OZRepositoryException {
        Statement stmt = null;
        OZConnection conn = null;
        try {
            String dbDate = "";

            Vector tables = null;
            try {
                // The table names are read once, and every checkTableCreate call below tests
                // against this same list.
                tables = db.listTableNames();
            }
            catch (Exception e) {
                cat.error("fail to get repository table list", e);
                throw new OZRepositoryException(10610004, "fail to get repository table list:" + e.getMessage());
            }

            // One connection and one statement carry all schema work; on failure the connection is
            // rolled back, and both are released in the finally block.
            conn = db.acquireConnection();
            stmt = conn.createStatement();

            // check table existance, create if not existed.
            boolean dbSystemUpdate = false;
            // dbItemUpdate adds chkout_cmt to oz_item and dbItemExUpdate adds allow_ip and
            // admin_id to oz_user.
            boolean dbItemUpdate = false;
            boolean dbItemExUpdate = false;

            // create the oz_system table
            if (db.checkTableCreate(stmt, SYSTEM_TABLE, tables)) {
                // A freshly created oz_system gets the current version, so no upgrade flag is set
                // for it.
                dbDate = RDB_REPOSITORY_VERSION;
                // repository version
                db.runUpdateChecked(stmt, "INSERT INTO oz_system VALUES('" + dbDate + "')");
                dbSystemUpdate = false;
            }
            else {
                // 리파지토리 버전 정보 확인
                Vector rv = db.queryStringColumn(stmt, "SELECT version FROM oz_system");
                // Only the first version row is used; an empty result leaves repVer null.
                String repVer = null;
                if (rv.size() > 0)
                    repVer = (String) rv.elementAt(0);

                // A missing or empty version is treated like a pre-5 schema.
                if (StringUtil2.isNullOrEmpty(repVer)) {
                    dbSystemUpdate = true;
                }
                else if (StringUtil2.parseIntOrZero(repVer.substring(0, 1)) < 5) {
                    // The first character as an integer decides; e.g. "4..." gives 4 < 5, so only
                    // dbSystemUpdate is set and the column flags stay false.
                    dbSystemUpdate = true;
                }
                else {
                    dbSystemUpdate = false;
                    // The first three characters are parsed as a number; e.g. "5.0..." gives 5.0,
                    // which is below both 5.2 and 5.1, so both column flags are set, while
                    // "5.1..." sets only dbItemExUpdate.
                    if (Double.parseDouble(repVer.substring(0, 3)) < 5.2) {
                        // 인증 IP관련 column 추가
                        dbItemExUpdate = true;
                    }
                    if (Double.parseDouble(repVer.substring(0, 3)) < 5.1) {
                        // oz_item 테이블에 chkout_cmt column 추가
                        dbItemUpdate = true;
                    }
                }
                // The stored version is rewritten only when some upgrade step is due.
                if (dbSystemUpdate || dbItemUpdate || dbItemExUpdate)
                    db.runUpdateChecked(stmt, "UPDATE oz_system SET version = '" + RDB_REPOSITORY_VERSION + "'");
            }

            // RDB_REPOSITORY_VERSION 5.1
            if (!db.checkTableCreate(stmt, ITEM_TABLE, tables)) {
                // Reached only when oz_item already existed, since a new table needs no added
                // column.
                if (dbItemUpdate) {
                    String itemModify;
                    // BuiltIn uses "ADD COLUMN", other databases the plain "ADD" form.
                    if ("BuiltIn".equalsIgnoreCase(repositoryType))
                        itemModify = "ALTER TABLE oz_item ADD COLUMN chkout_cmt VARCHAR(1000)";
                    else
                        itemModify = "ALTER TABLE oz_item ADD chkout_cmt VARCHAR(1000)";

                    db.runUpdateChecked(stmt, itemModify);
                    cat.info("Success to oz_item table added 'chkout_cmt' column.");
                }
            }

            // check table existance, create if not existed.
            if (db.checkTableCreate(stmt, ITEM_HISTORY_EX_TABLE, tables)) {
            }

            // Under a system upgrade, rows from the old history table are copied into the extended
            // one; a failure is logged but not rethrown, so opening continues.
            if (dbSystemUpdate && !db.checkTable(stmt, ITEM_HISTORY_TABLE, tables, false)) {
                cat.info("Copying legacy history information. ");
                try {
                    String table = ITEM_HISTORY_TABLE[0];
                    String exTable = ITEM_HISTORY_EX_TABLE[0];
                    // INSERT ... SELECT * needs the old table to have exactly these five columns
                    // in this order.
                    String hstSql = "INSERT INTO " + exTable + " (id, version, chkin_user_name, chkin_time, chkin_folder) " + " SELECT * FROM " + table;

                    db.runUpdateChecked(stmt, hstSql);
                    cat.info("Success to copy legacy history informations. ");
                }
                catch (OZRepositoryException e) {
                    cat.error("Failed to copy legacy history informations. ", e);
                }
            }

            // create the oz_category table
            if (db.checkTableCreate(stmt, CATEGORY_TABLE, tables)) {
                // Seeds the root category with id 0, parent -1 and path '/'.
                String category = "INSERT INTO oz_category VALUES(0," + "-1,'/','/','base category', " + db.formatDate(new Date()) + "," + "1,"
                        + "-1,"
                        + "1," + "2 )";
                db.runUpdateChecked(stmt, category);
            }

            // create the oz_group table
            if (db.checkTableCreate(stmt, GROUP_TABLE, tables)) {
                // Seeds the root group with id 0, parent -1 and path '/'.
                String group = "  INSERT INTO oz_group VALUES(0," + "-1,'/','/', 'root group'," + db.formatDate(new Date()) + "," + "1,"
                        + "-1,"
                        + "1," + "4)";
                db.runUpdateChecked(stmt, group);
            }
            else {
                // In an existing group table, a root row with an empty name is renamed to '/'.
                String groupModify = "update oz_group set name = '/' where full_path = '/' and name = ''";
                db.runUpdateChecked(stmt, groupModify);
            }

            // create the oz_user table
            if (db.checkTableCreate(stmt, USER_TABLE, tables)) {
                // fresh install: the account has to be initialized
                accountInit = true;

                // dummy user
                String user = "INSERT INTO oz_user VALUES(-1," + "-1,'','','dummy user'," + db.formatDate(new Date()) + ", " + "1," + "'',"
                        + "0,"
                        + "0," + "'',"
                        + "0,"
                        + db.formatDate(new Date(0)) + ","
                        + "'',"
                        + "-1)";
                // The dummy user row has id -1 and an empty name and path.
                db.runUpdateChecked(stmt, user);

                // The admin row uses id 1048576, the id the later lookup and createUser also use,
                // and its password passes through crypto.lookup.
                String userAdmin = "INSERT INTO oz_user VALUES(1048576,0, 'admin','/admin', 'the administrator of OZServer'," + db.formatDate(new Date()) + ", " + "1," + "'" + crypto.lookup("admin") + "'," + "0,"
                        + "0," + "'',"
                        + "1," + db.formatDate(new Date(0)) + ","
                        + "'',"
                        + 1048576 + ")";

                // The admin row is inserted only in daemon mode; otherwise accountInit stays true
                // and createUser can insert the admin with the same id later.
                if (LicenseManager.daemonMode) {
                    db.runUpdateChecked(stmt, userAdmin);
                }

                String userGuest = "INSERT INTO oz_user VALUES(1048577,0,'guest','/guest','the anonymous account'," + db.formatDate(new Date()) + "," + "1," + "'" + crypto.lookup("guest") + "'," + "0,"
                        + "0," + "'',"
                        + "1," + db.formatDate(new Date(0)) + ","
                        + "'',"
                        + "-1)";

                // The guest row with id 1048577 is written only when built-in guest access is off.
                if (!_accessRDBGuest) {
                    db.runUpdateChecked(stmt, userGuest);
                }
                // everyone account statement, built but not inserted
                String everyone = "  INSERT INTO oz_user VALUES(1048578,0,'everybody','/everybody','representative account of all users'," + db.formatDate(new Date()) + "," + "1," + "'"
                        + crypto.lookup("everybody") + "'," + "0,"
                        + "0," + "'',"
                        + "1," + db.formatDate(new Date(0)) + ","
                        + "'',"
                        + "-1)";
            }
            else {
                // Upgrade path for an existing oz_user: adds the IP and admin columns, then marks
                // the id 1048576 row with admin_id 1048576.
                if (dbItemExUpdate) {
                    // 인증 IP 관련 column 추가
                    if ("BuiltIn".equalsIgnoreCase(repositoryType)) {
                        String itemModify = "ALTER TABLE oz_user ADD COLUMN allow_ip VARCHAR(255)";
                        db.runUpdateChecked(stmt, itemModify);
                        itemModify = "ALTER TABLE oz_user ADD COLUMN admin_id INT";
                        db.runUpdateChecked(stmt, itemModify);
                    }
                    else {
                        String itemModify = "ALTER TABLE oz_user ADD allow_ip VARCHAR(255)";
                        db.runUpdateChecked(stmt, itemModify);
                        itemModify = "ALTER TABLE oz_user ADD admin_id INT";
                        db.runUpdateChecked(stmt, itemModify);
                    }
                    cat.info("Success to oz_user table added 'allowip,admin_id' column.");

                    // 관리자 admin_id update
                    String adminFix = "UPDATE oz_user SET admin_id = 1048576 where ID = 1048576";
                    db.runUpdateChecked(stmt, adminFix);
                }

                // existing installation
                String name = null;
                // When the id 1048576 row exists, its current name is passed to OZCompatiblizer;
                // when it is missing, accountInit is set so an admin can be created.
                ResultSet rs = db.executeQuery(stmt, "select * from oz_user where ID = 1048576");
                if (rs.next()) {
                    name = rs.getString("NAME");
                    OZCompatiblizer.updateUserID("admin", name);
                }
                else {
                    accountInit = true;
                }
                rs.close();

                // If guest access is on but a guest row with id 1048577 exists, the flag is
                // switched off for this run.
                if (OZRDBRepositoryAdapter._accessRDBGuest) {
                    rs = db.executeQuery(stmt, "select * from oz_user where ID = 1048577");
                    if (rs.next()) {
                        cat.warn("Because the guest account already exists, REPOSITORY_RDB_BUILTIN_GUEST_ACCESS has been operating the property to false.");
                        OZRDBRepositoryAdapter._accessRDBGuest = false;
                    }
                    rs.close();
                }
            }

            // create the oz_perm_item table
            PERMISSION_TABLE[0] = "oz_perm_item";
            // PERMISSION_TABLE is one shared schema array reused for four tables, so its name slot
            // must be set right before each check; after this block it names oz_perm_group.
            db.checkTableCreate(stmt, PERMISSION_TABLE, tables);

            // create the oz_perm_category table
            PERMISSION_TABLE[0] = "oz_perm_category";
            db.checkTableCreate(stmt, PERMISSION_TABLE, tables);

            // create the oz_perm_user table
            PERMISSION_TABLE[0] = "oz_perm_user";
            db.checkTableCreate(stmt, PERMISSION_TABLE, tables);

            // create the oz_perm_group table
            PERMISSION_TABLE[0] = "oz_perm_group";
            db.checkTableCreate(stmt, PERMISSION_TABLE, tables);

            // create the oz_user_history table
            db.checkTableCreate(stmt, USER_HISTORY_TABLE, tables);

        }
        catch (OZRepositoryException e) {
            // Both handlers roll back, log and rethrow with code 10610004 and the alias in the
            // message.
            if (conn != null) conn.rollback();
            String what = "fail to init repository tables '" + ALIAS + "':";
            cat.error(what, e);
            throw new OZRepositoryException(10610004, what + e.getMessage());
        }
        catch (Exception e) {
            if (conn != null) conn.rollback();
            String what = "fail to init repository tables '" + ALIAS + "':";
            cat.error(what, e);
            throw new OZRepositoryException(10610004, what + e.getMessage());
        }
        finally {
            //release resource
            if (stmt != null) {
                try {
                    stmt.close();
                    stmt = null;
                }
                catch (SQLException e) {
                    // do nothing
                }
            }
            // Runs even when acquiring the connection failed, in which case conn is still null.
            db.releaseConnection(conn);
        }

        // Adapters are built only after the schema work succeeded; each receives this adapter, and
        // the file-based ones also receive the root path and buffer size.
        categoryRepo = new RdbCategoryAdapter(this, cat, ROOT_PATH, BUFFER);
        itemRepo = new FileItemRepository(this, cat, ROOT_PATH, BUFFER);
        itemHistoryRepo = new RdbItemHistoryAdapter(this, cat, ROOT_PATH, BUFFER);
        userRepo = new RdbUserAdapter(this, cat);
        groupRepo = new RdbGroupAdapter(this, cat);
        authImpl = new RDBRepositoryAuth(this, cat);
        multiLoginUserRepo = new RdbUserAdminAdapter(this, cat);
        externalLoginRepo = new RDBUserManager(this, cat, externalLogin);
    }

    /**
     * No resources are released here.
     */
    public void closeRepository() throws OZRepositoryException {
    }

    /**
     * Keys are session id + "$OZ$" + user name, e.g. "S1$OZ$kim"; repositoryLogout does not remove
     * entries, so markLoggedIn runs once per such pair.
     */
    HashMap loggedInSessions = new HashMap();

    /**********************************************************************************************************************
     * IP제한에 대한 설정을 검사한다.
     * @param    env
     * @param    remoteAddr
     * @exception OZRepositoryException
     **********************************************************************************************************************/
    public void checkRepositoryAllowip(Environment env, String remoteAddr) throws OZRepositoryException {
        // Stays false until a viewer type is exempt, the user has no IP ranges, or the address
        // falls in a range.
        boolean auth = false;
        String username = env.getUser();

        // The listed viewer type codes skip the IP check and are allowed at once.
        switch (env.getViewerType()) {
            // 이 뷰어 종류는 IP 제한을 검사하지 않는다.
            case 1:
            case 16:
            case 256:
            case 512:
            case 65280:
            case 33554432:
                auth = true;
                break;

            default:
                OZConnection con = null;
                Statement stmt = null;
                ResultSet rs = null;
                int idx = 0;

                //allow_ip 가 따로 없으면 접근허용. true
                long[][] group = (long[][]) null;
                try {

                    con = db.acquireConnection();
                    stmt = con.createStatement();
                    // Quotes in the name are doubled, e.g. o'neil becomes 'o''neil'; a null user
                    // name becomes the text "null".
                    String isql = "SELECT allow_ip FROM oz_user WHERE name = '" + String.valueOf(username).replace("'", "''") + "'";

                    rs = db.executeQuery(stmt, isql);
                    String allowip = "";
                    // With no matching user, allowip stays "", and a user whose column is NULL
                    // gets null from getString.
                    if (rs.next()) {
                        allowip = rs.getString("allow_ip");
                    }
                    rs.close();
                    rs = null;
                    // Each entry of the result is a start and end pair compared against remoteAddr
                    // with ipInRange.
                    group = StringUtil2.parseIpRanges(allowip);

                    // No configured range means any address is allowed.
                    if (group.length == 0) {
                        auth = true;
                    }
                    else {
                        for (idx = 0; idx < group.length; idx++) {
                            if (StringUtil2.ipInRange(group[idx][0], group[idx][1], remoteAddr)) {
                                auth = true;
                                break;
                            }

                        }
                    }
                }
                catch (Exception e) {
                    // con is null here if acquireConnection itself failed.
                    con.rollback();
                    cat.error(e.getMessage(), e);
                    throw new OZRepositoryException(10605014, e.getMessage());
                }
                finally {
                    try {
                        if (rs != null) rs.close();
                        rs = null;
                        if (stmt != null) stmt.close();
                        stmt = null;
                    }
                    catch (Exception e) {
                        // do nothing
                    }
                    // The connection is released even after an exception.
                    db.releaseConnection(con);

                }
                //allow_ip 가 따로 없으면 접근허용. true
                if (group.length == 0) {
                    // The same range test is repeated after the connection is released and gives
                    // the same outcome as the loop inside the try block.
                    auth = true;
                    break;
                }

                for (idx = 0; idx < group.length; idx++) {
                    if (StringUtil2.ipInRange(group[idx][0], group[idx][1], remoteAddr)) {
                        auth = true;
                        break;
                    }

                }

        }
        //최종권한 없음.
        if (!auth) {
            // Reached when a range list exists and no range contains remoteAddr.
            throw new OZRepositoryException(10605014, "IP does not allowed.");
        }
    }

    /**********************************************************************************************************************
     * check the user login. throws login fail exception when login is denied or the password is invalid.
     * @return Object SessionObject
     **********************************************************************************************************************/
    public Object checkRepositoryLogin(String username, String passwd, IOZLoginInfo loginInfo, HttpServletRequest request, HttpServlet servlet) throws OZRepositoryException {
        // 다중접근이 불가능하지만 admin인 경우 로그인 가능
        if (multiLoginUserRepo.isLoginEnabled(username) ? false : !userRepo.isCheckAdmin("", username)) {
            // Login is refused when the multi-login adapter disables this user, unless the user is
            // an admin; enabled users go straight on.
            throw new OZRepositoryException(10605014, "ID, the login is denied.Please contact the administrator. ");
        }

        // With external login active the external helper checks the credentials; otherwise the
        // stored password is checked, and both failures use code 10605014.
        String loginFailMessage = null;

        if (_externalLogninActive && externalLogin != null) {
            // The returned text is a failure message; null or empty means the external check
            // passed.
            loginFailMessage = this.externalLoginRepo.externalLoginUrl(username, username, passwd);

            if (!StringUtil2.isNullOrEmpty(loginFailMessage))
                throw new OZRepositoryException(10605014, loginFailMessage);
        }
        else {
            // 계정 패스워드 체크
            if (!userRepo.checkUserPwd(username, username, passwd))
                throw new OZRepositoryException(10605014, "Invalid ID or Password. ");
        }
        // The session and user pair is recorded only the first time, so a repeated login in the
        // same session does not mark the user again.
        if (loggedInSessions.get(loginInfo.getSessionID() + "$OZ$" + username) == null) {
            // 사용자의 세션아이디, 접근IP를 기록한다.
            // Over TCP there is no HTTP request; the address is then left empty.
            userRepo.markLoggedIn(username, loginInfo.getSessionID(), request == null ? "" : request.getRemoteAddr());
            loggedInSessions.put(loginInfo.getSessionID() + "$OZ$" + username, username);
        }

        // The user name serves as the session object that repositoryLogout later receives as obj.
        return username;
    }

    public void updateSesssionState(Object obj, int status) throws OZRepositoryException {
        // do nothing
    }

    /**********************************************************************************************************************
     * log out the user from this repository adapter.
     **********************************************************************************************************************/
    public boolean repositoryLogout(Object obj, String username, IOZLoginInfo loginInfo, HttpServletRequest request, HttpServlet servlet) throws OZRepositoryException {
        // A missing HTTP request gives an empty address, as in checkRepositoryLogin.
        return userRepo.markLoggedOut(obj, username, request == null ? "" : request.getRemoteAddr());
    }

    /**********************************************************************************************************************
     * sanity check 예약문자가 포함된 이름의 생성을 제한한다.
     * @param name 검사할 이름
     **********************************************************************************************************************/
    public String trimAndSanityCheck(String name, String command, String reservedWord) throws OZRepositoryException {
        // Trimming comes first, so "  " is reported as empty and " a " is checked and returned as
        // "a".
        if (name != null) name = name.trim();
        if (name == null)
            throw new OZRepositoryException(command + ": " + reservedWord + " name is null");
        else if (name.length() == 0)
            throw new OZRepositoryException(command + ": " + reservedWord + " name is empty");

        // Scans from the end and reports the last reserved character in the name, e.g. "a/b:c"
        // reports ':', with code 10605001.
        for (int i = name.length() - 1; i >= 0; i--) {
            switch (name.charAt(i)) {
                case '\\':
                case '/':
                case '\"':
                case '*':
                case ';':
                case ':':
                case '<':
                case '>':
                case '|':
                case '?':
                case '@':
                case '\t':
                    throw new OZRepositoryException(10605001, "Reserved character is used: '" + name.charAt(i) + "'\n" + "following characters are reserved characters: \n" + "   '\\', '/', '\"', '*', ';', ':', '<', '>', '|', '?', '@', '\t'");
            }
        }
        return name;
    }

    /**********************************************************************************************************************
     * sanity check 예약문자가 포함된 경로의 생성을 제한한다.
     * @param name 검사할 경로
     **********************************************************************************************************************/
    public String trimAndSanityCheckPath(String name, String command, String reservedWord) throws OZRepositoryException {
        // Besides null and empty, the root path "/" itself is refused because it already exists.
        if (name != null) name = name.trim();
        if (name == null)
            throw new OZRepositoryException(command + ": " + reservedWord + " path is null");
        else if (name.length() == 0)
            throw new OZRepositoryException(command + ": " + reservedWord + " path is empty");
        else if (name.equals("/")) { throw new OZRepositoryException(command + ": root '/' " + reservedWord + " is already exists"); }

        // check only the name
        String checkName = name.replace('/', '_');

        // Slashes were turned into '_' so separators pass while other reserved characters fail;
        // e.g. "/rpt/sales" passes and "/rpt/a:b" fails on ':'; the original trimmed path is
        // returned.
        for (int i = checkName.length() - 1; i >= 0; i--) {
            switch (checkName.charAt(i)) {
                case '\\':
                case '/':
                case '\"':
                case '*':
                case ';':
                case ':':
                case '<':
                case '>':
                case '|':
                case '?':
                case '@':
                case '\t':
                    throw new OZRepositoryException("Reserved character is used: '" + checkName.charAt(i) + "'\n" + "following characters are reserved characters: \n" + "   '\\', '/', '\"', '*', ';', ':', '<', '>', '|', '?', '@', '\t'");
            }
        }
        return name;
    }

    /**********************************************************************************************************************
     * make the unique full path name by appending path name and name.
     **********************************************************************************************************************/
    public String makeFullPath(String path, String name) {
        // The leading slash makes the result start at the root even for an empty path; doubled
        // separators from the joining are left to PathNormalizer.
        return PathNormalizer.normalize("/" + path + "/" + name);
    }

    /**
     * Indexed as [position][view, read, write][slot]: each of the four positions holds 1, 2 and 4
     * in all five slots, so every position treats the bits alike.
     */
    public static int base_perm_mask[][][] = {{{1, 1, 1, 1, 1}, {2, 2, 2, 2, 2}, {4, 4, 4, 4, 4}}, {{1, 1, 1, 1, 1}, {2, 2, 2, 2, 2}, {4, 4, 4, 4, 4}}, {{1, 1, 1, 1, 1}, {2, 2, 2, 2, 2}, {4, 4, 4, 4, 4}},
            {{1, 1, 1, 1, 1}, {2, 2, 2, 2, 2}, {4, 4, 4, 4, 4}}};

    /**********************************************************************************************************************
     * make the byte type permission flags.
     * OZ_PERM_NONE = 0000 0000
     * OZ_PERM_VIEW = 0000 0001
     * OZ_PERM_READ = 0000 0010
     * OZ_PERM_WRITE= 0000 0100
     **********************************************************************************************************************/
    public byte makePermByte(int[] mask, int position) {
        // Each of v, r and w adds one bit across the five slots; e.g. mask {3,0,0,0,4} gives v=1,
        // r=2, w=4 and a result of 7.
        int v = (mask[0] & base_perm_mask[position][0][0]) + (mask[1] & base_perm_mask[position][0][1]) + (mask[2] & base_perm_mask[position][0][2]) + (mask[3] & base_perm_mask[position][0][3])
                + (mask[4] & base_perm_mask[position][0][4]);
        int r = (mask[0] & base_perm_mask[position][1][0]) + (mask[1] & base_perm_mask[position][1][1]) + (mask[2] & base_perm_mask[position][1][2]) + (mask[3] & base_perm_mask[position][1][3])
                + (mask[4] & base_perm_mask[position][1][4]);
        int w = (mask[0] & base_perm_mask[position][2][0]) + (mask[1] & base_perm_mask[position][2][1]) + (mask[2] & base_perm_mask[position][2][2]) + (mask[3] & base_perm_mask[position][2][3])
                + (mask[4] & base_perm_mask[position][2][4]);

        // Only whether each sum is nonzero matters, so the result stays within 0 to 7.
        byte result = 0;
        if (v != 0)
            result = 1;
        if (r != 0)
            result = (byte) (result | 2);
        if (w != 0)
            result = (byte) (result | 4);

        return result;
    }

    /**********************************************************************************************************************
     * 5개의 perm 값을 mask array로 변환
     **********************************************************************************************************************/
    public int[] makePermMask(int[] perm) {
        // Each value packs a slot and bits as slot * 256 + bits, e.g. 513 sets mask[2] = 1; a
        // later value for the same slot overwrites, and 1280 or more (slot 5) throws
        // ArrayIndexOutOfBoundsException.
        int[] mask = new int[5];
        for (int i = 0; i < perm.length; i++) {
            mask[perm[i] / 256] = perm[i] % 256;
        }
        return mask;
    }

    /**********************************************************************************************************************
     * 레퍼지토리에 접근하는 명령의 수행 권한을 조합하는 mask를 작성한다.
     **********************************************************************************************************************/
    public int[] makePermMask(byte perm, int position) {
        // Inverse of makePermByte: e.g. perm 5 (view and write) at position 0 puts 1 | 4 = 5 into
        // every slot.
        int[] mask = new int[5];
        if ((perm & 0) != 0) {
            mask[0] = 0;
            mask[1] = 0;
            mask[2] = 0;
            mask[3] = 0;
            mask[4] = 0;
        }

        // The view bit assigns the slots, and the read and write bits are then ORed in.
        if ((perm & 1) != 0) {
            mask[0] = base_perm_mask[position][0][0];
            mask[1] = base_perm_mask[position][0][1];
            mask[2] = base_perm_mask[position][0][2];
            mask[3] = base_perm_mask[position][0][3];
            mask[4] = base_perm_mask[position][0][4];
        }

        if ((perm & 2) != 0) {
            mask[0] |= base_perm_mask[position][1][0];
            mask[1] |= base_perm_mask[position][1][1];
            mask[2] |= base_perm_mask[position][1][2];
            mask[3] |= base_perm_mask[position][1][3];
            mask[4] |= base_perm_mask[position][1][4];
        }

        if ((perm & 4) != 0) {
            mask[0] |= base_perm_mask[position][2][0];
            mask[1] |= base_perm_mask[position][2][1];
            mask[2] |= base_perm_mask[position][2][2];
            mask[3] |= base_perm_mask[position][2][3];
            mask[4] |= base_perm_mask[position][2][4];
        }

        return mask;

    }

    /**********************************************************************************************************************
     * make the readable permission string.<br>
     * @param perm the permission byte
     * @return String readbable permission string
     **********************************************************************************************************************/
    public static String makePermString(byte perm) {
        // e.g. 5 gives "V-W", 7 gives "VRW" and 0 gives "---"; bits above 4 are ignored.
        char result[] = new char[3];

        // default
        result[0] = '-';
        result[1] = '-';
        result[2] = '-';

        // view
        if ((perm & 0x01) != 0) result[0] = 'V';

        // read
        if ((perm & 0x02) != 0) result[1] = 'R';

        // write
        if ((perm & 0x04) != 0) result[2] = 'W';

        return new String(result);
    }

    /**********************************************************************************************************************
     * make the item information list for itemEnumration()
     **********************************************************************************************************************/
    public OZItemInfoListImpl makeItemInfoList(OZItemInfoListImpl impl, ResultSet rs, byte catItemPerm, String username, Vector groupList, Hashtable ids) throws SQLException {

        // Rows are grouped by item id in column 1, so several joined rows for one item fill a
        // single info object added once to impl.
        Hashtable oldRows = new Hashtable();
        while (rs.next()) {
            OZItemInfoImpl info = (OZItemInfoImpl) oldRows.get("" + rs.getInt(1));
            // one info per item id
            if (info == null) {
                info = new OZItemInfoImpl();
                oldRows.put("" + rs.getInt(1), info);

                impl.addItemInfo(info);
                // ids maps "name-itemId" to a mask; a user entry wins outright, otherwise the
                // largest byte over the user's groups is used, e.g. groups giving 1 and 3 yield 3.
                int perm1[] = (int[]) ids.get(username + "-" + rs.getInt(1));

                byte permByte = 0;
                if ((perm1 == null) && (groupList != null)) {
                    for (int i = 0; i < groupList.size(); i++) {
                        int perm2[] = (int[]) ids.get(groupList.elementAt(i) + "-" + rs.getInt(1));
                        if (perm2 != null) {
                            permByte = (byte) Math.max(permByte, makePermByte(perm2, 0));
                        }
                    }
                    info.setPerm(permByte);
                }
                else if (perm1 != null) {
                    info.setPerm(makePermByte(perm1, 0));
                }
                // The category permission acts as a floor compared numerically, e.g. category 2
                // and item 1 give 2.
                info.setPerm(catItemPerm > info.getPerm() ? catItemPerm : info.getPerm());
                // Column 4 is the item id, column 3 its name and column 14 its comment, with null
                // turned into "".
                info.setItemID(rs.getString(4));
                info.setItemName(rs.getString(3));
                String cmt = rs.getString(14);
                if (cmt != null) {
                    info.setComment(cmt);
                }
                else {
                    info.setComment("");
                }

                // When column 10 is 0, the comment is replaced by column 18.
                if (rs.getInt(10) == 0) {
                    info.setComment(rs.getString(18));
                }

                info.setCreateUserID("");
                info.setCreateUserName("");
            }

            // descripion, update time, check out local path, check out state
            if (rs.getInt(7) != 0) {
                // These fields are set only from rows where column 7 is nonzero, and a later such
                // row overwrites an earlier one.
                info.setDesc(rs.getString(5));
                info.setCheckOutLocalPath(rs.getString(11));
                info.setCheckOutUser(rs.getString(15));
                if (info.getCheckOutUser() == null) {
                    info.setCheckOutUser("");
                }
                info.setUpdateTime(rs.getTimestamp(6).getTime());
                // The item counts as checked out when column 12 is anything but -1.
                info.setCheckOut(-1 != rs.getInt(12));
            }

            // root category has no category info
            if (rs.getInt(2) != -1) {
                // Category name and id from columns 16 and 17 are set only when column 2 is not
                // -1.
                info.setCategoryID(rs.getString(17));
                info.setCategoryName(rs.getString(16));
            }
        }

        return impl;
    }

    /**********************************************************************************************************************
     * make the category information list for enumeration()
     **********************************************************************************************************************/
    public OZCategoryInfoListImpl makeCategoryInfoList(Statement stmt, OZCategoryInfoListImpl impl, ResultSet rs, Vector ignoreRange, byte itemPerm, Vector groupList, Hashtable ids)
            throws SQLException, OZRepositoryException {
        // A null result set returns the list unchanged.
        if (rs == null) return impl;

        OZCategoryInfoImpl temp = null;
        OZCategoryInfoImpl _info = null;
        Hashtable hash = new Hashtable();
        while (rs.next()) {
            _info = (OZCategoryInfoImpl) hash.get(rs.getString(4));

            // Category ids listed in ignoreRange are skipped entirely.
            if (getIsContainInt(ignoreRange, rs.getInt(1))) continue;

            temp = new OZCategoryInfoImpl();

            // The full_path column becomes the category id, so ids are paths.
            temp.setCategoryID(rs.getString("full_path"));
            temp.setCategoryName(rs.getString(3));
            temp.setComment("");
            temp.setCreateUserID("");

            temp.setCreateUserName("");
            temp.setDesc(rs.getString("description"));

            // parent category, none for the root
            int parent = rs.getInt("p_id");
            // A p_id of -1 marks the root and gives empty parent fields; other parents are looked
            // up by id in oz_category.
            if (parent != -1) {
                String parentInfoArray[] = db.getPathAndName(stmt, parent, "oz_category");

                temp.setParentCategoryID(parentInfoArray[0]);
                temp.setParentCategoryName(parentInfoArray[1]);
            }
            else {
                temp.setParentCategoryID("");
                temp.setParentCategoryName("");
            }

            // get permission
            int perm[] = null;
            byte byte_perm = 0;
            // Only group entries are consulted here and the largest byte wins, so the loop order
            // does not matter; groupList must not be null, unlike in makeItemInfoList.
            for (int i = groupList.size() - 1; i >= 0; i--) {
                perm = (int[]) ids.get(groupList.elementAt(i) + "-" + rs.getInt(1));

                if (perm != null) {
                    byte_perm = makePermByte(perm, 0);
                    temp.setPerm(byte_perm > temp.getPerm() ? byte_perm : temp.getPerm());
                }
            }
            // As with items, the passed permission is a numeric floor.
            temp.setPerm(itemPerm > temp.getPerm() ? itemPerm : temp.getPerm());

            hash.put(rs.getString(4), temp);
            impl.addCategoryInfo(temp);
        }
        return impl;
    }

    /**
     * The vector must hold Integer objects; a null vector means nothing is excluded.
     */
    protected boolean getIsContainInt(Vector vt, int value) {
        if (vt == null) return false;
        for (int i = vt.size() - 1; i >= 0; i--) {
            if (((Integer) vt.elementAt(i)).intValue() == value) return true;
        }
        return false;
    }

    /**********************************************************************************************************************
     * Get the search options supported by this repository as bit flags.
     **********************************************************************************************************************/
    public int getAvailableSearchOptions() {
        return 8063;
    }

    /**
     * Set when oz_user is created or no id 1048576 row exists; createUser clears it after
     * inserting the admin.
     */
    protected boolean accountInit = false;

    public boolean getAccountInitialize() {
        return accountInit;
    }

    public void setAccountInitialize(boolean _accountInit) {
        accountInit = _accountInit;
    }

    /*
     * create new admin user
     */
    public boolean createUser(String name, String passwd) throws OZRepositoryException {
        // With external login active, creation goes entirely to the external helper and none of
        // the checks below run.
        if (_externalLogninActive && externalLogin != null) {
            return this.externalLoginRepo.createAdmin(name, passwd);
        }

        try {
            // Any sanity failure is replaced by a generic message with code 10605001.
            name = trimAndSanityCheck(name, "create user", "user");
        }
        catch (Exception e) {
            cat.error(e.getMessage());
            throw new OZRepositoryException(10605001, "invalid username combination. please try again.");
        }

        try {
            OZRepositoryAdapterManager manager = OZRepositoryAdapterFactory.getInstance();
            // The user name is held to the same minimum as passwords, e.g. a minimum of 4 rejects
            // "abc".
            if (name.trim().length() < manager.min_passwd_length) {
                cat.error("username must be larger than " + manager.min_passwd_length + " characters");
                throw new OZRepositoryException(10605001, "invalid username combination. please try again.");
            }

        }
        catch (ServerException e1) {
            cat.error(e1.getMessage());
            throw new OZRepositoryException(10605001, "invalid username combination. please try again.");
        }

        try {
            OZRepositoryAdapterManager manager = OZRepositoryAdapterFactory.getInstance();
            if (passwd.trim().length() < manager.min_passwd_length) {
                cat.error("password must be larger than " + manager.min_passwd_length + " characters");
                throw new OZRepositoryException(10605001, "invalid password combination. please try again.");
            }

        }
        catch (ServerException e1) {
            cat.error(e1.getMessage());
            throw new OZRepositoryException(10605001, "invalid password combination. please try again.");
        }

        // creation statement
        Statement stmt = null;
        OZConnection conn = null;
        boolean r = false;
        try {
            conn = db.acquireConnection();
            stmt = conn.createStatement();

            // Quotes are doubled for the SQL literal, while the unescaped name is passed to
            // OZCompatiblizer.
            String sqlName = name.replace("'", "''");
            // The admin row reuses id 1048576 and the same column layout as the seeded admin in
            // openRepository.
            String administrator = "INSERT INTO oz_user VALUES(1048576,0, '" + sqlName + "'," + "'/" + sqlName + "', " + "'the administrator of OZServer'," + db.formatDate(new Date()) + ", "
                    + "1," + "'" + crypto.lookup(passwd) + "'," + "0,"
                    + "0," + "'',"
                    + "1," + db.formatDate(new Date(0)) + ","
                    + "'',"
                    + 1048576 + ")";

            db.runUpdateChecked(stmt, administrator);
            r = true;

            // rename the admin account to the new user name and clear the account initialize flag
            OZCompatiblizer.updateUserID("admin", name);
            // Clearing the flag only after the insert leaves it set when creation fails.
            accountInit = false;
        }
        catch (Exception e) {
            // conn is null here if acquireConnection itself failed.
            conn.rollback();
            r = false;
            cat.error(e.getMessage());
            throw new OZRepositoryException(10605001, e.getMessage());
        }
        finally {
            //release resource
            if (stmt != null) {
                try {
                    stmt.close();
                    stmt = null;
                }
                catch (SQLException e) {
                    // do nothing
                }
            }
            // Releases the connection whether the insert succeeded or not.
            db.releaseConnection(conn);
        }

        return r;
    }
}
