/*
 * Keeps the version history of repository items, with rows in the oz_item and oz_item_history_ex
 * tables and content files found through repository.fu. Apart from the unsupported deleted-history
 * lookup, each public method takes a pooled connection from dbHelper, runs SQL built by
 * concatenation (text values go through escapeQuotes), and releases the connection in finally,
 * also on a normal return. Most methods check permission first unless the user is an admin;
 * removeHistoryItem relies on the check inside getHistoryItemList, and putItemHistory has none. A
 * failure rolls back the connection, is logged, and is rethrown as an OZRepositoryException with a
 * numeric code. Rollback changes both the database and the stored files, and can also copy the
 * restored file into copyDir.
 */
package oz.framework.repositoryex.adapter.rdb;

import com.ralreto.log4oz.OZLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;

import oz.framework.db.OZConnection;
import oz.framework.repositoryex.IOZRepository;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.ItemHistoryAdapter;
import oz.framework.repositoryex.adapter.impl.OZHistoryInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZHistoryInfoListImpl;
import oz.framework.repositoryex.adapter.impl.OZItemInfoImpl;
import oz.framework.repositoryex.info.IOZHistoryInfoList;
import oz.framework.repositoryex.info.IOZItemInfo;

public class RdbItemHistoryAdapter implements ItemHistoryAdapter{
	private OZRDBRepositoryAdapter repository = null;
	public OZLog log = null;
	/**
	 * basePath, bufferSize and copyDir are static, but the constructor and setCopyDir assign them
	 * through this, so the values set by the last constructed or configured adapter apply to every
	 * instance.
	 */
	public static String basePath = "";
	public static int bufferSize = 8192;
	public static String copyDir = "";
	/**
	 * Per instance and false by default; only rollBackItem reads it, to decide whether to copy the
	 * restored file into copyDir.
	 */
	private boolean copyToLatest = false;
	/**
	 * Taken from repository.db in the constructor; every database method here goes through it for
	 * connections, queries and escaping.
	 */
	RdbRepository dbHelper = null;
	public RdbItemHistoryAdapter(OZRDBRepositoryAdapter repository, OZLog log, String basePath, int bufferSize) {
		this.repository = repository;
		this.basePath = basePath;
		this.bufferSize = bufferSize;
		dbHelper = this.repository.db;
		this.log = log;
	}
	public void setCopyDir(String copyDir) {
		this.copyDir = copyDir;
	}
	public void setCopyToLatest(boolean bool) {
		this.copyToLatest = bool;
	}
	public IOZRepository getOZRepository() {
		return repository;
	}
	public int getAccessTypeItemHistory() {
		return 503;
	}
	/**
	 * Example: with current version 5 and toVersion 3, oz_item.version becomes 3, history rows 4
	 * and 5 are deleted, version 3's file is copied over the latest copy, and the files of
	 * versions 4 to 5 are removed. The comment argument is not used.
	 */
	public boolean rollBackItem(Object user, String itemPath, int toVersion, String comment) throws OZRepositoryException {
		// A null user fails here with a NullPointerException from toString, before the try, so it
		// is not wrapped in OZRepositoryException.
		if (!repository.getRepositoryUser().isCheckAdmin(user, user.toString())) {
			// Non-admins need the mask built from 4, the same mask the history list, restore and
			// comment methods ask for.
			if (!repository.getAuth().checkUserAuthByName(user.toString(), repository.makePermMask((byte) 4, 0), itemPath)) {
				throw new OZRepositoryException(10702009, user + " is not permission by item : " + itemPath);
			}
		}
		OZConnection conn = null;
		Statement sta = null;
		String sql = "";
		ResultSet rs = null;
		try {
			conn = dbHelper.acquireConnection();
			sta = conn.createStatement();
			sql = "SELECT id, version FROM oz_item "
					+ " where full_path = '" + dbHelper.escapeQuotes(itemPath) + "' AND org = 1";
			rs = dbHelper.executeQuery(sta, sql);
			if (!rs.next()) {
				rs.close();
				// Thrown inside the try, so the catch below rolls back and rewraps it with code
				// 10606014 and the rollback message prefix.
				throw new OZRepositoryException("fail to rollback item: item has id '" + itemPath + "' and over version '" + toVersion + "' not found");
			}
			int id = rs.getInt("id");
			int lastVersion = rs.getInt("version");
			rs.close();
			// The update time is set to now, not to the check-in time of the chosen version.
			sql = "UPDATE oz_item "
				+ "   SET version = "
				+ toVersion
				+ ", "
				+ "       update_time = "
				+ dbHelper.formatDate(new Date())
				+ " WHERE id = " + id + "   AND org = 1";
			dbHelper.runUpdateChecked(sta, sql);
			// Deletes only history rows above the target, so toVersion's own row stays and becomes
			// the newest entry.
			sql = "DELETE  "
				+ " FROM oz_item_history_ex "
				+ " WHERE id = "
				+ id
				+ "   AND version > " + toVersion;
			dbHelper.runUpdateChecked(sta, sql);
			// make the chosen version the latest one, then drop the newer version files
			// Version -1 asks for the paths of the latest copy. The chosen version's file is
			// copied over it, so reads without a version see the rolled-back content.
			String[] itemRemotePaths = repository.fu.getItemPaths(id, toVersion);
			// getItemPaths returns a directory and a file name, which are joined with "/" to form
			// the file path.
			String remoteSrc = itemRemotePaths[0] + "/" + itemRemotePaths[1];
			itemRemotePaths = repository.fu.getItemPaths(id, -1);
			String remoteDest = itemRemotePaths[0] + "/" + itemRemotePaths[1];
			repository.fu.copyToLatest(remoteSrc, remoteDest);
			// Given toVersion + 1 and lastVersion, the versions removed from the table just above;
			// removeHistoryItem passes one version twice to delete a single file.
			repository.fu.deleteHistory(id, toVersion + 1, lastVersion);
			if(copyToLatest){
				// copyFile logs and swallows its IO failures, so a failed copy still ends with
				// true.
				copyFile(remoteSrc, itemPath);
			}
			return true;
		} catch (Exception e) {
			// The sql variable is reused to hold the error message prefix.
			sql = "fail to rollback item: ";
			// The database and file steps are not undone together. If deleting the newer history
			// files fails part way, some of them are already gone even though the SQL is rolled
			// back.
			conn.rollback();
			log.error(sql + e.getMessage(), e);
			throw new OZRepositoryException(10606014, sql + e.getMessage());
		} finally {
	    	try {
	    		if (rs != null) rs.close();
	    		if (sta != null) sta.close();
	    		sta = null;
	    		rs = null;
			} catch (Exception ignore) {
			}
	    	dbHelper.releaseConnection(conn);
		}
	}
	/**
	 * Writes the file at src to copyDir joined with itemPath. Failures are only logged, including
	 * a path that resolves outside copyDir.
	 */
	private void copyFile(String src, String itemPath) throws OZRepositoryException{
		try {
	        // The canonical path drops the trailing separator, so it is added again below; without
	        // it a sibling such as copyDir + "x" would pass the prefix test.
	        String dir = new File(copyDir + File.separator).getCanonicalPath();
	        if (!dir.endsWith(File.separator)) {
	            dir += File.separator;
	        }
	        File target = new File(copyDir + File.separator + itemPath);
	        // Example: with copyDir "/data/c" and itemPath "/../d/a", the target resolves to
	        // "/data/d/a", which does not start with "/data/c/", so nothing is written.
	        if (!target.getCanonicalPath().startsWith(dir)) {
	            throw new IOException("item path is outside of the copy directory: " + itemPath);
	        }
	        FileInputStream fis = new FileInputStream(src);
	        // FileOutputStream does not create missing parent folders, so an itemPath in a folder
	        // that does not yet exist under copyDir fails and is only logged.
	        FileOutputStream fos = new FileOutputStream(target);
	        // Copies in 1024-byte chunks; bufferSize is not used here.
	        byte[] b = new byte[1024];
	        int i = 0;
	        while ((i = fis.read(b)) >= 0) {
	            fos.write(b, 0, i);
	        }
	        fis.close();
	        fos.close();
		} catch (IOException e) {
			log.error("fail to copy item to latest version: ", e);
		}
	}
	/**
	 * Opens the stored file for one version after a READ permission check on the item. The
	 * caller owns the returned stream and must close it.
	 */
	public InputStream getItemByVersion(Object user, String itemPath, int version) throws OZRepositoryException {
		if (!repository.getRepositoryUser().isCheckAdmin(user, user.toString())) {
			if (!repository.getAuth().checkUserAuthByName(user.toString(), repository.makePermMask((byte) 2, 0), itemPath)) {
				throw new OZRepositoryException(10702008, user + " is not permission by item : " + itemPath);
			}
		}
		OZConnection conn = null;
		Statement sta = null;
		String fullPath = "";
		try {
			conn = dbHelper.acquireConnection();
			sta = conn.createStatement();
			// getIdAndParentByPath returns the item id at index 0.
			int[] idAndParent = dbHelper.getIdAndParentByPath(sta, itemPath,"oz_item");
			int id = idAndParent[0];
			String[] itemRemotePaths = repository.fu.getItemPaths(id, version);
			fullPath = itemRemotePaths[0] + "/" + itemRemotePaths[1];
			// The file stream does not need the database connection, so it stays usable after
			// finally releases the connection.
			return new BufferedInputStream(new FileInputStream(fullPath));
		} catch (Exception e) {
			// fullPath keeps its initial value when the failure happens before the path is
			// resolved.
			String msg = "fail to get item at '" + fullPath + "'";
			conn.rollback();
			log.error(msg + e.getMessage(), e);
			throw new OZRepositoryException(10606027, msg + e.getMessage());
		} finally {
	    	try {
	    		if (sta != null) sta.close();
	    		sta = null;
			} catch (Exception ignore) {
			}
	    	dbHelper.releaseConnection(conn);
		}
	}
	/**
	 * Rows come back in ascending version order, so the last entry holds the highest version,
	 * which removeHistoryItem relies on.
	 */
	public IOZHistoryInfoList getHistoryItemList(Object user, String itemPath) throws OZRepositoryException {
		OZConnection conn = null;
		Statement sta = null;
		String sql = "";
		ResultSet rs = null;
		OZHistoryInfoImpl historyItem = null;
		try {
			conn = dbHelper.acquireConnection();
			sta = conn.createStatement();
			// The check runs inside the try, so a permission denial is caught below and rethrown
			// with code 10606017 instead of 10702009.
			if (!repository.getRepositoryUser().isCheckAdmin(user, user.toString())) {
				if (!repository.getAuth().checkUserAuthByName(user.toString(), repository.makePermMask((byte) 4, 0), itemPath)) {
					throw new OZRepositoryException(10702009, user + " is not permission by item : " + itemPath);
				}
			}
			// Unlike rollBackItem, this query does not filter on org.
			sql = "SELECT oz_item_history_ex.*, oz_item.name as iname, oz_item.full_path as ifullpath "
				+ " FROM oz_item, oz_item_history_ex "
				+ " WHERE oz_item.id = oz_item_history_ex.id and oz_item.full_path = '"+ dbHelper.escapeQuotes(itemPath) +"' ORDER BY oz_item_history_ex.version";
			rs = dbHelper.executeQuery(sta, sql);
			OZHistoryInfoListImpl historyList = new OZHistoryInfoListImpl();
			while (rs.next()) {
				historyItem = new OZHistoryInfoImpl();
				historyItem.setHistoryCheckInComment("");
				// Columns are read by position from oz_item_history_ex.*: 2 is the version, 3 the
				// check-in user, 4 the check-in time and 6 the comment, so these reads depend on
				// that table's column order.
				historyItem.setHistoryCheckInTime(rs.getTimestamp(4).getTime());
				historyItem.setHistoryCheckInUser(rs.getString(3));
				historyItem.setHistoryItemVersion(rs.getInt(2));
				historyItem.setItemID(rs.getString("ifullpath"));
				historyItem.setItemName(rs.getString("iname"));
				historyItem.setHistoryCheckInComment(rs.getString(6));
				historyList.addHistoryInfo(historyItem);
			}
			return historyList;
		} catch (Exception e) {
			sql = "fail to get item history: ";
			conn.rollback();
			log.error(sql + e.getMessage(), e);
			throw new OZRepositoryException(10606017, sql + e.getMessage());
		} finally {
	    	try {
	    		if (sta != null) sta.close();
	    		sta = null;
    			historyItem = null;
			} catch (Exception ignore) {
			}
	    	dbHelper.releaseConnection(conn);
		}
	}
	public IOZHistoryInfoList getDeleteHistoryItemInfo(Object user, String itemPath)
			throws OZRepositoryException {
		// Always fails with code 10611001.
		throw new OZRepositoryException(10611001, "Not supported.");
	}
	public boolean removeHistoryItem(Object user, String itemPath, int toVersion) throws OZRepositoryException {
		// Guests are turned away by name before any lookup; other users are checked for permission
		// inside getHistoryItemList.
		if (RdbRepository.isGuestUser(user.toString())) {
			throw new OZRepositoryException(10606016, "Guest user can not remove History Item.");
		}
		if(toVersion < 1){
			String errMsg = "fail to clear item history : version should be bigger than 1";
			log.error(errMsg);
			throw new OZRepositoryException(10606016, errMsg);
		}
		// Loading the whole list here also performs the permission check.
		IOZHistoryInfoList historyList = this.getHistoryItemList(user, itemPath);
		// Example: with versions 1, 2 and 3, toVersion 3 is refused as the newest version, and
		// toVersion 2 removes row 2 and its file.
		if(historyList.getHistoryInfo(historyList.getSize()-1).getHistoryItemVersion() == toVersion){
			String errMsg = "fail to clear item history : Unable to delete the last version";
			log.error(errMsg);
			throw new OZRepositoryException(10606016, errMsg);
		}
		OZConnection conn = null;
		Statement sta = null;
		String sql = "";
		String owner = "";
		try {
			conn = dbHelper.acquireConnection();
			sta = conn.createStatement();
			int[] idAndParent = dbHelper.getIdAndParentByPath(sta, itemPath,"oz_item");
			int id = idAndParent[0];
			// 히스토리 삭제하고
			sql = "DELETE"
				+ " FROM oz_item_history_ex "
				+ " WHERE id = " 
				+ id + " AND version = " + toVersion;
			dbHelper.runUpdateChecked(sta, sql);
			// The same version is passed as both bounds, so only that one version's file is
			// removed.
			repository.fu.deleteHistory(id, toVersion, toVersion);
			return true;
		} catch (Exception e) {
			sql = "fail to clear item history: ";
			conn.rollback();
			log.error(sql + e.getMessage(), e);
			throw new OZRepositoryException(10606016, sql + e.getMessage());
		} finally {
	    	try {
	    		if (sta != null) sta.close();
    			sta = null;
			} catch (Exception ignore) {
			}
	    	dbHelper.releaseConnection(conn);
		}
	}
	// opens the version that was checked in at or before the given time
	public InputStream openItemHistoryStream(Object user, String itemPath, long timestamp) throws OZRepositoryException {
		if (!repository.getRepositoryUser().isCheckAdmin(user, user.toString())) {
			if (!repository.getAuth().checkUserAuthByName(user.toString(), repository.makePermMask((byte) 4, 0), itemPath)) {
				throw new OZRepositoryException(10702008, user + " is not permission by item : " + itemPath);
			}
		}
		OZConnection conn = null;
		Statement sta = null;
		ResultSet rs = null;
		String sql = "";
		String fullPath = "";
		try {
			conn = dbHelper.acquireConnection();
			sta = conn.createStatement();
			int[] idAndParent = dbHelper.getIdAndParentByPath(sta, itemPath,"oz_item");
			int id = idAndParent[0];
			
			// Sorted newest first and only the first row is read. Example: with version 1 checked
			// in at t=100 and version 2 at t=200, t=150 opens version 1 and t=50 returns null.
			sql = "SELECT version "
				+ " FROM oz_item_history_ex "
				+ " WHERE oz_item_history_ex.id = "
				+ id + " and chkin_time <= " + dbHelper.formatDate(new Date(timestamp))
				+ " ORDER BY chkin_time desc";
			rs = dbHelper.executeQuery(sta, sql);
			if (rs.next()) {				
				int version = rs.getInt(1);
				String[] itemRemotePaths = repository.fu.getItemPaths(id, version);
				fullPath = itemRemotePaths[0] + "/" + itemRemotePaths[1];
				return new BufferedInputStream(new FileInputStream(fullPath));
			}else{
				return null;
			}
		} catch (Exception e) {
			String msg = "fail to get item at '" + fullPath + "'";
			conn.rollback();
			log.error(msg + e.getMessage(), e);
			throw new OZRepositoryException(10606027, msg + e.getMessage());
		} finally {
	    	try {
	    		if (rs != null) rs.close();
	    		if (sta != null) sta.close();
	    		sta = null;
	    		rs = null;
			} catch (Exception ignore) {
			}
	    	dbHelper.releaseConnection(conn);
		}
	}
	// sets the check-in time of the given version
	public boolean restoreItemHistory(Object user, String itemPath, int toVersion, long timestamp) throws OZRepositoryException {
		if (!repository.getRepositoryUser().isCheckAdmin(user, user.toString())) {
			if (!repository.getAuth().checkUserAuthByName(user.toString(), repository.makePermMask((byte) 4, 0), itemPath)) {
				throw new OZRepositoryException(10702009, user + " is not permission by item : " + itemPath);
			}
		}
		OZConnection conn = null;
		Statement sta = null;
		String sql = "";
		ResultSet rs = null;
		try {
			conn = dbHelper.acquireConnection();
			sta = conn.createStatement();
			int[] idAndParent = dbHelper.getIdAndParentByPath(sta, itemPath,"oz_item");
			int id = idAndParent[0];
			sql = "UPDATE oz_item_history_ex "
				+ "   SET chkin_time = " + dbHelper.formatDate(new Date(timestamp))
				+ " WHERE id = " + id + "   AND version = " + toVersion;
			dbHelper.runUpdateChecked(sta, sql);
			return true;
		} catch (Exception e) {
			sql = "fail to rollback item: ";
			conn.rollback();
			log.error(sql + e.getMessage(), e);
			throw new OZRepositoryException(10606014, sql + e.getMessage());
		} finally {
	    	try {
	    		if (rs != null) rs.close();
	    		if (sta != null) sta.close();
	    		sta = null;
	    		rs = null;
			} catch (Exception ignore) {
			}
	    	dbHelper.releaseConnection(conn);
		}
	}
	/**
	 * Only the chkin_comment column of the one history row is rewritten; the text is escaped,
	 * while id and version are numbers.
	 */
	public boolean updateItemHistoryComment(Object user, String itemPath, int version, String comment) throws OZRepositoryException {
		if (!repository.getRepositoryUser().isCheckAdmin(user, user.toString())) {
			if (!repository.getAuth().checkUserAuthByName(user.toString(), repository.makePermMask((byte) 4, 0), itemPath)) {
				throw new OZRepositoryException(10702009, user + " is not permission by item : " + itemPath);
			}
		}
		OZConnection conn = null;
		Statement sta = null;
		String sql = "";
		ResultSet rs = null;
		try {
			conn = dbHelper.acquireConnection();
			sta = conn.createStatement();
			int[] idAndParent = dbHelper.getIdAndParentByPath(sta, itemPath,"oz_item");
			int id = idAndParent[0];
			sql = "UPDATE oz_item_history_ex "
				+ "   SET chkin_cmt = '" + dbHelper.escapeQuotes(comment) + "' "
				+ " WHERE id = " + id + "   AND version = " + version;
			dbHelper.runUpdateChecked(sta, sql);
			return true;
		} catch (Exception e) {
			sql = "fail to rollback item: ";
			conn.rollback();
			log.error(sql + e.getMessage(), e);
			throw new OZRepositoryException(10606014, sql + e.getMessage());
		} finally {
	    	try {
	    		if (rs != null) rs.close();
	    		if (sta != null) sta.close();
	    		sta = null;
	    		rs = null;
			} catch (Exception ignore) {
			}
	    	dbHelper.releaseConnection(conn);
		}
	}
	/**
	 * Same rows and columns as getHistoryItemList, but sorted by check-in time with the newest
	 * first.
	 */
	public IOZHistoryInfoList getItemHistoryList(Object user, String itemPath) throws OZRepositoryException {
		OZConnection conn = null;
		Statement sta = null;
		String sql = "";
		ResultSet rs = null;
		OZHistoryInfoImpl historyItem = null;
		try {
			conn = dbHelper.acquireConnection();
			sta = conn.createStatement();
			// As in getHistoryItemList, a denial is rewrapped with code 10606017.
			if (!repository.getRepositoryUser().isCheckAdmin(user, user.toString())) {
				if (!repository.getAuth().checkUserAuthByName(user.toString(), repository.makePermMask((byte) 4, 0), itemPath)) {
					throw new OZRepositoryException(10702009, user + " is not permission by item : " + itemPath);
				}
			}
			sql = "SELECT oz_item_history_ex.*, oz_item.name as iname, oz_item.full_path as ifullpath "
				+ " FROM oz_item, oz_item_history_ex "
				+ " WHERE oz_item.id = oz_item_history_ex.id and oz_item.full_path = '"+ dbHelper.escapeQuotes(itemPath) +"' ORDER BY oz_item_history_ex.chkin_time DESC";
			rs = dbHelper.executeQuery(sta, sql);
			OZHistoryInfoListImpl historyList = new OZHistoryInfoListImpl();
			while (rs.next()) {
				historyItem = new OZHistoryInfoImpl();
				historyItem.setHistoryCheckInComment("");
				historyItem.setHistoryCheckInTime(rs.getTimestamp(4).getTime());
				historyItem.setHistoryCheckInUser(rs.getString(3));
				historyItem.setHistoryItemVersion(rs.getInt(2));
				historyItem.setItemID(rs.getString("ifullpath"));
				historyItem.setItemName(rs.getString("iname"));
				historyItem.setHistoryCheckInComment(rs.getString(6));
				historyList.addHistoryInfo(historyItem);
			}
			return historyList;
		} catch (Exception e) {
			sql = "fail to get item history: ";
			conn.rollback();
			log.error(sql + e.getMessage(), e);
			throw new OZRepositoryException(10606017, sql + e.getMessage());
		} finally {
	    	try {
	    		if (sta != null) sta.close();
	    		sta = null;
    			historyItem = null;
			} catch (Exception ignore) {
			}
	    	dbHelper.releaseConnection(conn);
		}
	}
	// sets the item's update time to the last check-in at or before the given time
	public void putItemHistory(Object user, String itemPath, IOZItemInfo itemInfo, long timestamp) throws OZRepositoryException {		
		OZConnection conn = null;
		Statement sta = null;
		ResultSet rs = null;
		String sql = "";
		String fullPath = "";
		try {
			conn = dbHelper.acquireConnection();
			sta = conn.createStatement();
			int[] idAndParent = dbHelper.getIdAndParentByPath(sta, itemPath,"oz_item");
			int id = idAndParent[0];
			sql = "SELECT chkin_time "
				+ " FROM oz_item_history_ex "
				+ " WHERE oz_item_history_ex.id = "
				+ id + " and chkin_time <= " + dbHelper.formatDate(new Date(timestamp))
				+ " ORDER BY chkin_time desc";
			rs = dbHelper.executeQuery(sta, sql);
			// When no check-in is at or before the timestamp, itemInfo is left unchanged.
			if (rs.next()) {
				long updateTime = rs.getTimestamp(1).getTime();
				((OZItemInfoImpl)itemInfo).setUpdateTime(updateTime);
			}	
		} catch (Exception e) {
			String msg = "fail to get item at '" + fullPath + "'";
			conn.rollback();
			log.error(msg + e.getMessage(), e);
			throw new OZRepositoryException(10606027, msg + e.getMessage());
		} finally {
	    	try {
	    		if (rs != null) rs.close();
	    		if (sta != null) sta.close();
	    		sta = null;
	    		rs = null;
			} catch (Exception ignore) {
			}
	    	dbHelper.releaseConnection(conn);
		}
	}
}
