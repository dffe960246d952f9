/*
 * Manages user accounts held in relational tables: renaming, changing password, description and
 * allowed IP, deletion, the admin flag, login state, listings and an activity history. Each method
 * that touches the database takes a connection from helper, makes one Statement, builds SQL text
 * with quotes escaped by helper.escapeQuotes, and runs its steps in order. On any exception it
 * calls rollback, logs, and rethrows an OZRepositoryException with a code fixed per method, while
 * its finally block closes the statement and releases the connection. Most write methods first
 * reject guest executers and then call requireGroupAdmin, which uses isGroupAdmin to walk the
 * group tree. When the executer's third id equals 1048576, a write appends a row to
 * oz_user_history, which getUserHistoryList reads back.
 */
package oz.framework.repositoryex.adapter.rdb;

import com.ralreto.log4oz.OZLog;

import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import oz.dm.meta.xmldtd.Base64;
import oz.framework.cp.message.repository.OZCompatiblizer;
import oz.framework.db.OZConnection;
import oz.framework.errorcode.OZErrorCode;
import oz.framework.repositoryex.IOZRepository;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.repositoryex.adapter.UserAdapter;
import oz.framework.repositoryex.adapter.impl.OZUserHistoryInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZUserHistoryInfoListImpl;
import oz.framework.repositoryex.adapter.impl.OZUserInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZUserInfoListImpl;
import oz.framework.repositoryex.info.IOZUserHistoryInfoList;
import oz.framework.repositoryex.info.IOZUserInfo;
import oz.framework.repositoryex.info.IOZUserInfoList;
import oz.util.StringUtil2;

/**
 * Apart from the shared formatter, instances keep no per-call state; every database call opens and
 * releases its own connection, so methods can be called in any order.
 */
public class RdbUserAdapter implements UserAdapter {
	
	/**
	 * Owning adapter; it supplies the db helper, name sanitizing, full-path building and the group
	 * tree walker used for subtree lookups.
	 */
	private OZRDBRepositoryAdapter repositoryAdapter = null;
	/**
	 * Source of the minimum and maximum password lengths checked in modifyUserPwd; it stays null
	 * when the factory throws, because the constructor ignores that exception.
	 */
	private OZRepositoryAdapterManager adapterManager = null;
	public OZLog log = null;
	/**
	 * Taken once from repositoryAdapter.db in the constructor; all connection handling, id
	 * lookups, date formatting and update execution go through it.
	 */
	RdbRepository helper = null;
	
	/**
	 * repositoryAdapter must be non-null with its db already set, since helper is copied from it
	 * here and never refreshed.
	 */
	public RdbUserAdapter(OZRDBRepositoryAdapter repositoryAdapter, OZLog log) {
		this.repositoryAdapter = repositoryAdapter;
		this.log = log;
		this.helper = this.repositoryAdapter.db;
		
		try {
			this.adapterManager = OZRepositoryAdapterFactory.getInstance();
		} catch (Exception e) {
		}
	}
	
	public IOZRepository getOZRepository() {
		return repositoryAdapter;
	}
	
	/**
	 * Constant result, not read from the database and not dependent on any user.
	 */
	public int getAccessTypeUser() {
		return 4095;
	}

