/*
 * Implements item operations for a repository whose item records live in the relational tables
 * oz_item, oz_item_history_ex, oz_perm_item and oz_user_history, and whose content lives in
 * per-version files located through adapter.fu.getItemPaths. The operations are rename, delete,
 * read, check out, check in, undo checkout, timestamp and description updates, and info lookups.
 * Most public batch methods take parallel arrays. For each index they check admin status or a
 * permission mask, then call a private single-item method that acquires its own connection, and
 * they record that index's failure in err_code/err_msg instead of aborting. The static basePath,
 * bufferSize and workDir are shared by every instance. When localCopy is set, rename, delete and
 * check-in are mirrored onto files under workDir. Guests using access type 1 or 16 are served
 * straight from workDir by the getLocal* methods.
 */
package oz.framework.repositoryex.adapter.rdb;

import com.ralreto.log4oz.OZLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

import oz.framework.db.OZConnection;
import oz.framework.errorcode.OZErrorCode;
import oz.framework.repositoryex.IOZRepository;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.ItemAdapter;
import oz.framework.repositoryex.adapter.impl.OZItemInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZItemInfoListImpl;
import oz.framework.repositoryex.adapter.local.BackupFileFilter;
import oz.framework.repositoryex.adapter.local.FileTreeHelper;
import oz.framework.repositoryex.info.IOZItemInfo;
import oz.framework.repositoryex.info.IOZItemInfoList;
import oz.server.OZServer;
import oz.util.StringUtil2;
import oz.util.archive.PathNormalizer;

/**
 * createItem (both overloads) and unDeleteItem throw code 10611001, so items in this adapter can
 * only be changed, read or removed here, not created or restored.
 */
public class FileItemRepository implements ItemAdapter {

	/**
	 * Supplies the database handle, the fu file helper, the auth and user checks, and the
	 * item-info builder that every operation uses.
	 */
	private OZRDBRepositoryAdapter adapter = null;
	public OZLog log = null;
	/**
	 * Static, so each constructor call overwrites it for all instances; the last itemPath passed
	 * wins.
	 */
	public static String basePath = "";
	/**
	 * Static chunk size, reused by writeLocalCopy's copy buffer and by the BufferedInputStreams
	 * opened in the getLocal* methods.
	 */
	public static int bufferSize = 8192;
	/**
	 * Static root for local mirror files and guest local reads; setWorkDir writes it for every
	 * instance, and it stays "" until then.
	 */
	public static String workDir = "";
	/**
	 * When true, modifyItemName, removeItem and the check-in methods also rename, delete or
	 * rewrite the matching file under workDir.
	 */
	private boolean localCopy = false;
	/**
	 * Rooted at the constructor's itemPath; it converts files under workDir into relative ids and
	 * names in renameFile, writeLocalCopy and getLocalItemInfo.
	 */
	private FileTreeHelper localFiles = null;
	/**
	 * writeLocalCopy refuses to overwrite any file whose relative path isBackupFile accepts,
	 * raising code 10606030.
	 */
	private BackupFileFilter protectedFiles = new BackupFileFilter();
	/**
	 * Copied once from adapter.db in the constructor, so the adapter must have it set before this
	 * object is built; every query, escape and connection call goes through it.
	 */
	RdbRepository db = null;

	public FileItemRepository(OZRDBRepositoryAdapter oa, OZLog log, String itemPath, int buffer) {
		adapter = oa;
		this.log = log;
		basePath = itemPath;
		bufferSize = buffer;
		this.db = adapter.db;

		// The tree helper is rooted at itemPath, not workDir, even though the paths it later
		// relativizes are built under workDir.
		localFiles = new FileTreeHelper(itemPath);
	}



	public IOZRepository getOZRepository() {
		return adapter;
	}

	/**
	 * this.workDir names the static field, so this call changes the work directory seen by every
	 * instance, not just this one.
	 */
	public void setWorkDir(String workDir) {
		this.workDir = workDir;
	}

	public void setLocalCopy(boolean localCopy) {
		this.localCopy = localCopy;
	}

	public int getAccessTypeItem() {
		return 131062;
	}

