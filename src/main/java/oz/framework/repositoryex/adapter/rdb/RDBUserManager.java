/*
 * Creates user rows in the oz_user table. Before any database work it registers the user through
 * the external login service, and a non-empty string returned by that service is treated as an
 * error message. createAdmin inserts a fixed-id administrator. externalLogin checks the caller's
 * rights and name uniqueness, resolves the parent group, picks an id, prepares the password and
 * inserts the row plus a history entry. Both build SQL by string concatenation, quoting names
 * through db.escapeQuotes. On any failure both roll back, log and rethrow with a repository error
 * code. The connection is always released in finally.
 */
package oz.framework.repositoryex.adapter.rdb;

import com.ralreto.log4oz.OZLog;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

import oz.dm.meta.xmldtd.Base64;
import oz.external.login.OZRepositoryExternalLogin;
import oz.framework.cp.message.repository.OZCompatiblizer;
import oz.framework.db.OZConnection;
import oz.framework.errorcode.OZErrorCode;
import oz.framework.repositoryex.ExternalLogin;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.repositoryex.adapter.ResourceLookup;
import oz.util.StringUtil2;

public class RDBUserManager implements ExternalLogin
{

    private OZRDBRepositoryAdapter     adapter        = null;

    private OZRepositoryAdapterManager adapterManager = null;

    public OZLog                       log            = null;

    /**
     * Set only from the constructor argument. Both user-creation methods call createUser on it
     * first.
     */
    private OZRepositoryExternalLogin  externalLogin  = null;

    /**
     * Static and shared by all instances. createAdmin uses its lookup to turn the plain password
     * into the stored value.
     */
    protected static ResourceLookup    crypto         = new ResourceLookup();

    /**
     * Taken from adapter.db in the constructor and used for every connection, query and update
     * here.
     */
    RdbRepository                      db             = null;

    private boolean                    externalLoginEnabled   = false;