	/**
	 * Throws error 10611001 on every call; the four-argument createUser overload delegates here,
	 * so no user can be created through this class.
	 */
	public String createUser(Object executer, String userName, String password, String userDesc, String hostname) 
	throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");
	}
	
	/**
	 * Renames a user and returns the new name after a leading slash is removed and
	 * trimAndSanityCheck is applied. Unless the renamed user's type is 1048576, the user also gets
	 * a new id derived from the new full path, and every table that refers to the old id is
	 * repointed to it.
	 */
	public String modifyUserName(Object executer, String oldUserName, String newUserName, String clientInfo) 
			throws OZRepositoryException {
		// Guest executers are refused before any connection is taken.
		if (RdbRepository.isGuestUser(executer.toString()))
			throw new OZRepositoryException(10605010,
					"User must have WRITE permission");
		
		OZConnection con = null;
		java.sql.Statement stmt = null;
		java.sql.ResultSet rs = null;
		String sql = null;
		String user_full_path_old = null;
		String user_name_old=null;
		int user_idNew = 0;
		
		try {
			con = helper.acquireConnection();
			stmt = con.createStatement();
			// getUserIdsByName returns an int array; this class reads [0] as the row id, [1] as
			// the group id and compares [2] with 1048576.
			int executer_type = helper.getUserIdsByName(stmt, executer.toString())[2];
			int type = helper.getUserIdsByName(stmt, oldUserName)[2];
			int user_id = helper.getUserIdsByName(stmt, oldUserName)[0];
			
			// Strips one leading slash, so "/bob" and "bob" become the same name.
			if(newUserName.startsWith("/"))
				newUserName = newUserName.substring(1);
			
			// Refuses both renaming the account with id 1048577 and taking the name guest.
			if(user_id == 1048577 || "guest".equals(newUserName) )
				throw new OZRepositoryException(10605010, "Guest name cannot be changed.");

			// Re-reads the row by id to get the old name (column 3) and the stored full path
			// (column 4). No row means the id from the lookup has no oz_user entry, and the method
			// stops with 10604004.
			sql = "SELECT id, p_id, name, full_path FROM oz_user WHERE id = " + user_id;
			rs = helper.executeQuery(stmt, sql);
			if(!rs.next()){
				throw new OZRepositoryException(10604004, "user" +
						" has id '" + user_id + "' not found");
			}
			String old_name = rs.getString(3);			
			String parentPath = rs.getString(4);
			// From here on newUserName holds the sanitized form, which is used in the SQL and is
			// also what the method returns.
			newUserName = repositoryAdapter.trimAndSanityCheck(newUserName, "can't update username", "user");
			rs.close();
			// Names are kept unique in oz_user, so an existing row with the new name aborts the
			// rename before any update runs.
			sql = "select name from oz_user where name = '" + helper.escapeQuotes(newUserName) + "'";
			rs = helper.executeQuery(stmt, sql);
			if (rs.next()){
				throw new OZRepositoryException(10605010, "user has name '" + newUserName + "' already exists.");
			}
			rs.close();
			
			// Keeps everything before the last slash of the old full path. For example
			// "/dev/team/bob" gives "/dev/team", and makeFullPath joins it with the new name to
			// form the new path.
			user_name_old = parentPath.substring(0,parentPath.lastIndexOf("/"));			
			user_full_path_old = repositoryAdapter.makeFullPath(user_name_old, newUserName);
			int user_id_old = user_id;
			// The permission check runs after all lookups but before the first UPDATE, so a
			// refused executer leaves every table unchanged.
			requireGroupAdmin(executer, stmt, "To modify group user must have GROUPADMIN or ADMIN permission to group", helper.getUserIdsByName(stmt, executer.toString())[2], oldUserName);
			// For a type-1048576 user the id is kept and OZCompatiblizer is told about the name
			// change. For other users findFreeId picks an id based on the ids parsed from the new
			// full path.
			if (type == 1048576) {
				user_idNew = user_id;
				OZCompatiblizer.updateUserID(oldUserName, newUserName);
				
			} else {
				int[] ids = helper.parsePathIds(helper.escapeQuotes(user_full_path_old));
				user_idNew = helper.findFreeId(stmt, "oz_user", ids);			
			}
			// One statement sets the new id, name, path and update time. It matches on
			// user_id_old, because user_idNew may differ from the current id.
			sql = "UPDATE oz_user "
					+ "   SET id         =  " + user_idNew
					+ ",       name       = '" + helper.escapeQuotes(newUserName) + "', "
					+ "       full_path  = '" + helper.escapeQuotes(user_full_path_old) + "'  "
					+ ", update_time =  " + helper.formatDate(new Date())
					+ " WHERE id = " + user_id_old;
			int cntNewUser = helper.runUpdateChecked(stmt, sql);
				
			// Check-in history rows store the user name, not the id, so they are renamed by name
			// in both branches.
			sql = "UPDATE oz_item_history_ex "
				+ "   SET chkin_user_name  = '" + helper.escapeQuotes(newUserName) + "' "
				+ " WHERE chkin_user_name  = '" + helper.escapeQuotes(old_name) + "'";			
			int cntUpdate = cntNewUser + helper.runUpdateChecked(stmt, sql);
			
			// Runs only when the id may have changed. It repoints the checkout user in oz_item,
			// the executer columns of all four permission tables, the object column of
			// oz_perm_user, and the group owner u_id, all from the old id to the new one.
			if(type != 1048576 ){
				sql = "UPDATE oz_item "
						+ "   SET chkout_uid  = " + user_idNew + " "
						+ " WHERE chkout_uid  = " + user_id_old;				
				cntUpdate = cntUpdate + helper.runUpdateChecked(stmt, sql);
				
				sql = "UPDATE oz_perm_category "
						+ "   SET executer_id  = " + user_idNew 
						+ " WHERE executer_id  = " + user_id_old;				
				cntUpdate = cntUpdate + helper.runUpdateChecked(stmt, sql);
				
				sql = "UPDATE oz_perm_group "
					+ "   SET executer_id  = " + user_idNew 
					+ " WHERE executer_id  = " + user_id_old;				
				cntUpdate = cntUpdate + helper.runUpdateChecked(stmt, sql);
				
				sql = "UPDATE oz_perm_item "
					+ "   SET executer_id  = " + user_idNew 
					+ " WHERE executer_id  = " + user_id_old;				
				cntUpdate = cntUpdate + helper.runUpdateChecked(stmt, sql);
				
				sql = "UPDATE oz_perm_user "
					+ "   SET executer_id  = " + user_idNew 
					+ " WHERE executer_id  = " + user_id_old;				
				cntUpdate = cntUpdate + helper.runUpdateChecked(stmt, sql);
				
				sql = "UPDATE oz_perm_user "
					+ "   SET object_id  = " + user_idNew 
					+ " WHERE object_id  = " + user_id_old;				
				cntUpdate = cntUpdate + helper.runUpdateChecked(stmt, sql);
				
				sql = "UPDATE oz_group "
					+ "\tSET u_id = " + user_idNew 
					+ " WHERE u_id = " + user_id_old;				
				cntUpdate = cntUpdate + helper.runUpdateChecked(stmt, sql);
			}
			// A history row is written only for type-1048576 executers, with category 11 and a
			// "Before : x, After : y" text. The five VALUES are positional, so their order must
			// follow the oz_user_history columns.
			if(executer_type == 1048576){
				java.util.Date nowdate = new java.util.Date();
				String history = helper.escapeQuotes("Before : " + oldUserName + ", After : " + newUserName );
				sql = "INSERT INTO oz_user_history VALUES(" 
					+ helper.formatDate(nowdate)
					+ "," + 11
					+ ",'" + history
					+ "','" + helper.escapeQuotes(clientInfo)
					+ "','" + helper.escapeQuotes(executer.toString())
					+ "')";				
				helper.runUpdateChecked(stmt, sql);
			}
			// For a type-1048576 user, history rows keyed by the old name are moved to the new
			// name, so filtering by user in getUserHistoryList still finds them.
			if(type == 1048576){
				sql = "UPDATE oz_user_history "
					+ "   SET user_id         =  '" + helper.escapeQuotes(newUserName) + "' "
					+ " WHERE user_id = '" + helper.escapeQuotes(oldUserName) + "' ";				
				helper.runUpdateChecked(stmt, sql);
			}		
			
		} catch (Exception e) {
			// Every failure, including the OZRepositoryExceptions thrown above, is rethrown as
			// 10605010 carrying only the message text.
			con.rollback();
			log.error(e.getMessage(), e);
			throw new OZRepositoryException(10605010, e
					.getMessage());
		} finally {
			// Errors while closing are swallowed so that releaseConnection below is still reached.
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
				rs = null;
				stmt = null;
			} catch (Exception e) {
			}
			
			helper.releaseConnection(con);
		}
		return newUserName;
	}
	
	/**
	 * Stores a new password for userID. The value comes either from a marked, Base64-encoded input
	 * or from crypto.lookup on plain text. It returns true on success and throws 10605011
	 * otherwise.
	 */
	public boolean modifyUserPwd(Object executer, String userID, String oldPassword, String password, String hostname) 
		throws OZRepositoryException {
		
		if (RdbRepository.isGuestUser(executer.toString()))
			throw new OZRepositoryException(10605011, "User must have WRITE permission");
		
		OZConnection con = null;
		java.sql.Statement stmt = null;
		java.sql.ResultSet rs = null;
		
		try {
			
			con = helper.acquireConnection();
			stmt = con.createStatement();
			int user_id = helper.getUserIdsByName(stmt, userID)[0];
			
			// The account with id 1048577 cannot get a password.
			if(user_id == 1048577)
				throw new OZRepositoryException("Guest account can not change the password.");
			
			// Only plain passwords are length-checked, on the trimmed text, and both bounds are
			// inclusive. With a minimum of 4 and a maximum of 20, "abcd" passes and "abc" is
			// refused.
			if ( password.indexOf("encripted_") < 0 && ( password.trim().length() < adapterManager.min_passwd_length || password.trim().length() > adapterManager.max_passwd_length ) ){
				throw new OZRepositoryException("password must be larger than " + adapterManager.min_passwd_length
				+ " and smaller than " + adapterManager.max_passwd_length + " characters");
			}
			String new_password="";
			// a password prefixed with "encripted_" is already encrypted and Base64-encoded
			if(password.indexOf("encripted_")>=0){
				// The marker is 10 characters long, so decoding starts right after it; any text
				// before the marker is dropped as well, because indexOf is used.
				password = password.substring(password.indexOf("encripted_")+10);
				new_password = new String(Base64.decode(password));
			}else{
				// checkUserPwd applies this same crypto.lookup before comparing, so both places
				// must produce the same form for a login to succeed.
				new_password = OZRDBRepositoryAdapter.crypto.lookup(password);
			}
			int[] exe_uids = helper.getUserIdsByName(stmt, executer.toString());
			// The permission check comes after password processing but before the UPDATE, so a
			// refused executer changes nothing.
			requireGroupAdmin(executer, stmt, "To modify group user must have GROUPADMIN or ADMIN permission to group", exe_uids[2], userID);
			String sql = "UPDATE oz_user "
						+ "   SET passwd = '" + helper.escapeQuotes(new_password) + "' "
						+ ", update_time =  " + helper.formatDate(new Date())
						+ " WHERE id = " + user_id;
			helper.runUpdateChecked(stmt, sql);

			int executer_type = helper.getUserIdsByName(stmt, executer.toString())[2];
			// History category 13, with the target user and hostname, is recorded only for
			// type-1048576 executers.
			if(executer_type == 1048576){
				java.util.Date nowdate = new java.util.Date();
				sql = "INSERT INTO oz_user_history VALUES(" 
					+ helper.formatDate(nowdate)
					+ "," + 13
					+ ",'" + helper.escapeQuotes(userID)
					+ "','" + helper.escapeQuotes(hostname)
					+ "','" + helper.escapeQuotes(executer.toString())
					+ "')";				
				helper.runUpdateChecked(stmt, sql);
			}		

		} catch (Exception e) {
			con.rollback();
			log.error(e.getMessage(), e);
			throw new OZRepositoryException(10605011, e
					.getMessage());
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
				rs = null;
				stmt = null;
			} catch (Exception e) {
			}
			helper.releaseConnection(con);
		}
		
		return true;
		
	}

	/**
	 * Replaces a user's description and update time after the guest and group-admin checks; it
	 * returns true or throws 10605018.
	 */
	public boolean modifyUserDesc(Object executer, String userID, String comment)
			throws OZRepositoryException {
		if(RdbRepository.isGuestUser(executer.toString())){
			throw new OZRepositoryException(10605018, "User must have WRITE permission");
		}
		
		OZConnection con = null;
		java.sql.Statement stmt = null;
		
		try {
			con = helper.acquireConnection();
			stmt = con.createStatement();
			int user_id = helper.getUserIdsByName(stmt, userID)[0];
			int[] exe_uids = helper.getUserIdsByName(stmt, executer.toString());
			
			// Runs before the UPDATE, so a refused executer leaves the description unchanged.
			requireGroupAdmin(executer, stmt, "To modify group user must have GROUPADMIN or ADMIN permission to group", exe_uids[2], userID);

			String sql = " update oz_user set description = '" + helper.escapeQuotes(comment) + "' " 
						+ ", update_time =  " + helper.formatDate(new Date())
						+ " where id = " + user_id;
			
			helper.runUpdateChecked(stmt, sql);
		} catch (Exception e) {
			con.rollback();
			log.error(e.getMessage(), e);
			throw new OZRepositoryException(10605018, e.getMessage());
		} finally {
			try {
				if (stmt != null)
					stmt.close();
				stmt = null;
			} catch (Exception e) {
			}
			
			helper.releaseConnection(con);
		}
		
		return true;
	}
	
	/**
	 * Deletes a user and the rows that refer to its id, refusing type-1048576 targets and
	 * self-deletion. Every failure is rethrown as 10605026.
	 */
	public boolean deleteUser(Object executer, String usrID, String ip)
			throws OZRepositoryException {
		OZConnection con = null;
		java.sql.Statement stmt = null;
		java.sql.ResultSet rs = null;
		
		try {
			
			con = helper.acquireConnection();
			stmt = con.createStatement();
						
			int[] exe_uids = helper.getUserIdsByName(stmt, executer.toString());
			int executer_id = exe_uids[0];
			int executer_type = exe_uids[2];
			
			int[] uids = helper.getUserIdsByName(stmt, usrID);
			int user_id = uids[0];
			
			long cntDeletion = 0;
			
			// The target's type is checked before the executer's rights, so a type-1048576 target
			// is refused even for executers who would pass requireGroupAdmin.
			if(uids[2] == 1048576)
				throw new OZRepositoryException(10605026, "deleting 'admin' account is not allowed");
			if(executer_id == user_id)
				throw new OZRepositoryException(10605026, "deleting self account is not allowed.");
			
			requireGroupAdmin(executer, stmt, "To delete group user must have GROUPADMIN or ADMIN permission to group", helper.getUserIdsByName(stmt, executer.toString())[2], usrID);
			
			// The user row goes first. A count of zero means no row has that id, and the method
			// throws before touching any dependent table.
			cntDeletion += helper.deleteByIds(stmt, "oz_user", "" + user_id);
			if(cntDeletion == 0)
				throw new OZRepositoryException(10605026, OZErrorCode.makeMsgCannotFindAhasB(
						"a user", "an id", "" + user_id));

			// Permission rows where the user acts as executer on items and categories.
			cntDeletion += helper.deleteByExecuter(stmt, 
					new String[]{"oz_perm_item", "oz_perm_category"}, "" + user_id);
			
			// User and group permission rows where the user is either the executer or the object.
			cntDeletion += helper.deleteByExecuterOrObject(stmt, 
					new String[]{"oz_perm_user", "oz_perm_group"}, 
					"" + user_id, "" + user_id);
				
			// Item, category and group rows linked to the user id are removed last.
			cntDeletion += helper.deleteByUserId(stmt, 
					new String[]{"oz_item", "oz_category", "oz_group"}, 
					"" + user_id);
				
			// History category 10 is written only for type-1048576 executers, with the deleted
			// name and the ip argument.
			if(executer_type == 1048576){
				java.util.Date nowdate = new java.util.Date();
				String sql = "INSERT INTO oz_user_history VALUES(" 
					+ helper.formatDate(nowdate)
					+ "," + 10
					+ ",'" + helper.escapeQuotes(usrID)
					+ "','" + helper.escapeQuotes(ip)
					+ "','" + helper.escapeQuotes(executer.toString())
					+ "')";
				
				helper.runUpdateChecked(stmt, sql);
			}
		} catch (Exception e) {
			con.rollback();
			log.error(e.getMessage(), e);
			throw new OZRepositoryException(10605026, e.getMessage());
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
				rs = null;
				stmt = null;
			} catch (Exception e) {
			}
			
			helper.releaseConnection(con);
		}
		return true;		
	}

	/**
	 * Loads one user by name, joined with its group through p_id to get the group path and name.
	 * Guest names get a built object without a database query.
	 */
	public IOZUserInfo getUserInfo(Object executer, String userID)
			throws OZRepositoryException {

		OZConnection con = null;
		java.sql.Statement stmt = null;
		java.sql.ResultSet rs = null;
		String sql = null;
		
		if(RdbRepository.isGuestUser(userID)){
			return RdbRepository.createGuestUser();
		}
		
		try {
			con = helper.acquireConnection();
			stmt = con.createStatement();

			sql = " select oz_user.*, oz_group.full_path as gpath, oz_group.name as gname from oz_user, oz_group "
				+ " where oz_user.name = '" + helper.escapeQuotes(userID) + "' and "
				+ " oz_group.id = oz_user.p_id "
				+ " order by oz_user.update_time";
			
			log.debug(sql);
			rs = stmt.executeQuery(sql);
		
			OZUserInfoImpl ud = new OZUserInfoImpl();
			// An unknown name raises 10605005, the same code as any other failure here.
			if (!rs.next())
				throw new OZRepositoryException(10605005, userID + " is not exist");
			
			ud.setUserID(rs.getString("name"));
			ud.setUserName(rs.getString("name"));
			ud.setDesc(rs.getString("description"));
			ud.setGroupID(rs.getString("gpath"));
			ud.setGroupName(rs.getString("gname"));
			ud.setLastLoginTime(rs.getTimestamp("last_login_time").getTime());
			ud.setLoggedin(rs.getInt("is_logged_in") == 1);
			ud.setLoginEnabled(rs.getInt("login_enabled") == 1);
			ud.setLoginIP(rs.getString("login_ip"));
			ud.setPassword(rs.getString("passwd"));
			ud.setSessionID(rs.getString("user_session"));
			ud.setUpdateUserTime(rs.getTimestamp("update_time").getTime());
			// A null allow_ip becomes an empty string; other columns are copied as read.
			ud.setAllowip(rs.getString("allow_ip")==null?"":rs.getString("allow_ip"));
			return ud;
		} catch (Exception e) {
			con.rollback();
			log.error(e.getMessage(), e);
			throw new OZRepositoryException(10605005, e.getMessage());
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
				rs = null;
				stmt = null;
			} catch (Exception e) {
			}
			helper.releaseConnection(con);
		}
	}
	
	/**
	 * Returns true when a row has this name and the crypto.lookup form of the password, and false
	 * with an error log when none matches. Guest names pass without a query.
	 */
	public boolean checkUserPwd(Object executer, String userID, String password)
			throws OZRepositoryException {
		if(RdbRepository.isGuestUser(userID)){
			return true;
		}
		OZConnection con = null;
		java.sql.Statement stmt = null;
		java.sql.ResultSet rs = null;
		String sql = null;

		try {
			con = helper.acquireConnection();
			stmt = con.createStatement();
			sql = "select id from oz_user WHERE name = '" + helper.escapeQuotes(userID) + "' AND passwd = '" + helper.escapeQuotes(OZRDBRepositoryAdapter.crypto.lookup(password)) + "'";
			rs = stmt.executeQuery(sql);

			// Returning inside try still runs the finally block, so the statement is closed and
			// the connection released.
			if(rs.next())
				return true;
			else{
				log.error("fail to check passwd.");
				return false;
			}
		} catch (Exception e) {
			con.rollback();
			log.error(e.getMessage(), e);
			throw new OZRepositoryException(10605030, e.getMessage());
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
				rs = null;
				stmt = null;
			} catch (Exception e) {
			}
			helper.releaseConnection(con);
		}

	}

	/**
	 * Clears the session, the logged-in flag and the login IP of the named user. Guest names
	 * return true without a query.
	 */
	public boolean markLoggedOut(Object executer, String userID, String sessionId) 
	throws OZRepositoryException {
		
		if(RdbRepository.isGuestUser(userID)){
			return true;
		}
		
		OZConnection con = null;
		java.sql.Statement stmt = null;
		
		try {
			con = helper.acquireConnection();
			stmt = con.createStatement();
			
			String sql ="UPDATE oz_user "
				+ "   SET user_session = 0, "
				+ "       is_logged_in = 0, "
				+ "       login_ip = ''" 
				+ " WHERE name = '" + helper.escapeQuotes(userID) + "'";
			helper.runUpdateChecked(stmt, sql);
			
			// The executer's type is read after the update. For type 1048576, history category 2
			// is written with sessionId in the fourth value.
			int executer_type = helper.getUserIdsByName(stmt, executer.toString())[2];
			if(executer_type == 1048576){
				java.util.Date nowdate = new java.util.Date();
				sql = "INSERT INTO oz_user_history VALUES(" 
					+ helper.formatDate(nowdate)
					+ "," + 2
					+ ",'" + helper.escapeQuotes(userID)
					+ "','" + helper.escapeQuotes(sessionId)
					+ "','" + helper.escapeQuotes(executer.toString())
					+ "')";				
				helper.runUpdateChecked(stmt, sql);
			}		
			
			return true;
		} catch (Exception e) {
			con.rollback();
			log.error(e.getMessage(), e);
			throw new OZRepositoryException(10605013, e.getMessage());
		} finally {
			try {
				if (stmt != null)
					stmt.close();
				stmt = null;
			} catch (Exception e) {
			}
			
			helper.releaseConnection(con);
		}

	}

	/**
	 * Marks the named user as logged in with the session, IP and current time. Guest names return
	 * true without touching the database.
	 */
	public boolean markLoggedIn(String userID, String sessionId, String ip) 
	throws OZRepositoryException {
		
		if(RdbRepository.isGuestUser(userID)){
			return true;
		}
		
		OZConnection con = null;
		java.sql.Statement stmt = null;

		try {
			con = helper.acquireConnection();
			stmt = con.createStatement();
			
			// sessionId must be numeric because it goes into the SQL unquoted. BigDecimal parses
			// the trimmed text and toPlainString avoids exponent form, so " 12345 " becomes 12345
			// and "1E3" becomes 1000. Non-numeric text throws and is rethrown as 10605014.
			String sql = "UPDATE oz_user "
				+ "   SET user_session = " +  new java.math.BigDecimal(sessionId.trim()).toPlainString() + ", "
				+ "       is_logged_in = 1, "
				+ "       login_ip = '" + helper.escapeQuotes(ip) + "', " 
				+ "       last_login_time = " + helper.formatDate(new Date())
				+ " WHERE name = '" + helper.escapeQuotes(userID) + "'";
			helper.runUpdateChecked(stmt, sql);
			
			return true;
			
		} catch (Exception e) {
			con.rollback();
			log.error(e.getMessage(), e);
			throw new OZRepositoryException(10605014, e.getMessage());
		} finally {
			try {
				if (stmt != null)
					stmt.close();
				stmt = null;
			} catch (Exception e) {
			}
			
			helper.releaseConnection(con);
		}

	}
	
	/**
	 * Lists every user whose id is not -1, joined with its group and ordered by update_time. It
	 * throws 10605031 on failure.
	 */
	public IOZUserInfoList getUserInfoList(Object executer)
			throws OZRepositoryException {
		OZUserInfoListImpl list = new OZUserInfoListImpl();
		OZConnection con = null;
		java.sql.Statement stmt = null;
		java.sql.ResultSet rs = null;
		String sql = null;
		
		try {
			con = helper.acquireConnection();
			stmt = con.createStatement();

			sql = " select oz_user.*, oz_group.full_path as gpath, oz_group.name as gname from oz_user, oz_group "
				+ " where oz_user.id <> -1"
				+ " and  oz_group.id = oz_user.p_id "
				+ " order by oz_user.update_time";
			
			log.debug(sql);
			rs = stmt.executeQuery(sql);
		
			String last = "";
			while (rs.next()) {
				OZUserInfoImpl ud = new OZUserInfoImpl();
				
				last = rs.getString("name");
				ud.setUserID(last);
				ud.setUserName(last);
				ud.setDesc(rs.getString("description"));
				ud.setGroupID(rs.getString("gpath"));
				ud.setGroupName(rs.getString("gname"));
				ud.setLastLoginTime(rs.getTimestamp("last_login_time").getTime());
				ud.setLoggedin(rs.getInt("is_logged_in") == 1);
				ud.setLoginEnabled(rs.getInt("login_enabled") == 1);
				ud.setLoginIP(rs.getString("login_ip"));
				ud.setPassword(rs.getString("passwd"));
				ud.setSessionID(rs.getString("user_session"));
				ud.setUpdateUserTime(rs.getTimestamp("update_time").getTime());
				ud.setAllowip(rs.getString("allow_ip"));
				// Replaces the value set on the previous line, so a null allow_ip ends up as an
				// empty string.
				ud.setAllowip(rs.getString("allow_ip")==null?"":rs.getString("allow_ip"));
				
				list.addUserInfo(ud);
			}
			
			// A guest executer also gets the built guest entry, added after all rows read from the
			// database.
			if(RdbRepository.isGuestUser(executer.toString())){
				list.addUserInfo(RdbRepository.createGuestUser());
			}
			
		} catch (Exception e) {
			con.rollback();
			log.error(e.getMessage(), e);
			throw new OZRepositoryException(10605031, e.getMessage());
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
				rs = null;
				stmt = null;
			} catch (Exception e) {
			}
			
			helper.releaseConnection(con);
		}
		
		return list;
	}

	/**
	 * Returns true only when the user's admin_id is 1048576, the value addAdmin writes. Guest
	 * names return false without a query.
	 */
	public boolean isCheckAdmin(Object executer, String userID)throws OZRepositoryException {
		if(RdbRepository.isGuestUser(userID)){
			return false;
		}
		OZConnection con = null;
		java.sql.Statement stmt = null;
		java.sql.ResultSet rs = null;
		try {
			con = helper.acquireConnection();
			stmt = con.createStatement();
			rs = stmt.executeQuery("select admin_id from oz_user WHERE name = '" + helper.escapeQuotes(userID) + "'");
			int admin_id = -1;
			
			if(rs.next()){
				admin_id = rs.getInt(1);
			}else{
				// An unknown name throws here, but the catch below rewraps it as 10605000.
				throw new OZRepositoryException(10605030, "fail to check passwd.");
			}
			return 1048576 == admin_id;

		} catch (Exception e) {
			con.rollback();
			log.error(e.getMessage(), e);
			throw new OZRepositoryException(10605000, e.getMessage());
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
				rs = null;
				stmt = null;
			} catch (Exception e) {
			}
			
			helper.releaseConnection(con);
		}

	}
	
	/**
	 * Returns true when external login is active and an external login is configured.
	 */
	public boolean isExternalLogin() throws OZRepositoryException {
		if(OZRDBRepositoryAdapter._externalLogninActive && repositoryAdapter.getExternalLogin()!=null ){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Throws unless the executer is an admin, or the admin of a group whose tree holds the target
	 * user's group (or is the target itself), the target not being an admin.
	 */
	private void requireGroupAdmin(Object executer, Statement stmt, String error, 
			int executer_type, String target) throws OZRepositoryException {
		boolean is_group_admin = false;
		// Type-1048576 executers skip isGroupAdmin and its queries. Any refusal uses code 10605026
		// with the caller's message.
		if(executer_type != 1048576){
			is_group_admin = isGroupAdmin(stmt, executer.toString(), target);
		}else
			is_group_admin = true;
		
		if (!is_group_admin)
			throw new OZRepositoryException(10605026, error);
	}
	
	/**
	 * Returns false when the executer owns no group or the target's type is 1048576. Otherwise it
	 * returns true when the target is the executer, or when the target's group id [1] lies in the
	 * subtree of the groups the executer owns. For example, if the executer owns group 7 with
	 * children 8 and 9, a target in group 9 passes and a target in group 12 does not.
	 */
	private boolean isGroupAdmin(Statement stmt, String userID, String targetID) 
			throws OZRepositoryException {
		try{
			int[] uids = helper.getUserIdsByName(stmt, userID);
			int user_id = uids[0];
			int[] tids = helper.getUserIdsByName(stmt, targetID);
			
			// Collects the ids of groups whose u_id is the executer; the oz_user join only
			// requires that the executer's row exists.
			String sql = "SELECT oz_group.id FROM oz_user, oz_group WHERE  " + "oz_user.id  = " + user_id 
			+ " and oz_group.u_id = " + user_id;
			Vector groups = helper.queryIntColumn(stmt, sql);
			
			if (groups.size() <= 0 || (tids.length > 2 && tids[2] == 1048576))
				return false;
			else
				return tids[0] == user_id || repositoryAdapter.dbtree.getSubtreeIds(stmt, "oz_group", groups).contains(new Integer(tids[1]));
		} catch(Exception e){
			String msg = "fail to check if the user is group admin: ";
			// Repository errors are not logged again, but every failure is rethrown as 10605035
			// with the message prefixed.
			if(!(e instanceof OZRepositoryException))
				log.error(msg, e);
			throw new OZRepositoryException(10605035, msg + e.getMessage());
		}	
		
	}

	/**
	 * Lists users of the group at path nodeID. Without cascade only that group's id is used; with
	 * cascade, the ids of its whole subtree from dbtree are matched through helper.inClause. Here
	 * allow_ip is passed on as read, without mapping null to an empty string.
	 */
	public IOZUserInfoList getUserList(Object executer, String nodeID, boolean isCascade)
			throws OZRepositoryException {
		OZUserInfoListImpl list = new OZUserInfoListImpl();
		OZConnection con = null;
		java.sql.Statement stmt = null;
		java.sql.ResultSet rs = null;
		String sql = null;
		
		try {
			con = helper.acquireConnection();
			stmt = con.createStatement();
			
			// The path is resolved to an id pair, of which only [0], the group's own id, is used.
			int[] ids = helper.getIdAndParentByPath(stmt, nodeID, "oz_group");
			
			int groupId_under = ids[0];
					
			Vector vector = null;
			
			if(!isCascade){
				vector = new Vector();
				vector.add(new Integer(groupId_under));
			}else{
				Vector cat_list_under = new Vector();
				cat_list_under.addElement(new Integer(groupId_under));
				vector = repositoryAdapter.dbtree.getSubtreeIds(stmt, "oz_group", cat_list_under);
			}
			sql = " select oz_user.*, oz_group.full_path as gpath, oz_group.name as gname from oz_user, oz_group "
				+ " where oz_user.id <> -1"
				+ " and  oz_group.id = oz_user.p_id "
				+ " and " + helper.inClause(vector, "oz_group.id") 
				+ " order by oz_user.update_time";
			
			log.debug(sql);
			rs = stmt.executeQuery(sql);
			
			String last = "";
			while (rs.next()) {
				OZUserInfoImpl ud = new OZUserInfoImpl();
				
				last = rs.getString("name");
				ud.setUserID(last);
				ud.setUserName(last);
				ud.setDesc(rs.getString("description"));
				ud.setGroupID(rs.getString("gpath"));
				ud.setGroupName(rs.getString("gname"));
				ud.setLastLoginTime(rs.getTimestamp("last_login_time").getTime());
				ud.setLoggedin(rs.getInt("is_logged_in") == 1);
				ud.setLoginEnabled(rs.getInt("login_enabled") == 1);
				ud.setLoginIP(rs.getString("login_ip"));
				ud.setPassword(rs.getString("passwd"));
				ud.setSessionID(rs.getString("user_session"));
				ud.setUpdateUserTime(rs.getTimestamp("update_time").getTime());
				ud.setAllowip(rs.getString("allow_ip"));
				
				list.addUserInfo(ud);
			}
			
		} catch (Exception e) {
			con.rollback();
			log.error(e.getMessage(), e);
			throw new OZRepositoryException(10605031, e.getMessage());
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
				rs = null;
				stmt = null;
			} catch (Exception e) {
			}
			
			helper.releaseConnection(con);
		}
		
		return list;
	}

	/**
	 * Sets the user's allowed IP text after the guest and group-admin checks. History category 29
	 * is written for type-1048576 executers.
	 */
	public boolean modifyAllowIP(Object executer, String userID, String allowIP, String hostname)
			throws OZRepositoryException {
		if(RdbRepository.isGuestUser(executer.toString())){
			throw new OZRepositoryException(10605039, "User must have WRITE permission");
		}
		
		OZConnection con = null;
		java.sql.Statement stmt = null;
		
		try {
			con = helper.acquireConnection();
			stmt = con.createStatement();
			int user_id = helper.getUserIdsByName(stmt, userID)[0];
			// Refusal uses requireGroupAdmin's code 10605026 with this message, but the catch
			// below rewraps it.
			requireGroupAdmin(executer, stmt, "User must have WRITE permission", helper.getUserIdsByName(stmt, executer.toString())[2], userID);
			String sql = " update oz_user set allow_ip = '" + helper.escapeQuotes(allowIP) + "' " 
						+ ", update_time =  " + helper.formatDate(new Date())
						+ " where id = " + user_id;
			
			helper.runUpdateChecked(stmt, sql);
			
			int executer_type = helper.getUserIdsByName(stmt, executer.toString())[2];
			if(executer_type == 1048576){
				java.util.Date nowdate = new java.util.Date();
				String remarks = helper.escapeQuotes("IP : " + allowIP + ", User : " + userID );
				sql = "INSERT INTO oz_user_history VALUES(" 
					+ helper.formatDate(nowdate)
					+ "," + 29
					+ ",'" + helper.escapeQuotes(userID)
					+ "','" + helper.escapeQuotes(hostname)
					+ "','" + helper.escapeQuotes(executer.toString())
					+ "')";				
				helper.runUpdateChecked(stmt, sql);
			}		
			
			
		} catch (Exception e) {
			con.rollback();
			log.error(e.getMessage(), e);
			// Every failure becomes 10605039 with a fixed message; the original message appears
			// only in the log.
			throw new OZRepositoryException(10605039, "Fail to change allowed IP.");
		} finally {
			try {
				if (stmt != null)
					stmt.close();
				stmt = null;
			} catch (Exception e) {
			}
			
			helper.releaseConnection(con);
		}
		
		return true;
	}

	/**
	 * Marks a user as admin by setting admin_id to 1048576, and overwrites the description with a
	 * fixed text. Only type-1048576 executers may call it.
	 */
	public boolean addAdmin(Object executer, String userID, String hostname) throws OZRepositoryException {
		if(RdbRepository.isGuestUser(executer.toString())){
			throw new OZRepositoryException(10605040, "User must have WRITE permission");
		}
		
		OZConnection con = null;
		java.sql.Statement stmt = null;
		
		try {
			con = helper.acquireConnection();
			stmt = con.createStatement();
			int executer_type = helper.getUserIdsByName(stmt, executer.toString())[2];
			int user_id = helper.getUserIdsByName(stmt, userID)[0];
			
			if(executer_type != 1048576)
				throw new OZRepositoryException(10605040, "User must have WRITE permission");
			
			String sql = " update oz_user set admin_id = 1048576 " 
						+ ", update_time =  " + helper.formatDate(new Date())
						+ ", description =  'the administrator of OZServer'" 
						+ " where id = " + user_id;
			
			helper.runUpdateChecked(stmt, sql);
			
			// Executers of other types have already thrown, so on success this history row
			// (category 27) is always written.
			if(executer_type == 1048576){
				java.util.Date nowdate = new java.util.Date();
				sql = "INSERT INTO oz_user_history VALUES(" 
					+ helper.formatDate(nowdate)
					+ "," + 27
					+ ",'" + helper.escapeQuotes(userID)
					+ "','" + helper.escapeQuotes(hostname)
					+ "','" + helper.escapeQuotes(executer.toString())
					+ "')";				
				helper.runUpdateChecked(stmt, sql);
			}		
			
			
		} catch (Exception e) {
			con.rollback();
			log.error(e.getMessage(), e);
			throw new OZRepositoryException(10605040, e.getMessage());
		} finally {
			try {
				if (stmt != null)
					stmt.close();
				stmt = null;
			} catch (Exception e) {
			}
			
			helper.releaseConnection(con);
		}
		return  true;
	}

	/**
	 * Clears the admin mark by setting admin_id to -1 and emptying the description; only
	 * type-1048576 executers may call it. History category 28 follows on every success.
	 */
	public boolean removeAdmin(Object executer, String userID, String hostname) throws OZRepositoryException {
		if(RdbRepository.isGuestUser(executer.toString())){
			throw new OZRepositoryException(10605041, "User must have WRITE permission");
		}
		
		OZConnection con = null;
		java.sql.Statement stmt = null;
		
		try {
			con = helper.acquireConnection();
			stmt = con.createStatement();
			int executer_type = helper.getUserIdsByName(stmt, executer.toString())[2];
			int user_id = helper.getUserIdsByName(stmt, userID)[0];
			
			if(executer_type != 1048576)
				throw new OZRepositoryException(10605041, "User must have WRITE permission");
			
			String sql = " update oz_user set admin_id = -1 " 
						+ ", update_time =  " + helper.formatDate(new Date())
						+ ", description =  ''" 
						+ " where id = " + user_id;
			
			helper.runUpdateChecked(stmt, sql);
			
			if(executer_type == 1048576){
				java.util.Date nowdate = new java.util.Date();
				sql = "INSERT INTO oz_user_history VALUES(" 
					+ helper.formatDate(nowdate)
					+ "," + 28
					+ ",'" + helper.escapeQuotes(userID)
					+ "','" + helper.escapeQuotes(hostname)
					+ "','" + helper.escapeQuotes(executer.toString())
					+ "')";				
				helper.runUpdateChecked(stmt, sql);
			}		
			
		} catch (Exception e) {
			con.rollback();
			log.error(e.getMessage(), e);
			throw new OZRepositoryException(10605041, e.getMessage());
		} finally {
			try {
				if (stmt != null)
					stmt.close();
				stmt = null;
			} catch (Exception e) {
			}
			
			helper.releaseConnection(con);
		}
		return true;
	}

	/**
	 * Counts rows with admin_id 1048576 for a type-1048576 executer. It returns 0 if the count
	 * query yields no row, and throws 10605041 for guests, other executer types and failures.
	 */
	public int getAdminCount(Object executer) throws OZRepositoryException {
		if(RdbRepository.isGuestUser(executer.toString())){
			throw new OZRepositoryException(10605041, "User must have WRITE permission");
		}
		int iRtn = 0;
		OZConnection con = null;
		java.sql.Statement stmt = null;
		java.sql.ResultSet rs = null;
		
		try {
			con = helper.acquireConnection();
			stmt = con.createStatement();
			
			int executer_type = helper.getUserIdsByName(stmt, executer.toString())[2];
			if(executer_type != 1048576)
				throw new OZRepositoryException(10605041, "User must have WRITE permission");
			
			String sql = " SELECT count(*) FROM oz_user WHERE admin_id = 1048576";
			rs = stmt.executeQuery(sql);
			
			if(rs.next()){
				iRtn = rs.getInt(1);
			}
			
		} catch (Exception e) {
			con.rollback();
			log.error(e.getMessage(), e);
			throw new OZRepositoryException(10605041, e.getMessage());
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
				rs = null;
				stmt = null;
			} catch (Exception e) {
			}
			
			helper.releaseConnection(con);
		}
		return iRtn;
	}
	
	/**
	 * The three overloads pass an empty string for client info, hostname or ip, so any history row
	 * they cause has that value empty.
	 */
	public String modifyUserName(Object executer, String userID, String newUserName)throws OZRepositoryException{
		return modifyUserName(executer, userID, newUserName, "");
	}
	
	public boolean modifyUserPwd(Object executer,String userID,String oldPassword,String newPassword) throws OZRepositoryException{
		return modifyUserPwd(executer, userID, oldPassword, newPassword, "");
	}
	
	public boolean deleteUser(Object executer, String usrID)
			throws OZRepositoryException {
		return deleteUser(executer, usrID, "");
	}

	/**
	 * Parses the start and end date strings in getUserHistoryList; it is one instance shared by
	 * all calls on this adapter.
	 */
	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Builds the history query from the optional filters and returns rows newest first. A filter
	 * that is null or empty adds no condition. isFirst decides whether the next condition opens
	 * with where or and. For example, userId "bob" with level " 3 " gives "where user_id ='bob'
	 * and task_category =3".
	 */
	@Override
	public IOZUserHistoryInfoList getUserHistoryList(Object executer, String userId,
			String startDate, String endDate, String level, String ip)
			throws OZRepositoryException {
		OZUserHistoryInfoListImpl list = new OZUserHistoryInfoListImpl();
		OZConnection con = null;
		java.sql.Statement stmt = null;
		java.sql.ResultSet rs = null;
		try {
			con = helper.acquireConnection();
			stmt = con.createStatement();
			StringBuffer sb = new StringBuffer();
			sb.append("select * from oz_user_history ");
			boolean isFirst = true;
			if (!StringUtil2.isNullOrEmpty(userId)) {
				isFirst = false;
				sb.append(" where user_id ='" + helper.escapeQuotes(userId)+"'");
			}
			if (!StringUtil2.isNullOrEmpty(level)) {
				sb.append(isFirst?" where ":" and ");
				// level is trimmed and parsed as an int, so non-numeric text throws and is
				// rethrown as 10605042.
				sb.append(" task_category =" + Integer.parseInt(level.trim()));
				isFirst = false;
			}
			if (!StringUtil2.isNullOrEmpty(ip)) {
				sb.append(isFirst?" where ":" and ");
				sb.append(" ip ='"+helper.escapeQuotes(ip)+"'");
				isFirst = false;
			}
			// Dates filter only when both are given. The end day is widened to 23:59:59, so rows
			// from anywhere in that day are included.
			if(!StringUtil2.isNullOrEmpty(startDate)&&!StringUtil2.isNullOrEmpty(endDate)){
				
				sb.append(isFirst?" where ":" and ");
				sb.append("( create_date >=" +helper.formatDate(formatter.parse(startDate)));
				sb.append(" and create_date <=" +helper.formatDateWithParts(formatter.parse(endDate), "23", "59" ,"59")+" )");
				isFirst = false;
			}
			
			sb.append(" order by create_date desc");			
			log.debug(sb);
			rs = stmt.executeQuery(sb.toString());
			while (rs.next()) {
				OZUserHistoryInfoImpl ud= new OZUserHistoryInfoImpl();
				ud.setCreateDate(rs.getTimestamp("create_date").getTime());
				ud.setTaskCategory(rs.getString("task_category"));
				ud.setTaskContent(rs.getString("task_content"));
				ud.setIp(rs.getString("ip"));
				ud.setUserid(rs.getString("user_id"));
				list.addUserHistoryInf(ud);
			}
		} catch (Exception e) {
			con.rollback();
			log.error(e.getMessage(), e);
			throw new OZRepositoryException(10605042, e.getMessage());
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
				rs = null;
				stmt = null;
			} catch (Exception e) {
			}
			helper.releaseConnection(con);
		}
		return list;
	}

	/**
	 * Lists users with admin_id 1048576, ordered by name. A guest executer also gets the built
	 * guest entry at the end, even though it has no such row.
	 */
	@Override
	public IOZUserInfoList getAdminList(Object executer)
			throws OZRepositoryException {
		OZUserInfoListImpl list = new OZUserInfoListImpl();
		OZConnection con = null;
		java.sql.Statement stmt = null;
		java.sql.ResultSet rs = null;
		String sql = null;
		
		try {
			con = helper.acquireConnection();
			stmt = con.createStatement();

			sql = " select oz_user.*, oz_group.full_path as gpath, oz_group.name as gname from oz_user, oz_group "
				+ " where oz_user.id <> -1"
				+ " and  oz_group.id = oz_user.p_id "
				+ " and admin_id =1048576"
				+ " order by oz_user.name ASC";
			
			log.debug(sql);
			rs = stmt.executeQuery(sql);
		
			String last = "";
			while (rs.next()) {
				OZUserInfoImpl ud = new OZUserInfoImpl();
				
				last = rs.getString("name");
				ud.setUserID(last);
				ud.setUserName(last);
				ud.setDesc(rs.getString("description"));
				ud.setGroupID(rs.getString("gpath"));
				ud.setGroupName(rs.getString("gname"));
				ud.setLastLoginTime(rs.getTimestamp("last_login_time").getTime());
				ud.setLoggedin(rs.getInt("is_logged_in") == 1);
				ud.setLoginEnabled(rs.getInt("login_enabled") == 1);
				ud.setLoginIP(rs.getString("login_ip"));
				ud.setPassword(rs.getString("passwd"));
				ud.setSessionID(rs.getString("user_session"));
				ud.setUpdateUserTime(rs.getTimestamp("update_time").getTime());
				ud.setAllowip(rs.getString("allow_ip"));
				ud.setAllowip(rs.getString("allow_ip")==null?"":rs.getString("allow_ip"));
				
				list.addUserInfo(ud);
			}
			
			if(RdbRepository.isGuestUser(executer.toString())){
				list.addUserInfo(RdbRepository.createGuestUser());
			}
			
		} catch (Exception e) {
			con.rollback();
			log.error(e.getMessage(), e);
			throw new OZRepositoryException(10605000, e.getMessage());
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
				rs = null;
				stmt = null;
			} catch (Exception e) {
			}
			
			helper.releaseConnection(con);
		}
		
		return list;
	}

	/**
	 * Delegates to the five-argument createUser, so it throws 10611001 as well.
	 */
	@Override
	public String createUser(Object executer, String userID, String password,
			String userDesc) throws OZRepositoryException {
		return createUser(executer, userID, password, userDesc, "");
	}

	/**
	 * Writes history category 1 for the executer itself, as both subject and executer, with
	 * clientInfo. It does so only when the executer's type is 1048576; guests return at once and
	 * other types write nothing.
	 */
	@Override
	public void recordLogin(Object executer, String clientInfo)
			throws OZRepositoryException {
		if(RdbRepository.isGuestUser(executer.toString())){
			return;
		}
		
		OZConnection con = null;
		java.sql.Statement stmt = null;
		
		try {
			con = helper.acquireConnection();
			stmt = con.createStatement();
			int executer_type = helper.getUserIdsByName(stmt, executer.toString())[2];		
			
			if(executer_type == 1048576){
				java.util.Date nowdate = new java.util.Date();
				String sql = "INSERT INTO oz_user_history VALUES(" 
					+ helper.formatDate(nowdate)
					+ "," + 1
					+ ",'" + helper.escapeQuotes(executer.toString())
					+ "','" + helper.escapeQuotes(clientInfo)
					+ "','" + helper.escapeQuotes(executer.toString())
					+ "')";				
				helper.runUpdateChecked(stmt, sql);
			}		
			
		} catch (Exception e) {
			con.rollback();
			log.error(e.getMessage(), e);
			// Failures share code 10605014 with markLoggedIn.
			throw new OZRepositoryException(10605014, e.getMessage());
		} finally {
			try {
				if (stmt != null)
					stmt.close();
				stmt = null;
			} catch (Exception e) {
			}
			
			helper.releaseConnection(con);
		}
		
	}
}