	/**
	 * Always fails with code 10611001.
	 */
	public String[] createItem(Object user, String itemName[], String description[], InputStream addItemInputStream[], String comment, int err_code[], String err_msg[], String clientInfo) throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");
	}

	/**
	 * Renames an item and also gives it a new numeric id. The steps are: validate the input, check
	 * permission, find the row by full_path, reject a duplicate sibling name, and pick a free id
	 * for the new path. Then it rewrites oz_item, repoints the history and permission rows, moves
	 * every version file from the old id's paths to the new id's, and returns the new full path.
	 * Any failure reverses the recorded file moves and rolls back the connection.
	 */
	public String modifyItemName(Object user, String id, String newItemName, String comment, String clientInfo) throws OZRepositoryException {
		if (id == null || "".equals(id)) {
			String err = "ERROR : Item ID :" + id;
			throw new OZRepositoryException(err);
		}
		if (newItemName == null || "".equals(newItemName)) {
			String err = "ERROR : New ItemName :" + newItemName;
			throw new OZRepositoryException(err);
		}

		// Admins skip the per-item permission check; everyone else needs the mask built from
		// (byte) 4. A null user throws here, before the try, so it is not wrapped in code
		// 10606008.
		boolean isAdmin = adapter.getRepositoryUser().isCheckAdmin(user, user.toString());
		if (isAdmin == false) {
			if (adapter.getAuth().checkUserAuthByName(user.toString(), adapter.makePermMask((byte) 4, 0),
					id) == false) {
				throw new OZRepositoryException(10702009, user + " is not permission by item : " + id);
			}
		}

		OZConnection connection = null;
		Statement stmt = null;
		String userID = "";
		ResultSet rs = null;
		String id_list = "";
		String paramClause = "";

		// The keys are old file paths. backupFiles holds the new path each one was moved to, and
		// backupTypes holds the item type as text, so the catch block can move each file back with
		// the same type.
		Hashtable backupFiles = new Hashtable();
		Hashtable backupTypes = new Hashtable();

		try {
			connection = db.acquireConnection();
			stmt = connection.createStatement();

			// Runs inside the try so that a rejected name goes through the same rollback and
			// 10606008 wrapping as every other failure.
			String terminalName = adapter.trimAndSanityCheckPath(newItemName, "can't update itemname", "item");

			// id is matched against full_path, so callers pass the item's path, not its numeric
			// id.
			String strSQL = "SELECT id, p_id, name, full_path, version, item_type FROM oz_item WHERE full_path = '" + db.escapeQuotes(id) + "'";
			rs = db.executeQuery(stmt, strSQL);
			if (rs.next()) {
				int itemID = rs.getInt(1);
				int parentID = rs.getInt(2);
				String itemName = rs.getString(3);
				String canonicalItemName = rs.getString(4);
				int latestVersion = rs.getInt(5);
				int itemType = rs.getInt(6);

				// itemID is reassigned below, so orgID keeps the old id. All three UPDATE
				// statements and the file moves depend on it.
				int orgID = itemID;

				// Any existing sibling with the new name under the same p_id aborts the rename.
				// The 10605010 thrown here is caught by this method's own catch and rethrown as
				// 10606008, with the original text in the message.
				strSQL = "select name from oz_item where p_id = " + parentID + " and name = '" + db.escapeQuotes(terminalName) + "'";
				rs = db.executeQuery(stmt, strSQL);

				if (rs.next() == true) {
					throw new OZRepositoryException(10605010, "user has name '" + terminalName + "' already exists.");
				}

				// The parent path is everything before the last "/"; for "/a/b/old.ozr" it is
				// "/a/b". A full_path with no "/" makes lastIndexOf return -1, substring throws,
				// and the rename fails through the catch.
				String parentName = canonicalItemName.substring(0, canonicalItemName.lastIndexOf("/"));
				String fullpath = db.joinPath(parentName, terminalName);

				// The new id comes from the ids parsed out of the new full path. Because the
				// primary id changes, the history and permission rows must be repointed before the
				// connection is released.
				int[] parents = db.parsePathIds(db.escapeQuotes(fullpath));
				itemID = db.findFreeId(stmt, "oz_item", parents);

				// Changes id, name and full_path in one statement, keyed on the old id.
				strSQL = "UPDATE oz_item SET " + " id = " + itemID + "," + "      name = '" + db.escapeQuotes(terminalName) + "', " + "      full_path = '" + db.escapeQuotes(db.joinPath(parentName, terminalName)) + "' "
						+ " WHERE id = " + orgID;
				db.runUpdateChecked(stmt, strSQL);

				// History and permission rows keyed on the old id would otherwise point at nothing
				// once oz_item carries the new id.
				strSQL = "UPDATE oz_item_history_ex SET  id = " + itemID + " WHERE id = " + orgID;
				db.runUpdateChecked(stmt, strSQL);

				strSQL = "UPDATE oz_perm_item SET  object_id = " + itemID + " WHERE object_id = " + orgID;
				db.runUpdateChecked(stmt, strSQL);

				// Moves versions -1 through latestVersion inclusive. For latestVersion 3 that is
				// five moves: j = -1, 0, 1, 2, 3, where -1 is the path check-in copies the newest
				// content into.
				for (int j = -1; j <= latestVersion; j++) {
					String[] prevPath = adapter.fu.getItemPaths(orgID, j);
					String prevDirAndFile = prevPath[0] + "/" + prevPath[1];
					String[] newPath = adapter.fu.getItemPaths(itemID, j);
					String newDirAndFile = newPath[0] + "/" + newPath[1];

					adapter.fu.moveItem(prevDirAndFile, newDirAndFile, itemType);
					// Recorded only after moveItem returns, so the catch reverses just the moves
					// that actually happened.
					backupFiles.put(prevDirAndFile, newDirAndFile);
					backupTypes.put(prevDirAndFile, itemType + "");
				}

				// Renames the mirror file named by the old full path under workDir; its
				// relative-path result is not kept.
				if (localCopy) {
					renameFile(id, terminalName);
				}

				// Only admin renames are written to oz_user_history, as action 20 with the before
				// and after paths as the text and clientInfo beside it.
				if (isAdmin == true) {
					String manager = db.escapeQuotes("Before : " + id + ", After : " + fullpath);
					strSQL = "INSERT INTO oz_user_history VALUES(" + db.formatDate(new Date()) + "," + 20 + ",'" + manager + "','" + db.escapeQuotes(clientInfo) + "','" + db.escapeQuotes(user.toString()) + "')";
					db.runUpdateChecked(stmt, strSQL);
				}
				return fullpath;
			} else {
				// This not-found error is also caught below and reissued as 10606008.
				throw new OZRepositoryException(10606006, "user has id '" + id + "' not found");
			}
		} catch (Exception e) {
			// move already renamed files back to their original paths
			try {
				// Each completed move is reversed from its new path back to its old one. Failures
				// here are swallowed so that the connection rollback and the error report still
				// run.
				Enumeration keys = backupFiles.keys();
				while (keys.hasMoreElements()) {
					String itemPath = (String) keys.nextElement();
					String backupPath = (String) backupFiles.get(itemPath);
					String type_item = (String) backupTypes.get(itemPath);
					adapter.fu.moveItem(backupPath, itemPath, Integer.parseInt(type_item));
				}
			} catch (Exception ee) {
			}
			// Rolls back only the database work; the file moves are undone by the loop above.
			connection.rollback();
			String errmsg = "fail to update item name: ";
			log.error(errmsg, e);
			throw new OZRepositoryException(10606008, errmsg + e.getMessage());
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
				rs = null;
				stmt = null;
			} catch (Exception ex) {
			}
			// Runs on every exit path, so each successful acquireConnection is paired with a
			// release.
			db.releaseConnection(connection);
		}
	}

	/**
	 * Renames workDir/id to a sibling of the same parent called newItemName. It throws when the
	 * source is missing or the target already exists, and returns the new file's path relative to
	 * workDir through localFiles.
	 */
	private String renameFile(String id, String newItemName) throws OZRepositoryException {
		if (id == null || "".equals(id)) {
			String err = "ERROR : Item ID :" + id;
			throw new OZRepositoryException(err);
		}
		if (newItemName == null || "".equals(newItemName)) {
			String err = "ERROR : New ItemName :" + newItemName;
			throw new OZRepositoryException(err);
		}

		// workDir is "" until setWorkDir is called, and new File("", id) then resolves against the
		// filesystem root instead of a work directory.
		File file = new File(workDir, id);
		if (file.exists() == true) {
			// The new name stays in the same directory as the old file; only the last path segment
			// changes.
			File newFile = new File(file.getParentFile(), newItemName);
			if (newFile.exists() == true) {
				throw new OZRepositoryException("ERROR : Target file name is exists.");
			}
			file.renameTo(newFile);
			return localFiles.getRelativeTo(workDir, newFile);
		} else {
			throw new OZRepositoryException("ERROR : Source file name is not exists.");
		}
	}


	/**
	 * Deletes each id independently. delflag[i] is true only when removeItem succeeded, and
	 * err_code and err_msg must be at least as long as id. The admin check runs once, before the
	 * loop, and a null user fails there before any item is touched.
	 */
	public boolean[] deleteItem(Object user, String id[], boolean destroy[], String comment, int err_code[], String err_msg[], String clientInfo) throws OZRepositoryException {
		if (id == null) {
			throw new OZRepositoryException("ERROR : Item ID is null.");
		}

		boolean[] delflag = new boolean[id.length];

		boolean isAdmin = adapter.getRepositoryUser().isCheckAdmin(user, user.toString());

		for (int i = 0; i < id.length; i++) {
			try {
				// Guests are refused for every item, whether or not they hold the permission mask.
				if (RdbRepository.isGuestUser(user.toString())) {
					throw new OZRepositoryException(10702009, user + " is not permission by item : " + id[i]);
				} else {
					if (isAdmin == false) {
						if (adapter.getAuth().checkUserAuthByName(user.toString(),
							adapter.makePermMask((byte) 4, 0), id[i]) == false) {
							throw new OZRepositoryException(10702009, user + " is not permission by item : " + id[i]);
						}
					}
				}
				// removeItem acquires its own connection, so each id commits or rolls back on its
				// own, independently of the other ids.
				delflag[i] = removeItem(id[i], user, comment, isAdmin);
			} catch (OZRepositoryException ex) {
				delflag[i] = false;
				// The message stored for each failed index is the exception text, then "//", then
				// its stack trace as a string.
				err_code[i] = ex.getErrorCode();
				StringBuffer b = new StringBuffer();
				b.append(ex.getMessage());
				b.append("//");
				b.append(StringUtil2.stackTraceToString(ex));
				err_msg[i] = b.toString();
			}
		}

		return delflag;
	}

	/**
	 * Resolves the path to a numeric id, then deletes the oz_item row (zero rows counts as not
	 * found), the permission rows and the history rows. Next it removes the item's directory and,
	 * when that leaves the parent empty, the parent. It mirrors the delete into workDir when
	 * localCopy is set and logs admin deletes. Rollback covers the database rows only; files
	 * already deleted before a later failure stay deleted.
	 */
	private boolean removeItem(String id, Object user, String comment, boolean admin) throws OZRepositoryException {
		OZConnection connection = null;
		Statement stmt = null;
		String strSQL = "";
		ResultSet rs = null;
		try {
			connection = db.acquireConnection();
			stmt = connection.createStatement();

			// Element 0 of the result is used as the item id; the rest is ignored here.
			int[] temp = db.getIdAndParentByPath(stmt, id, "oz_item");
			int itemID = temp[0];

			// Checked first, so a path that resolves to no row stops before any permission or
			// history row or any file is touched.
			strSQL = "DELETE FROM oz_item WHERE id = " + itemID;
			int tempCount = db.runUpdateChecked(stmt, strSQL);
			if (tempCount == 0) {
				throw new OZRepositoryException(OZErrorCode.makeMsgCannotFindAhasB("an item", "an id", "" + itemID));
			}

			strSQL = "DELETE FROM oz_perm_item WHERE object_id = " + itemID;
			tempCount += db.runUpdateChecked(stmt, strSQL);

			strSQL = "DELETE FROM oz_item_history_ex WHERE id = " + itemID;
			tempCount += db.runUpdateChecked(stmt, strSQL);

			// Only element 0, the directory, is used: all of that item's version files are removed
			// by emptying and deleting the directory itself.
			String[] path = adapter.fu.getItemPaths(itemID, 0);
			File file = new File(path[0]);

			if (fileExists(file) == true) {
				// list() returns null when the path is not a readable directory; that aborts with
				// rollback instead of silently skipping.
				String[] list = file.list();
				if (list == null) {
					throw new OZRepositoryException("can't delete item: " + file.getAbsolutePath());
				}
				for (int i = 0; i < list.length; i++) {
					// Individual delete results are not checked here. Anything left behind, such
					// as a subdirectory, makes the directory delete below fail and raises the
					// error.
					new File(path[0] + "/" + list[i]).delete();
				}

				// Per java.io.File, delete() only removes an empty directory, so this also
				// confirms that the loop above cleared it.
				if (!file.delete()) {
					throw new OZRepositoryException("can't delete item: " + file.getAbsolutePath());
				}
			}

			// Deletes the parent only when it exists, can be listed and has no entries, then lets
			// deleteEmptyDirs continue from that parent.
			if (file.getParentFile().exists() == true && file.getParentFile().list() != null && file.getParentFile().list().length == 0) {
				file.getParentFile().delete();
				adapter.fu.deleteEmptyDirs(file.getParentFile());
			}

			// The mirror file is located by the item's full path under workDir, not by its numeric
			// id.
			if (localCopy) {
				deleteLocalFile(id);
			}

			// Admin deletes are logged in oz_user_history as action 19, with the item path and the
			// caller's comment.
			if (admin == true) {
				String id_repl = db.escapeQuotes(id);
				String paramsContent = "INSERT INTO oz_user_history VALUES(" + db.formatDate(new Date()) + "," + 19 + ",'" + id_repl + "','" + db.escapeQuotes(comment) + "','" + db.escapeQuotes(user.toString()) + "')";
				db.runUpdateChecked(stmt, paramsContent);
			}
			return true;
		} catch (Exception e) {
			String errmsg = "fail to delete item: ";
			connection.rollback();
			log.error(errmsg + e.getMessage(), e);
			throw new OZRepositoryException(10606002, errmsg + e.getMessage());
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
				rs = null;
				stmt = null;
			} catch (Exception e) {
			}
			db.releaseConnection(connection);
		}
	}

	/**
	 * Deletes workDir/id. A null id returns at once, and failures are logged instead of thrown, so
	 * a missing mirror file never fails the repository delete.
	 */
	private void deleteLocalFile(String id) throws OZRepositoryException {
		if (id == null) {
			return;
		}

		File file = null;
		try {
			file = new File(workDir, id);
			if (!file.delete()) {
				log.warn("fail to delete item : " + id);
			}
		} catch (Exception e) {
			log.error("fail to delete item : " + e.getMessage());
		} finally {
			file = null;
		}
	}

	/**
	 * If the file exists, the result is true. If the file and its parent are both missing, the
	 * result is false. If the file is missing but its parent exists and can be listed, the result
	 * is false. If the file is missing and its parent exists but list() returns null, the result
	 * is true.
	 */
	protected boolean fileExists(File file) throws OZRepositoryException {
		boolean existsFlg = true;
		if (file.exists() != true && file.getParentFile().exists() != true) {
			existsFlg = false;
		} else if (file.exists() != true && file.getParentFile().exists() == true && file.getParentFile().list() != null) {
			existsFlg = false;
		}
		return existsFlg;
	}


	/**
	 * Always fails with code 10611001.
	 */
	public boolean[] unDeleteItem(Object user, String id[], String comment, int err_code[], String err_msg[]) throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");
	}

	/**
	 * Sets the description to comment and update_time to now for the row whose full_path equals
	 * id, then returns true. Guests are refused before any connection is taken.
	 */
	public boolean modifyItemDesc(Object user, String id, String comment) throws OZRepositoryException {

		if (RdbRepository.isGuestUser(user.toString())) {
			throw new OZRepositoryException(10702009, user + " is not permission by item : " + id);
		}

		OZConnection connection = null;
		Statement stmt = null;
		try {
			connection = db.acquireConnection();
			stmt = connection.createStatement();
			// The description value is the comment argument, escaped the same way as the path.
			String strSQL = " update oz_item set description = '" + db.escapeQuotes(comment) + "' " + ", update_time =  " + db.formatDate(new Date()) + " where full_path = '" + db.escapeQuotes(id) + "'";
			db.runUpdateChecked(stmt, strSQL);
		} catch (Exception e) {
			connection.rollback();
			log.error(e.getMessage(), e);
			throw new OZRepositoryException(10606026, e.getMessage());
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
				stmt = null;
			} catch (Exception e) {
			}
			db.releaseConnection(connection);
		}

		return true;
	}

	/**
	 * Returns the single item info built by adapter.makeItemInfoList for this path. Any failure,
	 * including "item not found", is rethrown as 10606028.
	 */
	public IOZItemInfo getItemInfo(Object user, String itemId) throws OZRepositoryException {
		if (itemId == null || "".equals(itemId)) {
			String err = "ERROR : Item ID :" + itemId;
			throw new OZRepositoryException(err);
		}

		OZConnection connection = null;
		Statement stmt = null;
		ResultSet rs = null;

		String strSQL = "";
		try {
			connection = db.acquireConnection();
			stmt = connection.createStatement();

			// Paths are made absolute before normalizing, so "a/b.ozr" is looked up as the
			// normalized form of "/a/b.ozr"; hasTheItem does neither, so the two can disagree on
			// the same input.
			if (!itemId.startsWith("/")) {
				itemId = "/" + itemId;
			}
			itemId = PathNormalizer.normalize(itemId);

			// The inner joins require a category row for p_id, user rows for both chkout_uid and
			// u_id, and a history row for the item's current version. An item missing any of these
			// yields no rows and is reported as not found.
			strSQL = "SELECT oz_item.*,        oz_user1.name  chkout_user_name,        oz_category.name category_name,        oz_category.full_path category_full_path , chkin_cmt   FROM oz_item, oz_user oz_user1, oz_user oz_user2, oz_category ,oz_item_history_ex  WHERE oz_item.full_path = '"
					+ db.escapeQuotes(itemId) + "'" + "   AND oz_category.id = oz_item.p_id" + "   AND oz_user1.id = oz_item.chkout_uid "
					+ "   AND oz_user2.id = oz_item.u_id" + " AND (oz_item.id=oz_item_history_ex.id AND oz_item.version=oz_item_history_ex.version) "
			;

			rs = db.executeQuery(stmt, strSQL);
			OZItemInfoListImpl infoImpl = new OZItemInfoListImpl();
			infoImpl = adapter.makeItemInfoList(infoImpl, rs, (byte) 0, "", new Vector(), new Hashtable());
			// An empty list means the joined query found nothing; only the first entry is returned
			// when there are several.
			if (infoImpl.getSize() == 0) {
				throw new OZRepositoryException("item not found");
			}
			return infoImpl.getItemInfo(0);
		} catch (Exception e) {
			String errmsg = "fail to get item info: ";
			connection.rollback();
			log.error(errmsg + e.getMessage(), e);
			throw new OZRepositoryException(10606028, errmsg + e.getMessage());
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
				stmt = null;
				rs = null;
			} catch (Exception e) {
			}

			db.releaseConnection(connection);
		}
	}

	/**
	 * Reports whether any oz_item row has exactly this full_path. The id is not normalized or
	 * prefixed with "/". An empty or null id throws code 10606032, as does any database failure.
	 */
	public boolean hasTheItem(Object user, String itemId) throws OZRepositoryException {
		if (itemId == null || "".equals(itemId)) {
			String err = "ERROR : Item ID :" + itemId;
			throw new OZRepositoryException(10606032, err);
		}

		OZConnection connection = null;
		Statement stmt = null;
		ResultSet rs = null;

		String strSQL = "";
		try {
			connection = db.acquireConnection();
			stmt = connection.createStatement();
			strSQL = " select id from oz_item where full_path = '" + db.escapeQuotes(itemId) + "'";
			rs = db.executeQuery(stmt, strSQL);
			if (rs.next()) {
				return true;
			}
			return false;
		} catch (Exception e) {
			connection.rollback();
			log.error(e.getMessage(), e);
			throw new OZRepositoryException(10606032, e.getMessage());
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
				stmt = null;
				rs = null;
			} catch (Exception e) {
			}

			db.releaseConnection(connection);
		}
	}

	/**
	 * An rtime of 0 selects the latest content instead of a point in time.
	 */
	public InputStream[] getItems(Object user, String id[], int err_code[], String err_msg[]) throws OZRepositoryException {
		return readItemStreamsAt(user, id, err_code, err_msg, 0L);
	}

	/**
	 * Reads one stream per id. id[i] is normalized in place, so the caller's array is changed.
	 * Non-admins need the mask built from (byte) 2. Per-item failures of type
	 * OZRepositoryException leave null in that slot and fill err_code/err_msg. Any other exception
	 * escapes the loop and fails the whole call as 10606004.
	 */
	public InputStream[] readItemStreamsAt(Object user, String[] id, int[] err_code, String[] err_msg, long rtime) throws OZRepositoryException {
		if (id == null) {
			throw new OZRepositoryException("ERROR : Item ID is null.");
		}

		OZConnection connection = null;
		Statement stmt = null;
		ResultSet rs = null;

		try {
			connection = db.acquireConnection();
			stmt = connection.createStatement();

			// Checked once for the whole batch; the per-id permission check below is skipped
			// entirely for admins.
			boolean isAdmin = adapter.getRepositoryUser().isCheckAdmin(user, user.toString());

			InputStream is = null;
			InputStream[] isarray = new InputStream[id.length];

			for (int i = 0; i < id.length; i++) {
				try {
					id[i] = PathNormalizer.normalize(id[i]);
					if (isAdmin == false) {
						if (adapter.getAuth().checkUserAuthByName(user.toString(), adapter.makePermMask((byte) 2, 0),
							id[i]) == false) {
							throw new OZRepositoryException(10702008, user + " is not permission by item : " + id[i]);
						}
					}

					int[] temp = db.getIdAndParentByPath(stmt, id[i], "oz_item");
					int itemID = temp[0];

					// With rtime > 0, the version is taken from the newest check-in at or before
					// rtime. If rtime precedes every check-in, that index fails with "File Not
					// Found".
					if (rtime > 0) {
						String strSQL = "SELECT version " + " FROM oz_item_history_ex " + " WHERE oz_item_history_ex.id = " + itemID + " and chkin_time <= " + db.formatDate(new Date(rtime)) + " ORDER BY chkin_time desc";
						rs = db.executeQuery(stmt, strSQL);
						if (rs.next()) {
							int version = rs.getInt(1);
							String[] filenames = adapter.fu.getItemPaths(itemID, version);
							rs.close();
							rs = null;
							is = adapter.fu.readItem(filenames[0] + "/" + filenames[1]);
						} else {
							String err = "File Not Found : " + id[i];
							throw new OZRepositoryException(err);
						}
					} else {
						// Version -1 is the path that check-in copies the newest content into, so
						// this reads the current content without consulting history.
						String[] file = adapter.fu.getItemPaths(itemID, -1);
						is = adapter.fu.readItem(file[0] + "/" + file[1]);
					}

					isarray[i] = is;
				} catch (OZRepositoryException oze) {
					isarray[i] = null;
					err_code[i] = oze.getErrorCode();
					StringBuffer b = new StringBuffer();
					b.append(oze.getMessage());
					b.append("//");
					b.append(StringUtil2.stackTraceToString(oze));
					err_msg[i] = b.toString();
					log.error(oze.getMessage(), oze);
				}
			}

			// The streams are returned unread and unclosed; nothing here closes them after a
			// successful read.
			return isarray;

		} catch (Exception e) {
			String errmsg = "fail to get item: ";
			connection.rollback();
			log.error(errmsg + e.getMessage(), e);
			throw new OZRepositoryException(10606004, errmsg + e.getMessage());
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				rs = null;
				if (stmt != null) {
					stmt.close();
				}
				stmt = null;
			} catch (Exception e) {
			}
			db.releaseConnection(connection);
		}
	}

	/**
	 * Reads the latest content for each normalized id without any user or permission check. It
	 * records per-index failures the same way as readItemStreamsAt and rethrows other exceptions
	 * as 10606004.
	 */
	public InputStream[] getItemStreamsNoUser(String[] id, int[] err_code, String[] err_msg, long rtime) throws OZRepositoryException {
		if (id == null) {
			throw new OZRepositoryException("ERROR : Item ID is null.");
		}

		OZConnection connection = null;
		Statement stmt = null;
		ResultSet rs = null;

		try {
			connection = db.acquireConnection();
			stmt = connection.createStatement();

			InputStream is = null;
			InputStream[] isarray = new InputStream[id.length];

			for (int i = 0; i < id.length; i++) {
				try {
					id[i] = PathNormalizer.normalize(id[i]);
					int[] temp = db.getIdAndParentByPath(stmt, id[i], "oz_item");
					int itemID = temp[0];

					// Always the version -1 path; no history lookup happens in this method.
					String[] file = adapter.fu.getItemPaths(itemID, -1);
					is = adapter.fu.readItem(file[0] + "/" + file[1]);
					isarray[i] = is;
				} catch (OZRepositoryException oze) {
					isarray[i] = null;
					err_code[i] = oze.getErrorCode();
					StringBuffer b = new StringBuffer();
					b.append(oze.getMessage());
					b.append("//");
					b.append(StringUtil2.stackTraceToString(oze));
					err_msg[i] = b.toString();
					log.error(oze.getMessage(), oze);
				}
			}

			return isarray;

		} catch (Exception e) {
			String errmsg = "fail to get item: ";
			connection.rollback();
			log.error(errmsg + e.getMessage(), e);
			throw new OZRepositoryException(10606004, errmsg + e.getMessage());
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				rs = null;
				if (stmt != null) {
					stmt.close();
				}
				stmt = null;
			} catch (Exception e) {
			}
			db.releaseConnection(connection);
		}
	}


	/**
	 * Delegates with rtime 0, so the latest content is compared and read.
	 */
	public InputStream[] getItems(Object user, String id[], boolean diffFlag[], long lastModified[], int err_code[], String err_msg[]) throws OZRepositoryException {
		return readItemStreams(user, id, diffFlag, lastModified, err_code, err_msg, 0L);
	}

	/**
	 * Like readItemStreamsAt, but it uses the caller's lastModified[i] to skip unchanged content.
	 * lastModified must have at least id.length entries, and each entry is rewritten on return.
	 */
	public InputStream[] readItemStreams(Object user, String[] id, boolean[] diffFlag, long[] lastModified, int[] err_code, String[] err_msg, long rtime) throws OZRepositoryException {
		if (id == null) {
			throw new OZRepositoryException("ERROR : Item ID is null.");
		}

		OZConnection connection = null;
		Statement stmt = null;
		ResultSet rs = null;

		try {
			connection = db.acquireConnection();
			stmt = connection.createStatement();

			boolean isAdmin = adapter.getRepositoryUser().isCheckAdmin(user, user.toString());

			InputStream is = null;
			InputStream[] isarray = new InputStream[id.length];

			File file = null;
			for (int i = 0; i < id.length; i++) {
				try {
					id[i] = PathNormalizer.normalize(id[i]);
					if (isAdmin == false) {
						if (adapter.getAuth().checkUserAuthByName(user.toString(), adapter.makePermMask((byte) 2, 0),
							id[i]) == false) {
							throw new OZRepositoryException(10702008, user + " is not permission by item : " + id[i]);
						}
					}

					int[] temp = db.getIdAndParentByPath(stmt, id[i], "oz_item");
					int itemID = temp[0];

					String[] path = null;
					// The time-based version choice is the same as in readItemStreamsAt: the
					// newest check-in at or before rtime.
					if (rtime > 0) {
						String strSQL = "SELECT version " + " FROM oz_item_history_ex " + " WHERE oz_item_history_ex.id = " + itemID + " and chkin_time <= " + db.formatDate(new Date(rtime))
								+ " ORDER BY chkin_time desc";
						rs = db.executeQuery(stmt, strSQL);
						if (rs.next()) {
							int version = rs.getInt(1);
							path = adapter.fu.getItemPaths(itemID, version);
							rs.close();
							rs = null;
						} else {
							String err = "File Not Found : " + id[i];
							throw new OZRepositoryException(err);
						}
					} else {
						path = adapter.fu.getItemPaths(itemID, -1);
					}

					// The timestamp is taken from the exact version file that would be read, so a
					// historical read compares against that version's file.
					file = new File(path[0] + "/" + path[1]);

					try {
						// A matching timestamp returns null and resets lastModified[i] to 0 to
						// mean "unchanged". For example, sending 1000 for a file stamped 1000
						// gives null and 0, while a file stamped 2000 gives a stream and
						// lastModified[i] = 2000.
						if (lastModified[i] == RdbRepository.getFileTimestamp(file)) {
							lastModified[i] = 0L;
							isarray[i] = null;
						} else {
							is = adapter.fu.readItem(path[0] + "/" + path[1]);
							isarray[i] = is;
							lastModified[i] = RdbRepository.getFileTimestamp(file);
						}
					} catch (Exception ofne) {
						// Any failure while comparing or opening, not only a missing file, is
						// reported as 10606004 "File Not Found" for this index.
						throw new OZRepositoryException(10606004, "File Not Found :" + file.getAbsolutePath());
					}
				} catch (OZRepositoryException oze) {
					isarray[i] = null;
					err_code[i] = oze.getErrorCode();
					StringBuffer b = new StringBuffer();
					b.append(oze.getMessage());
					b.append("//");
					b.append(StringUtil2.stackTraceToString(oze));
					err_msg[i] = b.toString();
					log.error(oze.getMessage(), oze);
				}
			}
			return isarray;

		} catch (Exception e) {
			String errmsg = "fail to get item: ";
			connection.rollback();
			log.error(errmsg + e.getMessage(), e);
			throw new OZRepositoryException(10606004, errmsg + e.getMessage());
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				rs = null;
				if (stmt != null) {
					stmt.close();
				}
				stmt = null;
			} catch (Exception e) {
			}
			db.releaseConnection(connection);
		}
	}

	/**
	 * Checks out each id for the caller. userID is the first id that getUserIdsByName returns for
	 * the user's name. Non-admins need the (byte) 4 mask per item. destDir, lastModified and
	 * comment are indexed in parallel with id, and null in the result means either a failure or
	 * that no content needed sending.
	 */
	public InputStream[] checkOutItems(Object user, String[] id, String[] destDir, long lastModified[], String[] comment, int err_code[], String[] err_msg, String progressNo) throws OZRepositoryException {
		if (id == null) {
			throw new OZRepositoryException("ERROR : Item ID is null.");
		}

		OZConnection connection = null;
		Statement stmt = null;

		try {
			connection = db.acquireConnection();
			stmt = connection.createStatement();

			// Looked up once per batch and compared by checkOutSingle's caller-independent update;
			// a name with no user row fails the whole call through the outer catch.
			int userID = db.getUserIdsByName(stmt, user.toString())[0];
			boolean isAdmin = adapter.getRepositoryUser().isCheckAdmin(user, user.toString());
			InputStream[] isarray = new InputStream[id.length];

			for (int i = 0; i < id.length; i++) {
				try {

					if (isAdmin == false) {
						if (adapter.getAuth().checkUserAuthByName(user.toString(), adapter.makePermMask((byte) 4, 0),
							id[i]) == false) {
							throw new OZRepositoryException(10702009, user + " is not permission by item : " + id[i]);
						}
					}

					// checkOutSingle takes a second connection while this method still holds its
					// own, so each batch uses two connections at once.
					InputStream is = checkOutSingle(id[i], userID, destDir[i], lastModified[i], comment[i]);
					isarray[i] = is;
				} catch (OZRepositoryException oze) {
					isarray[i] = null;
					err_code[i] = oze.getErrorCode();
					StringBuffer b = new StringBuffer();
					b.append(oze.getMessage());
					b.append("//");
					b.append(StringUtil2.stackTraceToString(oze));
					err_msg[i] = b.toString();
					log.error(oze.getMessage(), oze);
				}
			}

			return isarray;

		} catch (Exception e) {
			String errmsg = "fail to check in item: ";
			connection.rollback();
			log.error(errmsg + e.getMessage(), e);
			throw new OZRepositoryException(10606011, errmsg + e.getMessage());
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
				stmt = null;
			} catch (Exception e) {
			}
			db.releaseConnection(connection);
		}
	}

	/**
	 * Locks one item for checkUser by setting chkout_folder, chkout_uid, is_chked_out = 1, an
	 * optional comment and update_time. It refuses when the item is already checked out. It
	 * returns the latest content only when the caller's copy is older than the recorded time in
	 * column 6; otherwise it returns null.
	 */
	private InputStream checkOutSingle(String id, int checkUser, String checkItemPathName, long lastModified, String comment) throws OZRepositoryException {
		OZConnection connection = null;
		Statement stmt = null;
		ResultSet rs = null;

		String strSQL = "";
		InputStream is = null;
		try {
			connection = db.acquireConnection();
			stmt = connection.createStatement();
			// Only rows with org = 1 are checked out; the UPDATE below uses the same filter.
			strSQL = "SELECT *" + " FROM oz_item " + " WHERE oz_item.full_path = '" + db.escapeQuotes(id) + "'" + "   AND oz_item.org = 1";

			rs = db.executeQuery(stmt, strSQL);

			if (!rs.next()) {
				throw new OZRepositoryException(OZErrorCode.makeMsgCannotFindAhasB("an item", "an id", "" + id));
			}

			// Columns are read by position from SELECT *: 1 id, 3 name, 6 the timestamp compared
			// with lastModified, 10 the checked-out flag, 12 the checkout user. Reordering
			// oz_item's columns changes what these read.
			int itemID = rs.getInt(1);
			int chkoutuser = rs.getInt(12);
			String itemName = rs.getString(3);
			long chkIntime = rs.getTimestamp(6).getTime();
			int checkedOut = rs.getInt(10);

			rs.close();
			rs = null;
			// Any positive flag refuses the checkout and names the holder when oz_user has that
			// id. Column 3 of oz_user is used as the name.
			if (checkedOut > 0) {
				strSQL = "SELECT * FROM oz_user WHERE id = " + chkoutuser;
				rs = db.executeQuery(stmt, strSQL);

				if (rs.next()) {
					String userName = rs.getString(3);
					rs.close();
					throw new OZRepositoryException("the item '" + itemName + "' is already checked out by user '" + userName + "'");
				} else {
					rs.close();
					throw new OZRepositoryException("the item '" + itemName + "' is already checked out by unknown user");
				}
			}

			// A null comment leaves chkout_cmt as it was, because the clause is omitted entirely.
			String paramClause = "";
			if (comment != null) {
				paramClause = "chkout_cmt = '" + db.escapeQuotes(comment) + "', ";
			}

			// The destination folder goes through applyKeyExpressions instead of escapeQuotes, and
			// it is stored exactly as that call returns it.
			strSQL = "UPDATE oz_item    SET chkout_folder = '" + db.applyKeyExpressions(checkItemPathName) + "', " + "       chkout_uid = " + checkUser + ", " + "       is_chked_out = 1, "
					+ paramClause + "       update_time = " + db.formatDate(new Date()) + " WHERE id = " + itemID + " AND org = 1";

			db.runUpdateChecked(stmt, strSQL);

			// For example, lastModified 5000 with a column-6 time of 8000 returns a stream;
			// lastModified 9000 returns null and the caller keeps its copy. The checkout itself is
			// recorded either way.
			if (lastModified < chkIntime) {
				String[] file = adapter.fu.getItemPaths(itemID, -1);
				is = adapter.fu.readItem(file[0] + "/" + file[1]);
			}
			return is;
		} catch (Exception e) {
			String errmsg = "fail to check out item: ";
			connection.rollback();
			log.error(errmsg + e.getMessage(), e);
			throw new OZRepositoryException(10606012, errmsg + e.getMessage());
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
				stmt = null;
				rs = null;
			} catch (Exception e) {
			}

			db.releaseConnection(connection);
		}
	}

	/**
	 * Checks in each id as a new version for the caller. Non-admins need the (byte) 4 mask. For
	 * admins, each successful check-in is logged in oz_user_history as action 22 with clientInfo.
	 * checkItems and itemChkOutFalggs are indexed in parallel with id.
	 */
	public boolean[] checkInItem(Object user, String[] id, InputStream[] checkItems, String comment, boolean itemChkOutFalggs[], int err_code[], String err_msg[], String clientInfo) throws OZRepositoryException {
		if (id == null) {
			throw new OZRepositoryException("ERROR : Item IDs is null.");
		}

		OZConnection connection = null;
		Statement stmt = null;

		try {
			connection = db.acquireConnection();
			stmt = connection.createStatement();

			int userID = db.getUserIdsByName(stmt, user.toString())[0];
			boolean isAdmin = adapter.getRepositoryUser().isCheckAdmin(user, user.toString());
			boolean[] loadFlag = new boolean[id.length];

			for (int i = 0; i < id.length; i++) {
				try {
					if (isAdmin == false) {
						if (adapter.getAuth().checkUserAuthByName(user.toString(), adapter.makePermMask((byte) 4, 0),
							id[i]) == false) {
							throw new OZRepositoryException(10702009, user + " is not permission by item : " + id[i]);
						}
					}
					// checkInSingle runs on its own connection, so the audit insert below, which
					// uses this method's statement, is committed separately from the check-in.
					loadFlag[i] = checkInSingle(id[i], userID, checkItems[i], itemChkOutFalggs[i], comment, clientInfo);
					// The audit row is written only when the check-in returned true.
					if (isAdmin == true && loadFlag[i]) {
						String paramsContent = "INSERT INTO oz_user_history VALUES(" + db.formatDate(new Date()) + "," + 22 + ",'" + db.escapeQuotes(id[i]) + "','" + db.escapeQuotes(clientInfo) + "','" + db.escapeQuotes(user.toString()) + "')";
						db.runUpdateChecked(stmt, paramsContent);
					}
				} catch (OZRepositoryException oze) {
					loadFlag[i] = false;
					err_code[i] = oze.getErrorCode();
					StringBuffer b = new StringBuffer();
					b.append(oze.getMessage());
					b.append("//");
					b.append(StringUtil2.stackTraceToString(oze));
					err_msg[i] = b.toString();
					log.error(oze.getMessage(), oze);
				}
			}

			return loadFlag;

		} catch (Exception e) {
			String errmsg = "fail to check in item: ";
			connection.rollback();
			log.error(errmsg + e.getMessage(), e);
			throw new OZRepositoryException(10606011, errmsg + e.getMessage());
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
				stmt = null;
			} catch (Exception e) {
			}

			db.releaseConnection(connection);
		}
	}

	/**
	 * Writes checkItem as the next version of the item, which the caller must currently have
	 * checked out. It updates oz_item, appends a history row, stores the version file and copies
	 * it to the latest path. It then purges history older than HISTORY_ITEM_VALID_DAYS and mirrors
	 * the content locally when localCopy is set.
	 */
	private boolean checkInSingle(String id, int checkItemUserID, InputStream checkItem, boolean itemChkOutFalgg, String comment, String clientInfo) throws OZRepositoryException {
		OZConnection connection = null;
		Statement stmt = null;
		ResultSet rs = null;

		String strSQL = "";
		try {
			connection = db.acquireConnection();
			stmt = connection.createStatement();
			// Resolves the path to a numeric id first, because the SELECT below is keyed on the
			// id, not on full_path.
			int[] temp = db.getIdAndParentByPath(stmt, id, "oz_item");
			int itemID = temp[0];

			// The inner join with oz_user means no row comes back unless chkout_uid names an
			// existing user; that case is reported as "checked out by another user".
			strSQL = "SELECT oz_item.*, oz_user.name" + " FROM oz_item, oz_user " + " WHERE oz_item.id = " + itemID + " AND oz_item.org = 1 AND oz_item.chkout_uid = oz_user.id";

			rs = db.executeQuery(stmt, strSQL);

			// Both the no-row case and the uid mismatch below produce "checked out by another
			// user", so the message does not distinguish them.
			if (!rs.next()) {
				throw new OZRepositoryException(" item '" + id + "' is checked out by another user");
			}

			int chkoutuser = rs.getInt(12);

			String itemName = rs.getString(3);

			// The new version is the stored one plus one: column 13 holding 4 makes this check-in
			// version 5. Columns 3, 4, 11, 12, 13 and 15 are read by position from oz_item.*
			// followed by oz_user.name.
			int itemVersion = rs.getInt(13) + 1;

			String dbFullName = rs.getString(4);

			String dbCommentitle = rs.getString(15);

			String itemChkPath = rs.getString(11);

			rs.close();

			// Only the user recorded in chkout_uid may check in; admin status does not bypass this
			// test.
			if (chkoutuser != checkItemUserID) {
				throw new OZRepositoryException("fail to check in item: item '" + itemName + "' is checked out by another user");
			}

			String updateQuery = "";
			// A false flag releases the checkout (empty folder, chkout_uid -1, is_chked_out 0)
			// while bumping the version. A true flag bumps the version and comment but keeps the
			// item checked out to the same user.
			if (itemChkOutFalgg == false) {
				updateQuery = "UPDATE oz_item    SET chkout_folder = '',       chkout_uid = -1,       is_chked_out = 0,       chkout_cmt = '" + db.escapeQuotes(comment) + "',"
						+ "       version = " + itemVersion + ", " 
						+ "       update_time = " + db.formatDate(new Date()) + " WHERE id = " + itemID + " AND org = 1";
			} else {
				updateQuery = "UPDATE oz_item    SET version = " + itemVersion + ", " 
						+ "       chkout_cmt = '" + db.escapeQuotes(comment) + "'," 
						+ "       update_time = " + db.formatDate(new Date()) + " WHERE id = " + itemID + " AND org = 1";
			}

			int effectCount = db.runUpdateChecked(stmt, updateQuery);

			// The history row carries the new version, the column-15 value from the item row, the
			// current time as chkin_time, the checkout folder and this comment, with null in the
			// last column.
			String updateHistory = "INSERT INTO oz_item_history_ex " + "VALUES(" 
					+ itemID + ", " 
					+ itemVersion + ", " 
						+ "'" + db.escapeQuotes(dbCommentitle) + "', " 
						+ db.formatDate(new Date()) 
						+ ", " 
						+ "'" + db.applyKeyExpressions(itemChkPath) + "'," 
						+ "'" + db.escapeQuotes(comment) + "'," 
						+ "null )";

			effectCount += db.runUpdateChecked(stmt, updateHistory);

			// Writes the new version's file first and only then copies it onto the version -1
			// path, so the latest copy always comes from a fully written version file.
			String[] dirs = adapter.fu.getItemPaths(itemID, itemVersion);
			adapter.fu.writeItem(dirs[0], dirs[1], checkItem, dbFullName);

			String newFile = dirs[0] + "/" + dirs[1];
			// Version -1 is the fixed "latest" location that the plain reads and checkOutSingle
			// use.
			String[] oldfile = adapter.fu.getItemPaths(itemID, -1);
			adapter.fu.copyToLatest(newFile, oldfile[0] + "/" + oldfile[1]);

			// purge history versions older than the retention period
			if (OZRDBRepositoryAdapter.HISTORY_ITEM_VALID_DAYS > 0) {
				// The cutoff is now minus HISTORY_ITEM_VALID_DAYS. With 30 days, versions 1 (60
				// days old), 2 (40 days) and 3 (10 days), and new version 4, the files for 1 and 2
				// are deleted, the scan stops at 3, and history rows 1 to 2 are removed.
				Calendar calendarLastValidDate = new GregorianCalendar();
				calendarLastValidDate.add(Calendar.DATE, -1 * OZRDBRepositoryAdapter.HISTORY_ITEM_VALID_DAYS);
				Date lastValidDate = calendarLastValidDate.getTime();

				// Versions are scanned in ascending order, and the scan stops at the first row
				// that is newer than the cutoff or is the version just written. Since that row was
				// inserted above, the scan always stops on a row.
				strSQL = "SELECT chkin_time, version FROM oz_item_history_ex WHERE id = " + itemID + " ORDER BY version";
				rs = db.executeQuery(stmt, strSQL);
				while (rs.next()) {
					if (rs.getDate(1).before(lastValidDate)) {
						if (rs.getInt(2) != itemVersion) {
							if (rs.getInt(2) > 0) {
								adapter.fu.deleteHistory(itemID, rs.getInt(2), rs.getInt(2));
							}
						} else {
							break;
						}
					} else {
						break;
					}
				}

				// The version where the scan stopped. Every history row numbered from 1 up to one
				// below it is deleted, so the stopping version and everything newer survive.
				int validVersion = rs.getInt(2);
				rs.close();

				// A stopping version of 0 or less deletes no history rows.
				if (validVersion > 0) {
					strSQL = "DELETE" 
						+ "   FROM oz_item_history_ex" 
						+ "  WHERE id = " + itemID 
						+ "   AND version between 1 AND " + (validVersion - 1);

					db.runUpdateChecked(stmt, strSQL);
				}
			}

			// The mirror reuses the same stream, which writeItem has already consumed;
			// writeLocalCopy rewinds it before copying.
			if (localCopy) {
				writeLocalCopy(id, checkItem);
			}

			return true;
		} catch (Exception e) {
			String errmsg = "fail to check in item: ";
			connection.rollback();
			log.error(errmsg + e.getMessage(), e);
			throw new OZRepositoryException(10606011, errmsg + e.getMessage());
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
				stmt = null;
				rs = null;
			} catch (Exception e) {
			}

			db.releaseConnection(connection);
		}
	}

	// mirror the checked-in content into the local work directory
	private void writeLocalCopy(String id, InputStream is) throws OZRepositoryException {
		// Copies the stream into workDir/id, truncating any existing file, unless the relative
		// path is one that protectedFiles marks as a backup file. Any failure, including the
		// protection refusal, is reissued as code 10606011.
		if (id == null) {
			throw new OZRepositoryException("ERROR : Item IDs is null.");
		}

		File localfile = null;
		BufferedOutputStream fos = null;
		try {
			// reset() rewinds to the stream's mark so the content already read by writeItem is
			// read again; a stream that cannot reset fails here, and the check-in's own catch then
			// rolls back.
			is.reset();
			localfile = new File(workDir, id);
			// The protection test uses the path relative to localFiles' root, not the raw id.
			if (protectedFiles.isBackupFile(localFiles.getRelativePath(localfile))) {
				throw new OZRepositoryException(10606030, "'" + id + "' is System protection file");
			}
			// Opened with append set to false, so a shorter new version does not leave the old
			// file's tail behind.
			fos = new BufferedOutputStream(new FileOutputStream(localfile.getAbsolutePath(), false));
			byte[] buffer = new byte[bufferSize];
			int len = 0;

			// Copies in bufferSize chunks until read returns -1; a read of 0 bytes simply writes
			// nothing and loops again.
			while (is != null) {
				if (((len = is.read(buffer)) < 0)) {
					break;
				}

				fos.write(buffer, 0, len);
			}
		} catch (Exception e) {
			throw new OZRepositoryException(10606011, e.getMessage());
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException ioe) {
			}
		}
	}

	/**
	 * Releases the checkout of each id, optionally returning the latest content when isDownload[i]
	 * is true. Non-admins need the (byte) 4 mask, and failures fill err_code/err_msg and leave
	 * null for that index.
	 */
	public InputStream[] undoCheckOutItem(Object user, String id[], boolean isDownload[], int err_code[], String err_msg[]) throws OZRepositoryException {
		if (id == null) {
			throw new OZRepositoryException("ERROR : Item IDs is null.");
		}

		boolean isAdmin = adapter.getRepositoryUser().isCheckAdmin(user, user.toString());

		InputStream[] checkIs = new InputStream[id.length];
		for (int i = 0; i < id.length; i++) {
			try {
				if (isAdmin == false) {
					if (adapter.getAuth().checkUserAuthByName(user.toString(), adapter.makePermMask((byte) 4, 0),
						id[i]) == false) {
						throw new OZRepositoryException(10702009, user + " is not permission by item : " + id[i]);
					}
				}
				

				// The caller's name is passed along so undoCheckOutSingle can repeat the admin
				// test and match the checkout holder by name.
				InputStream is = undoCheckOutSingle(user, id[i], user.toString(), isDownload[i]);
				checkIs[i] = is;
			} catch (OZRepositoryException oze) {
				checkIs[i] = null;
				err_code[i] = oze.getErrorCode();
				StringBuffer b = new StringBuffer();
				b.append(oze.getMessage());
				b.append("//");
				b.append(StringUtil2.stackTraceToString(oze));
				err_msg[i] = b.toString();
				log.error(oze.getMessage(), oze);
			}
		}

		return checkIs;
	}

	/**
	 * Clears chkout_folder, chkout_uid, chkout_cmt and is_chked_out for the item (org = 1) without
	 * changing its version. It then reads the latest content when isDownload is true.
	 */
	private InputStream undoCheckOutSingle(Object user, String id, String userName, boolean isDownload) throws OZRepositoryException {
		OZConnection connection = null;
		Statement stmt = null;
		ResultSet rs = null;

		String strSQL = "";
		InputStream is = null;
		try {
			connection = db.acquireConnection();
			stmt = connection.createStatement();

			// Non-admins match only when the item's chkout_uid belongs to a user with their name,
			// so they can undo only their own checkout.
			if (adapter.getRepositoryUser().isCheckAdmin(user, userName) == false) {
				strSQL = " select oz_item.id from oz_item, oz_user " + " where oz_item.chkout_uid = oz_user.id " + " and oz_user.name = '" + db.escapeQuotes(userName) + "'" + " and oz_item.full_path = '"
						+ db.escapeQuotes(id) + "' ";
			} else {
				// For admins the item and user are not joined on chkout_uid; a row exists whenever
				// the path and the user name both exist, so an admin can undo anyone's checkout.
				strSQL = " select oz_item.id from oz_item, oz_user " + " where oz_user.name = '" + db.escapeQuotes(userName) + "'" + " and oz_item.full_path = '" + db.escapeQuotes(id) + "' ";
			}

			rs = db.executeQuery(stmt, strSQL);

			if (!rs.next()) {
				throw new OZRepositoryException(" item '" + id + "' is checked out by another user");
			}

			int itemID = rs.getInt(1);
			rs.close();
			rs = null;
			// Resets the checkout fields to the same values that a releasing check-in writes,
			// apart from clearing the comment.
			strSQL = "UPDATE oz_item    SET chkout_folder = '',       chkout_uid = -1,        chkout_cmt = '',       is_chked_out = 0  WHERE id = " 
					   + itemID + " AND org = 1";
			db.runUpdateChecked(stmt, strSQL);

			// When no download is asked for, null is returned even on success.
			if (isDownload == true) {
				String[] file = adapter.fu.getItemPaths(itemID, -1);
				is = adapter.fu.readItem(file[0] + "/" + file[1]);
			}

			return is;
		} catch (Exception e) {
			String errmsg = "fail to undo check out item: ";
			connection.rollback();
			log.error(errmsg + e.getMessage(), e);
			throw new OZRepositoryException(10606013, errmsg + e.getMessage());
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
				stmt = null;
				rs = null;
			} catch (Exception e) {
			}

			db.releaseConnection(connection);
		}
	}

	/**
	 * For each id, reports whether the named user holds its checkout. Any error for an id,
	 * including an empty id, becomes false, and no error details are returned.
	 */
	public boolean[] isCheckOutUser(Object user, String[] ids) throws OZRepositoryException {
		if (ids == null) {
			throw new OZRepositoryException("ERROR : Item IDs is null.");
		}

		boolean[] returnFlag = new boolean[ids.length];

		for (int i = 0; i < ids.length; i++) {
			try {
				// Each call takes its own connection, so a batch of n ids acquires and releases n
				// connections in turn.
				returnFlag[i] = isCheckedOutBy(ids[i], user.toString());
			} catch (OZRepositoryException oze) {
				returnFlag[i] = false;
			}
		}

		return returnFlag;
	}

	/**
	 * Returns true when oz_item has a row with this exact full_path whose chkout_uid belongs to a
	 * user with this name. Empty or null ids and database failures throw code 10606032.
	 */
	private boolean isCheckedOutBy(String id, String userName) throws OZRepositoryException {

		if (id == null || "".equals(id)) {
			String err = "ERROR : Item ID :" + id;
			throw new OZRepositoryException(10606032, err);
		}

		OZConnection connection = null;
		Statement stmt = null;
		ResultSet rs = null;

		String strSQL = "";
		try {
			connection = db.acquireConnection();
			stmt = connection.createStatement();
			// The path is matched without normalization, the same as in hasTheItem.
			strSQL = " select oz_user.id from oz_item, oz_user " + " where oz_item.chkout_uid = oz_user.id " + " and oz_user.name = '" + db.escapeQuotes(userName) + "'" + " and oz_item.full_path = '"
					+ db.escapeQuotes(id) + "' ";

			rs = db.executeQuery(stmt, strSQL);
			if (rs.next()) {
				return true;
			}

			return false;
		} catch (Exception e) {
			connection.rollback();
			log.error(e.getMessage(), e);
			throw new OZRepositoryException(10606032, e.getMessage());
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
				stmt = null;
				rs = null;
			} catch (Exception e) {
			}

			db.releaseConnection(connection);
		}
	}

	/**
	 * Always fails with code 10611001.
	 */
	public String[] createItem(Object user, String itemName[], String itemDesc[], InputStream itemBody[], String comment, long itemTime[], int err_code[], String err_msg[]) throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");
	}

	/**
	 * Sets UPDATE_TIME for the item with this exact full_path to the given epoch milliseconds,
	 * then returns true. Guests are refused first.
	 */
	public boolean setItemUpdateTime(Object user, String itemName, long time) throws OZRepositoryException {

		if (RdbRepository.isGuestUser(user.toString())) {
			throw new OZRepositoryException(10702009, user + " is not permission by item : " + itemName);
		}

		OZConnection connection = null;
		Statement stmt = null;
		try {
			connection = db.acquireConnection();
			stmt = connection.createStatement();
			// The time is formatted through formatDate like every other timestamp in this class,
			// so callers pass milliseconds, not a preformatted value.
			String strSQL = " update oz_item set UPDATE_TIME = " + db.formatDate(new Date(time)) + " where full_path = '" + db.escapeQuotes(itemName) + "'";
			db.runUpdateChecked(stmt, strSQL);
		} catch (Exception e) {
			connection.rollback();
			log.error(e.getMessage(), e);
			throw new OZRepositoryException(10606026, e.getMessage());
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
				stmt = null;
			} catch (Exception e) {
			}
			db.releaseConnection(connection);
		}

		return true;
	}

	/**
	 * Same batch flow as the clientInfo overload of checkInItem, but each check-in is stamped with
	 * chkTime[i] instead of the current time, and no admin audit row is written.
	 */
	public boolean[] checkInItem(Object user, String[] id, InputStream[] checkItem, String comment, boolean[] itemChkOutFalgg, long[] chkTime, int[] err_code, String[] err_msg)
			throws OZRepositoryException {
		if (id == null) {
			throw new OZRepositoryException("ERROR : Item IDs is null.");
		}

		OZConnection connection = null;
		Statement stmt = null;

		try {
			connection = db.acquireConnection();
			stmt = connection.createStatement();

			int userID = db.getUserIdsByName(stmt, user.toString())[0];
			boolean isAdmin = adapter.getRepositoryUser().isCheckAdmin(user, user.toString());
			boolean[] loadFlag = new boolean[id.length];

			for (int i = 0; i < id.length; i++) {
				try {

					if (isAdmin == false) {
						if (adapter.getAuth().checkUserAuthByName(user.toString(), adapter.makePermMask((byte) 4, 0),
							id[i]) == false) {
							throw new OZRepositoryException(10702009, user + " is not permission by item : " + id[i]);
						}
					}
					// chkTime is indexed in parallel with id, alongside checkItem and
					// itemChkOutFalgg.
					loadFlag[i] = checkInSingleWithTime(id[i], userID, checkItem[i], itemChkOutFalgg[i], comment, chkTime[i]);
				} catch (OZRepositoryException oze) {
					loadFlag[i] = false;
					err_code[i] = oze.getErrorCode();
					StringBuffer b = new StringBuffer();
					b.append(oze.getMessage());
					b.append("//");
					b.append(StringUtil2.stackTraceToString(oze));
					err_msg[i] = b.toString();
					log.error(oze.getMessage(), oze);
				}
			}

			return loadFlag;

		} catch (Exception e) {
			String errmsg = "fail to check in item: ";
			connection.rollback();
			log.error(errmsg + e.getMessage(), e);
			throw new OZRepositoryException(10606011, errmsg + e.getMessage());
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
				stmt = null;
			} catch (Exception e) {
			}

			db.releaseConnection(connection);
		}
	}

	/**
	 * Identical to checkInSingle, except that oz_item.update_time and the new history row's
	 * chkin_time both come from chkTime instead of the current time.
	 */
	private boolean checkInSingleWithTime(String id, int checkItemUserID, InputStream checkItem, boolean itemChkOutFalgg, String comment, long chkTime) throws OZRepositoryException {
		OZConnection connection = null;
		Statement stmt = null;
		ResultSet rs = null;

		String strSQL = "";
		try {
			connection = db.acquireConnection();
			stmt = connection.createStatement();
			int[] temp = db.getIdAndParentByPath(stmt, id, "oz_item");
			int itemID = temp[0];

			strSQL = "SELECT oz_item.*, oz_user.name" + " FROM oz_item, oz_user " + " WHERE oz_item.id = " + itemID + " AND oz_item.org = 1 AND oz_item.chkout_uid = oz_user.id";

			rs = db.executeQuery(stmt, strSQL);

			if (!rs.next()) {
				throw new OZRepositoryException(" item '" + id + "' is checked out by another user");
			}

			int chkoutuser = rs.getInt(12);

			String itemName = rs.getString(3);

			int itemVersion = rs.getInt(13) + 1;

			String dbFullName = rs.getString(4);

			String dbCommentitle = rs.getString(15);

			String itemChkPath = rs.getString(11);

			rs.close();

			if (chkoutuser != checkItemUserID) {
				throw new OZRepositoryException("fail to check in item: item '" + itemName + "' is checked out by another user");
			}

			// The release-or-keep choice for the checkout follows the same flag rule as in
			// checkInSingle.
			String updateQuery = "";
			if (itemChkOutFalgg == false) {
				updateQuery = "UPDATE oz_item    SET chkout_folder = '',       chkout_uid = -1,       is_chked_out = 0,       chkout_cmt = '" + db.escapeQuotes(comment) + "',"
						+ "       version = " + itemVersion + ", " 
						+ "       update_time = " + db.formatDate(new Date(chkTime)) + " WHERE id = " + itemID + " AND org = 1";
			} else {
				updateQuery = "UPDATE oz_item    SET version = " + itemVersion + ", " 
						+ "       chkout_cmt = '" + db.escapeQuotes(comment) + "'," 
						+ "       update_time = " + db.formatDate(new Date(chkTime)) + " WHERE id = " + itemID + " AND org = 1";
			}

			int effectCount = db.runUpdateChecked(stmt, updateQuery);

			// Using chkTime as chkin_time can place this version before older history in time. The
			// retention scan below is ordered by version, not time, so the order of versions is
			// unaffected.
			String updateHistory = "INSERT INTO oz_item_history_ex " 
					+ "VALUES(" + itemID + ", " 
					+ itemVersion + ", " 
						+ "'" + db.escapeQuotes(dbCommentitle) + "', " 
						+ db.formatDate(new Date(chkTime)) 
						+ ", " 
						+ "'" + db.applyKeyExpressions(itemChkPath) + "'," 
						+ "'" + db.escapeQuotes(comment) + "'," 
						+ "null )";

			effectCount += db.runUpdateChecked(stmt, updateHistory);

			String[] dirs = adapter.fu.getItemPaths(itemID, itemVersion);
			adapter.fu.writeItem(dirs[0], dirs[1], checkItem, dbFullName);

			String newFile = dirs[0] + "/" + dirs[1];
			String[] oldfile = adapter.fu.getItemPaths(itemID, -1);
			adapter.fu.copyToLatest(newFile, oldfile[0] + "/" + oldfile[1]);

			// purge history versions older than the retention period
			if (OZRDBRepositoryAdapter.HISTORY_ITEM_VALID_DAYS > 0) {
				// If chkTime is itself older than the cutoff, the new row is also older than it;
				// the scan still stops there because its version equals itemVersion, so the new
				// version's file is kept.
				Calendar calendarLastValidDate = new GregorianCalendar();
				calendarLastValidDate.add(Calendar.DATE, -1 * OZRDBRepositoryAdapter.HISTORY_ITEM_VALID_DAYS);
				Date lastValidDate = calendarLastValidDate.getTime();

				strSQL = "SELECT chkin_time, version FROM oz_item_history_ex WHERE id = " + itemID + " ORDER BY version";
				rs = db.executeQuery(stmt, strSQL);
				while (rs.next()) {
					if (rs.getDate(1).before(lastValidDate)) {
						if (rs.getInt(2) != itemVersion) {
							if (rs.getInt(2) > 0) {
								adapter.fu.deleteHistory(itemID, rs.getInt(2), rs.getInt(2));
							}
						} else {
							break;
						}
					} else {
						break;
					}
				}

				int validVersion = rs.getInt(2);
				rs.close();

				if (validVersion > 0) {
					strSQL = "DELETE" 
							+ "   FROM oz_item_history_ex" 
							+ "  WHERE id = " + itemID 
							+ "   AND version between 1 AND " + (validVersion - 1);

					db.runUpdateChecked(stmt, strSQL);
				}
			}

			if (localCopy) {
				writeLocalCopy(id, checkItem);
			}

			return true;
		} catch (Exception e) {
			String errmsg = "fail to check in item: ";
			connection.rollback();
			log.error(errmsg + e.getMessage(), e);
			throw new OZRepositoryException(10606011, errmsg + e.getMessage());
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
				stmt = null;
				rs = null;
			} catch (Exception e) {
			}

			db.releaseConnection(connection);
		}
	}

	/**
	 * Lists items of the category at parentId, and with includeSubdir those of its whole subtree.
	 * Results are ordered by the categories' lft value and built by adapter.makeItemInfoList.
	 * Failures are rethrown as 10607016.
	 */
	public IOZItemInfoList getItemInfoList(Object user, String parentId, boolean includeSubdir) throws OZRepositoryException {
		OZConnection connection = null;
		Statement stmt = null;
		ResultSet rs = null;
		ResultSet crs = null;

		String strSQL = "";
		OZItemInfoListImpl infoImpl = new OZItemInfoListImpl();
		try {
			connection = db.acquireConnection();
			stmt = connection.createStatement();
			// The parent path is resolved in oz_category, not oz_item.
			int[] temp = db.getIdAndParentByPath(stmt, parentId, "oz_category");
			int parentID = temp[0];

			Vector categoryIDList = new Vector();

			// querySubtree returns the subtree of the parent; the first column of each row is
			// collected as a category id for the IN clause.
			if (includeSubdir == true) {
				Vector idlist = new Vector();
				idlist.addElement(new Integer(parentID));
				crs = this.adapter.dbtree.querySubtree(stmt, "oz_category", idlist, ", oz_user.name", ", oz_user", " AND P1.u_id = oz_user.id ");
				while (crs.next()) {
					categoryIDList.add(new Integer(crs.getInt(1)));
				}
				// Adding -1 keeps the IN list from being empty when the subtree query returns
				// nothing.
				if (categoryIDList.size() == 0) {
					categoryIDList.add(new Integer(-1));
				}
				crs.close();
				crs = null;
			} else {
				categoryIDList.add(new Integer(parentID));
			}

			// These are the same inner joins as in getItemInfo, so items lacking a category, user
			// or current-version history row are left out of the list.
			strSQL = "SELECT oz_item.*,        oz_user1.name chkout_user_name,        oz_category.name category_name,        oz_category.full_path category_full_path , chkin_cmt   FROM oz_item, oz_user oz_user1, oz_user oz_user2, oz_category ,oz_item_history_ex  WHERE "
					+ db.inClause(categoryIDList, "oz_category.id") + "   AND oz_category.id = oz_item.p_id " + "   AND oz_user1.id = oz_item.chkout_uid "
					+ "   AND oz_user2.id = oz_item.u_id" + " AND (oz_item.id=oz_item_history_ex.id AND oz_item.version=oz_item_history_ex.version) "
					+ " ORDER BY oz_category.lft ASC";
			rs = db.executeQuery(stmt, strSQL);
			return adapter.makeItemInfoList(infoImpl, rs, (byte) 0, "", new Vector(), new Hashtable());
		} catch (Exception e) {
			String errmsg = "fail to get item list in category: ";
			connection.rollback();
			log.error(errmsg + e.getMessage(), e);
			throw new OZRepositoryException(10607016, errmsg + e.getMessage());
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (crs != null) {
					crs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
				rs = null;
				crs = null;
				stmt = null;
			} catch (Exception e) {
			}
			db.releaseConnection(connection);
		}
	}


	/**
	 * Maps a normalized item path to the on-disk location of its latest copy, the directory and
	 * file name joined by "/". The path is resolved only, not read or checked for existence.
	 */
	public String getItemFilePath(String id) throws OZRepositoryException {
		OZConnection connection = null;
		Statement stmt = null;

		try {
			connection = db.acquireConnection();
			stmt = connection.createStatement();
			String path = PathNormalizer.normalize(id);
			int[] temp = db.getIdAndParentByPath(stmt, path, "oz_item");
			int itemID = temp[0];
			// The path that checkInSingle's copyToLatest writes into.
			String[] file = adapter.fu.getItemPaths(itemID, -1);
			return file[0] + "/" + file[1];
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new OZRepositoryException(10606004, e.getMessage());
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
				stmt = null;
			} catch (Exception e) {
			}

			db.releaseConnection(connection);
		}
	}

	/**
	 * Returns the version of the most recent check-in by chkin_time, so with back-dated check-ins
	 * this need not be the highest version number. No history row is reported as "item not found",
	 * rethrown as 10606004.
	 */
	public int getLatestVersion(Object user, String id) throws OZRepositoryException {
		if (id == null) {
			throw new OZRepositoryException("ERROR : Item IDs is null.");
		}

		OZConnection connection = null;
		Statement stmt = null;
		ResultSet rs = null;

		int version = 0;
		try {
			connection = db.acquireConnection();
			stmt = connection.createStatement();

			// The path is matched exactly, without normalization or a leading "/" being added.
			String strSQL = "SELECT oz_item_history_ex.version" + " from oz_item_history_ex,oz_item " + " WHERE oz_item.full_path = '" + db.escapeQuotes(id) + "'" + " AND oz_item.id=oz_item_history_ex.id " + " ORDER BY oz_item_history_ex.chkin_time DESC ";
			rs = stmt.executeQuery(strSQL);
			// Only the first row, the newest chkin_time, is read.
			if (rs.next()) {
				return rs.getInt(1);
			} else {
				throw new OZRepositoryException("item not found");
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new OZRepositoryException(10606004, e.getMessage());
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
				stmt = null;
			} catch (Exception e) {
			}

			db.releaseConnection(connection);
		}
	}

	/**
	 * Delegates to the clientInfo overload, which always throws 10611001.
	 */
	public String[] createItem(Object user, String[] itemName, String[] description, InputStream[] addItemInputStream, String comment, int[] err_code, String[] err_msg) throws OZRepositoryException {
		return createItem(user, itemName, description, addItemInputStream, comment, err_code, err_msg, "");
	}

	/**
	 * Delegates with an empty clientInfo; for an admin the audit row's client column is then
	 * empty.
	 */
	public String modifyItemName(Object user, String id, String newItemName, String comment) throws OZRepositoryException {
		return modifyItemName(user, id, newItemName, comment, "");
	}

	public boolean[] deleteItem(Object user, String[] id, boolean[] destroy, String comment, int[] err_code, String[] err_msg) throws OZRepositoryException {
		return deleteItem(user, id, destroy, comment, err_code, err_msg, "");
	}

	/**
	 * The last argument, progressNo, is passed as "".
	 */
	public InputStream[] checkOutItem(Object user, String[] id, String[] destDir, long[] lastModified, String[] comment, int[] err_code, String[] err_msg) throws OZRepositoryException {
		return checkOutItems(user, id, destDir, lastModified, comment, err_code, err_msg, "");
	}

	public boolean[] checkInItem(Object user, String[] id, InputStream[] checkItemInputStream, String comment, boolean[] isCheckOut, int[] err_code, String[] err_msg) throws OZRepositoryException {
		return checkInItem(user, id, checkItemInputStream, comment, isCheckOut, err_code, err_msg, "");
	}

	/**
	 * Guests with access type 1 or 16 read files directly from workDir, with the same
	 * unchanged-timestamp rule as readItemStreams but using FileTreeHelper.getLastModified. Every
	 * other caller goes through readItemStreams. In the local branch every failure records code
	 * 10606004 and resets lastModified[i] to 0.
	 */
	public InputStream[] getLocalItemStreamsChecked(Object user, String[] id, boolean[] chkFlag, long[] lastModified, int[] err_code, String[] err_msg, long rtime, int accessType) throws OZRepositoryException {
		// The local branch is taken only when both conditions hold; a non-guest with access type 1
		// still reads through the database.
		if (RdbRepository.isGuestUser(user.toString()) == true && (accessType == 1 || accessType == 16)) {
			if (id == null) {
				throw new OZRepositoryException("ERROR : Item ID is null.");
			}

			File file = null;
			BufferedInputStream fis = null;
			BufferedInputStream[] bis = new BufferedInputStream[id.length];
			for (int i = 0; i < id.length; i++) {
				try {
					// Ids containing "../" or "..\" are refused. For example, "reports/a.ozr" is
					// opened under workDir, while "reports/../x.ozr" fails with "Item file name is
					// not exists".
					if (id[i].indexOf("../") < 0 && id[i].indexOf("..\\") < 0) {
						file = new File(workDir, id[i]);
						if (file.exists() == false) {
							throw new OZRepositoryException(10606004, "File Not Found :" + file.getAbsolutePath());
						}

						try {
							// Equal timestamps return null with lastModified[i] = 0. Otherwise the
							// stream is opened with a bufferSize buffer, and lastModified[i] gets
							// the file's time.
							if (lastModified[i] == FileTreeHelper.getLastModified(file)) {
								lastModified[i] = 0L;
								bis[i] = null;
							} else {
								fis = new BufferedInputStream(new FileInputStream(file), bufferSize);
								bis[i] = fis;
								lastModified[i] = FileTreeHelper.getLastModified(file);
							}
						} catch (Exception ofne) {
							throw new OZRepositoryException(10606004, "File Not Found :" + file.getAbsolutePath());
						}

						fis = null;
					} else {
						throw new OZRepositoryException("ERROR : Item file name is not exists :" + id[i]);
					}
				} catch (Exception e) {
					// Any exception type is caught here, not only OZRepositoryException, so one
					// bad id never aborts the rest of the batch.
					log.error(e.getMessage(), e);
					err_code[i] = 10606004;
					StringBuffer b = new StringBuffer();
					b.append(e.getMessage());
					b.append("//");
					b.append(StringUtil2.stackTraceToString(e));
					err_msg[i] = b.toString();
					bis[i] = null;
					lastModified[i] = 0L;
				}
			}

			return bis;
		} else {
			return readItemStreams(user, id, chkFlag, lastModified, err_code, err_msg, rtime);
		}
	}

	/**
	 * For guests with access type 1 or 16, opens workDir files directly without any timestamp
	 * test; every other caller goes through readItemStreamsAt with the given rtime.
	 */
	public InputStream[] getLocalItemStreams(Object user, String[] id, int[] err_code, String[] err_msg, long rtime, int accessType) throws OZRepositoryException {
		if (RdbRepository.isGuestUser(user.toString()) == true && (accessType == 1 || accessType == 16)) {
			if (id == null) {
				throw new OZRepositoryException("ERROR : Item ID is null.");
			}

			File file = null;
			BufferedInputStream fis = null;
			BufferedInputStream[] bis = new BufferedInputStream[id.length];
			for (int i = 0; i < id.length; i++) {
				try {
					// The same "../" and "..\" refusal as getLocalItemStreamsChecked. A missing
					// file is not pre-checked and shows up as the FileInputStream exception,
					// reported as 10606004.
					if (id[i].indexOf("../") >= 0 || id[i].indexOf("..\\") >= 0) {
						throw new OZRepositoryException("ERROR : Item file name is not exists :" + id[i]);
					}
					file = new File(workDir, id[i]);

					// Each stream is buffered with bufferSize and handed to the caller unread.
					fis = new BufferedInputStream(new FileInputStream(file), bufferSize);
					bis[i] = fis;
					fis = null;
				} catch (Exception e) {
					log.error(e.getMessage(), e);
					err_code[i] = 10606004;
					StringBuffer b = new StringBuffer();
					b.append(e.getMessage());
					b.append("//");
					b.append(StringUtil2.stackTraceToString(e));
					err_msg[i] = b.toString();
					bis[i] = null;
				}
			}

			return bis;
		} else {
			return readItemStreamsAt(user, id, err_code, err_msg, rtime);
		}
	}

	/**
	 * For guests with access type 1 or 16, builds an item info from a file under workDir instead
	 * of the database. Every other caller goes through getItemInfo. Null, empty or "../"-style
	 * ids, and missing files, throw without an error code.
	 */
	public IOZItemInfo getLocalItemInfo(Object user, String itemId, int accessType) throws OZRepositoryException {
		if (RdbRepository.isGuestUser(user.toString()) == true && (accessType == 1 || accessType == 16)) {
			if (itemId == null || "".equals(itemId)) {
				throw new OZRepositoryException("ERROR : Item ID :" + itemId);
			}
			// The same parent-directory refusal as the other local readers.
			if (itemId.indexOf("../") >= 0 || itemId.indexOf("..\\") >= 0) {
				throw new OZRepositoryException("ERROR : Item file name is not exists :" + itemId);
			} else {
				File file = null;
				file = new File(workDir, itemId);
				if (file.exists() == true) {
					// The category id and name come from the parent directory's relative path, and
					// the item id and name from the file's own. Checkout is reported as held by
					// the caller with an empty path, and the item is marked not deletable.
					OZItemInfoImpl itm = new OZItemInfoImpl();
					itm.setCategoryID(localFiles.getRelativeTo(workDir, file.getParentFile()));
					itm.setCategoryName(localFiles.getRelativePath(file.getParentFile()));
					itm.setCheckOut(true);
					itm.setCheckOutLocalPath("");
					itm.setCheckOutUser(user.toString());
					itm.setComment("");
					itm.setComment("");
					itm.setCreateUserID("");
					itm.setCreateUserName("");
					itm.setDeletable(false);
					itm.setDesc("");
					itm.setItemID(localFiles.getRelativeTo(workDir, file));
					itm.setItemName(localFiles.getRelativePath(file));

					// Within this branch isGuestUser has already returned true, so the permission
					// value is 7 in bare standalone mode and 3 otherwise.
					if (OZServer.isBareStandAlone == true) {
						itm.setPerm(7);
					} else {
						if (RdbRepository.isGuestUser(user.toString())) {
							itm.setPerm(3);
						} else {
							itm.setPerm(7);
						}
					}

					itm.setUpdateTime(file.lastModified());
					itm.setSize(file.length());
					return itm;
				} else {
					throw new OZRepositoryException("ERROR : Item file name is not exists :" + itemId);
				}
			}
		} else {
			return getItemInfo(user, itemId);
		}
	}

}