    public RDBUserManager(OZRDBRepositoryAdapter adp, OZLog _log, OZRepositoryExternalLogin _exLogin)
    {
        adapter = adp;
        log = _log;
        db = adapter.db;
        externalLogin = _exLogin;
        if (_exLogin != null)
        {
            externalLoginEnabled = true;
        }
        // If the factory throws, the error is swallowed and adapterManager stays null.
        try
        {
            adapterManager = OZRepositoryAdapterFactory.getInstance();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Returns true only after the insert has run. Every failure throws instead of returning false.
     */
    public boolean createAdmin(String _admin, String _pwd) throws OZRepositoryException
    {
        String url = externalLogin.createUser(this.log, _admin, _pwd);

        if (StringUtil2.isNullOrEmpty(url) == false)
        {
            throw new OZRepositoryException(10605001, url);
        }

        // The admin row always gets this fixed id and parent 0, and the same value is written as
        // its admin_id.
        int userId = 1048576;
        int userParentId = 0;
        Statement stmt = null;
        OZConnection con = null;
        ResultSet rs = null;
        boolean flag = false;
        try
        {
            con = db.acquireConnection();
            stmt = con.createStatement();
            // A matching name aborts before insertion with code 10605005. That exception is caught
            // below and rethrown with 10605001.
            String strSql = "SELECT id FROM oz_user WHERE name = '" + db.escapeQuotes(_admin) + "'";
            rs = db.executeQuery(stmt, strSql);
            if (rs.next())
            { // user name already exists
                throw new OZRepositoryException(10605005, "user has name '" + _admin + "' already exists.");
            }
            rs.close();
            String _full_path = "";
            // Values follow the USER_TABLE column order: id, p_id, name, full_path "/" + name,
            // description, update_time, org 1, passwd, user_session 0, is_logged_in 0, login_ip
            // '', login_enabled 1, last_login_time at the epoch, allow_ip '', admin_id.
            String sql = "INSERT INTO oz_user VALUES(" + userId + "," + userParentId + ", '" + db.escapeQuotes(_admin) + "'," + "'/" + db.escapeQuotes(_admin) + "', "
                    + "'the administrator of OZServer'," + db.formatDate(new Date()) + ", " +

                    "1," +
                    // 密码
                    "'" + crypto.lookup(_pwd) + "'," +
                    // 初始时session为0
                    0 + ",0," + "''," +
                    // 资源登录权限: 1 allowed, 0 dis-allow
                    1 + "," +
                    // last login time
                    "" + db.formatDate(new Date(0)) + "," +
                    // 允许登录的ip
                    "''" + "," + userId + // Admin_id
                            ")";
            db.runUpdate(stmt, sql);
            flag = true;

            // These follow-up calls run only after the insert has succeeded.
            OZCompatiblizer.updateUserID("admin", _admin);

            adapter.setAccountInitialize(false);
        }
        catch (Exception ex)
        {
            // Any exception from the try block rolls back, is logged and is rethrown with code
            // 10605001 and the original message.
            con.rollback();
            int resultId = 0;
            log.error(ex.getMessage());
            throw new OZRepositoryException(10605001, ex.getMessage());
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (SQLException ex)
                {
                }
                rs = null;
            }
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                }
                catch (SQLException ex)
                {
                }
                stmt = null;
            }
            db.releaseConnection(con);
        }
        return flag;

    }

    /**
     * Returns the created user name and throws on every failure.
     */
    public String externalLogin(Object _userSession, String _user, String _pwd, String _parentName, String _desc, String _cmt) throws OZRepositoryException
    {
        String url = externalLogin.createUser(this.log, _user, _pwd);

        if (StringUtil2.isNullOrEmpty(url) == false)
        {
            throw new OZRepositoryException(10605001, url);
        }

        int userId = -1;
        // 创建用户的上层Group的id
        int userParentId = -1;
        OZConnection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        try
        {
            con = db.acquireConnection();
            stmt = con.createStatement();
            // Index 0 is the caller's id and index 2 its attribute, both looked up by the session
            // object's string form.
            int[] userInfo = db.getUserIdsByName(stmt, _userSession.toString());
            int userSessionId = userInfo[0];
            int userSessionAttribute = userInfo[2];
            boolean adminUser = true;
            // Callers whose attribute equals 1048576 skip the group-admin check. All other callers
            // must administer a group.
            if (userSessionAttribute != 1048576)
            {
                adminUser = isGroupAdmin(stmt, _userSession.toString());
            }

            if (!adminUser)
            {
                throw new OZRepositoryException(10702002,
                        "To create group user must have GROUPADMIN or ADMIN permission to group");
            }

            // 检查用户名不能重复
            String sql = "SELECT id FROM oz_user WHERE name = '" + db.escapeQuotes(_user) + "'";
            rs = db.executeQuery(stmt, sql);
            if (rs.next())
            {
                throw new OZRepositoryException(10605005, "user has name '" + _user + "' already exists.");
            }
            rs.close();

            // 使用group名称 在group 表来获得id
            userParentId = db.getIdAndParentByPath(stmt, _parentName, "oz_group")[0];
            // Confirms the parent group id exists and reads its full_path, which is then extended
            // with the new user name.
            sql = "SELECT * FROM oz_group WHERE id = " + userParentId;
            rs = db.executeQuery(stmt, sql);
            String _full_path = "";
            if (rs.next())
            {
                _full_path = rs.getString("full_path");
            }
            else
            {
                throw new OZRepositoryException(10605024, OZErrorCode.makeMsgCannotFindAhasB("group", "an id", "" + userParentId));
            }
            // full path
            _full_path = adapter.makeFullPath(_full_path, _user);

            rs.close();
            rs = null;

            // attribute
            int _userAttribute = -1;
            // 如果path是 "/guest"，使用GuestID
            if ("/guest".equals(_full_path))
            {
                // When the computed full path is exactly "/guest", the fixed id 1048577 is used
                // instead of searching for a free id.
                userId = 1048577;
            }
            else
            {
                // id
                int[] parentIDs = db.parsePathIds(db.escapeQuotes(_full_path));
                // The free id is chosen by db.findFreeId from the ids parsed out of the new user's
                // full path.
                userId = db.findFreeId(stmt, "oz_user", parentIDs);
            }
            // With the "encripted_" marker, the text after it ("encripted_" is 10 characters) is
            // Base64-decoded and stored as is. For example, "encripted_X" decodes "X". Without the
            // marker, the password goes through the shared lookup.
            if (_pwd.indexOf("encripted_") >= 0)
            {
                String pass = _pwd.substring(_pwd.indexOf("encripted_") + 10);
                byte b[] = Base64.decode(pass);
                _pwd = new String(b);
            }
            else {
                _pwd = OZRDBRepositoryAdapter.crypto.lookup(_pwd);
            }
            // Unlike the admin row, user_session is -1, admin_id is -1, and login_enabled comes
            // from the manager's enable_login_when_user_create flag.
            sql = "INSERT INTO oz_user VALUES(" + userId + ", " + userParentId + ", " + "'" + db.escapeQuotes(_user) + "'," + "'"
                    + db.escapeQuotes(_full_path) + "'," + // full_path
                    "'" + db.escapeQuotes(_desc) + "', " + db.formatDate(new Date()) + ", " +

                    "1," +
                    "'" + db.escapeQuotes(_pwd) + "'," +
                    // 初始时session为-1
                    "-1, " + 0 + ",''," + (adapterManager.enable_login_when_user_create ? 1 : 0) + "," + db.formatDate(new Date(0)) + // last login time
                    ",''" + // 允许登录的ip
                    ",-1)";
            db.runUpdateChecked(stmt, sql);

            // Creating the guest row switches the adapter's guest-access flag off.
            if (userId == 1048577)
            {
                OZRDBRepositoryAdapter.setRDBGuestAccess(false);
            }

            if (adminUser)
            {
                String user = db.escapeQuotes(_user);
                // The history row's values in column order are create_date, task_category 9,
                // task_content as the user name, then _cmt and the session's name.
                sql = "INSERT INTO oz_user_history VALUES(" + db.formatDate(new Date()) + "," + 9 + ",'" + user + "','"
                        + db.escapeQuotes(_cmt) + "'" + ",'" + db.escapeQuotes(_userSession.toString()) + "')";
                db.runUpdateChecked(stmt, sql);
            }
        }
        catch (Exception e)
        {
            // Every exception from the try block rolls back, is logged with its stack trace and is
            // rethrown with code 10605001.
            con.rollback();
            log.error(e.getMessage(), e);
            throw new OZRepositoryException(10605001, e.getMessage());
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
                if (stmt != null)
                {
                    stmt.close();
                }
                rs = null;
                stmt = null;
            }
            catch (Exception ex)
            {
            }
            db.releaseConnection(con);
        }
        return _user;

    }

    /**
     * 检查用户是否是部分组的管理员
     * 
     * @param stmt
     *            Statement 数据库语句
     * @param _name
     *            String 用户名称
     * @return boolean 检查结果
     * @throws OZRepositoryException
     *             执行组管理员检查时出现异常
     */
    private boolean isGroupAdmin(Statement stmt, String _name) throws OZRepositoryException
    {
        try
        {
            // The result is true when a row exists for the user in oz_user and oz_group has a row
            // whose u_id is that same id.
            int _id = db.getUserIdsByName(stmt, _name)[0];
            String query = "SELECT * FROM oz_user, oz_group WHERE " + " oz_user.id " + " = " + _id + " and oz_group.u_id = " + _id;
            if (db.queryIntColumn(stmt, query).size() > 0)
            {
                return true;
            }
        }
        catch (Exception ex2)
        {
            String errMsg = "fail to check if the user is group admin: ";
            // Repository exceptions are not logged again here, but every failure is rethrown with
            // code 10605035.
            if (ex2 instanceof OZRepositoryException)
            {
                // 不记录日志
            }
            else
            {
                log.error(errMsg, ex2);
            }
            throw new OZRepositoryException(10605035, errMsg + ex2.getMessage());
        }
        return false;
    }

    public String externalLoginUrl(Object _userSession, String _user, String _pwd) throws OZRepositoryException
    {
        // Guest users get an empty string without contacting the external service.
        if (RdbRepository.isGuestUser(_user))
        {
            return "";
        }
        return externalLogin.login(this.log, _user, _pwd);
    }

    public boolean isExternalLoginEnabled()
    {
        return externalLoginEnabled;
    }
}
