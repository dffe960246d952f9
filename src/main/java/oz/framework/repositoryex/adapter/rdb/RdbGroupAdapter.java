/*
 * Implements group and user administration on relational tables: oz_group holds the group tree,
 * oz_user holds its members, and permission tables and oz_user_history sit beside them. Each
 * public operation takes its own connection from the shared RdbRepository and runs SQL built from
 * strings on one or two Statements. On any failure it rolls back and rethrows an
 * OZRepositoryException, and it releases the connection in finally. Before changing anything,
 * mutating operations resolve the executing user with getUserIdsByName. Unless that user's group
 * type is 1048576, they require group-admin rights through the private tree checks, which walk the
 * tree via repository.dbtree. Paths become ids through getIdAndParentByPath, and ids become paths
 * and names through getPathAndName.
 */
package oz.framework.repositoryex.adapter.rdb;

import com.ralreto.log4oz.OZLog;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Vector;

import oz.dm.meta.xmldtd.Base64;
import oz.framework.db.OZConnection;
import oz.framework.errorcode.OZErrorCode;
import oz.framework.repositoryex.IOZRepository;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.GroupAdapter;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.repositoryex.adapter.impl.OZGroupInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZGroupInfoListImpl;
import oz.framework.repositoryex.adapter.impl.OZUserInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZUserInfoListImpl;
import oz.framework.repositoryex.info.IOZGroupInfo;
import oz.framework.repositoryex.info.IOZGroupInfoList;
import oz.framework.repositoryex.info.IOZUserInfoList;
import oz.util.archive.PathNormalizer;

/**
 * All four fields are set once in the constructor and shared by every call. Calls differ only in
 * the connections and statements they acquire locally.
 */
public class RdbGroupAdapter implements GroupAdapter
{
	/**
	 * The owning adapter. It supplies the db helper, the dbtree operations, makeFullPath and the
	 * trimAndSanityCheck name validation used throughout.
	 */
	private OZRDBRepositoryAdapter 	repository		= null;
	
	/**
	 * Source of min_passwd_length and enable_login_when_user_create, which createUserInGroup
	 * reads. It stays null if the factory lookup in the constructor throws.
	 */
	private OZRepositoryAdapterManager adapterManager = null;

	public  OZLog log = null;
	/**
	 * Copied from repository.db at construction and never refreshed. Every connection, query
	 * helper and id or path lookup goes through it.
	 */
	RdbRepository db = null;
	/**
	 * The repository's db field must already be set, because it is copied once here. An exception
	 * from the factory is caught and ignored, so it does not stop construction.
	 */
	public RdbGroupAdapter(OZRDBRepositoryAdapter repository, OZLog log){
		this.repository = repository;
		this.log = log;
    	db = this.repository.db;
    	try{
    		adapterManager = OZRepositoryAdapterFactory.getInstance();
    	}catch (Exception e) {
    	}
    }
	
	/**
	 * Returns the same fixed constant on every call; no method in this class reads it.
	 */
	public int getAccessTypeGroup()
	{
		return 131071; 
	}



	public IOZRepository getOZRepository() throws OZRepositoryException
	{
		return this.repository;
	}
	/**
	 * Delegates to the five-argument form with an empty clientInfo. That form always writes a
	 * history row on success, so the client column is empty for this path.
	 */
	public String createGroup(
			Object exec, 
			String groupName,
			String parentGroupName,
			String groupDesc) 
			throws OZRepositoryException {
		return createGroup(exec, groupName, parentGroupName, groupDesc, "");
	}	
	/**
	 * Creates a child of parentGroupName and returns the new group's full path, read back from the
	 * database after the insert. The order matters. Rights are checked before the name is trimmed
	 * and validated. The parent is resolved and checked next. The sibling-name check runs before
	 * insertNode, and the history row is written last, so a failure at any step rolls back what
	 * came before.
	 */
	public  String createGroup(
			Object exec, 
			String groupName,
			String parentGroupName,
			String groupDesc, String clientInfo) 
			throws OZRepositoryException {
		oz.framework.db.OZConnection conn = null;
		Statement stmt = null;
		ResultSet rst = null;
		String query = null;
		String retValue = null;
		int ownerID = -1;
		try {
			conn = db.acquireConnection();
			stmt = conn.createStatement();
	    	
			// Index 0 becomes the owner id and index 2 the group type compared with 1048576. Index
			// 1 is not needed here.
			int[] uids =  db.getUserIdsByName(stmt, exec.toString());
			ownerID = uids[0];
			int groupType = uids[2];
	    	
			// users outside the administrators group must be a group admin
			boolean		isAdmin = true; 
			if(groupType != 1048576) {
				isAdmin = isUserAdminOfOwnGroup(stmt, exec.toString());
			} 
			
			if(isAdmin == false) {
				throw new OZRepositoryException(10702002, "To create group user must have GROUPADMIN or ADMIN permission to group");
			}
			// The name is trimmed and validated before the sibling check, so the lookup and the
			// insert both use the same normalized name.
			groupName = repository.trimAndSanityCheck(groupName, "can't create group", "group");
			
			// Only index 0, the parent's id, is used from the returned pair.
			int parentGroupID = db.getIdAndParentByPath(stmt, parentGroupName, "oz_group")[0];
			// The first check only proves the user administers some group. This one requires that
			// group's subtree to contain the intended parent, so an admin of an unrelated branch
			// is refused here.
			if(groupType != 1048576 && !isAdminOverGroup(stmt, ownerID, parentGroupID)) {
				throw new OZRepositoryException(10702002, "To create group user must have GROUPADMIN or ADMIN permission to group");
			}
			// Names are unique per parent only, so "x" may exist under two different parents. The
			// name is quote-escaped because it is embedded in the SQL text.
			query = "SELECT id FROM oz_group" +
					" WHERE p_id = " + parentGroupID +
					" and name = '" + db.escapeQuotes(groupName) + "'";

			rst = db.executeQuery(stmt, query);
			if (rst.next()) {
				throw new OZRepositoryException(10604002, "group has name '" + groupName + "' already exists.");
			} 
			// insertNode returns the new id. The id is turned back into a path, so the caller gets
			// the stored full_path rather than a string assembled here.
			int groupID = repository.dbtree.insertNode(stmt, "oz_group", "group", parentGroupID, groupName, groupDesc);
			
			retValue = db.getPathAndName(stmt, groupID, "oz_group")[0];
			
			// Execution only reaches this point with isAdmin true, so every successful create
			// writes a history row with action code 5 and the new path as its text.
			if (isAdmin == true) {
				String desc = db.escapeQuotes(retValue);
				// A positional VALUES list: a date, the action code, the description, the client
				// info and the executor name. The order must match the oz_user_history column
				// order.
				query = "INSERT INTO oz_user_history VALUES(" + db.formatDate(new Date()) + "," + 5 + ",'"
							+ desc + "','" + db.escapeQuotes(clientInfo) + "','"
							+ db.escapeQuotes(exec.toString()) + "')";
				db.runUpdateChecked(stmt, query);
			}
		} catch (Exception e) { 
			// Rolls back the insert and any history row. Every failure, including the permission
			// refusals above, is rethrown with code 10604002 and the cause's message.
			conn.rollback();
			throw new OZRepositoryException(10604002, e.getMessage());
		} finally {
			// All closes share one try, so an exception from rst.close skips stmt.close. The
			// connection is released either way.
			try {
				if(rst != null)  rst.close(); 
				if(stmt != null) stmt.close();
				rst = null; 
				stmt = null;
			} catch(Exception e){}
			db.releaseConnection(conn);
		}
		return retValue;
	}
	/**
	 * Delegates with an empty clientInfo to the four-argument rename.
	 */
	public String modifyGroupName(
			Object exec, 
			String groupName,
			String groupNewName) 
			throws OZRepositoryException {
		return modifyGroupName(exec, groupName, groupNewName, "");
	}	
	/**
	 * Delegates with an empty clientInfo to the three-argument delete.
	 */
	public boolean deleteGroup(
			Object exec, 
			String groupName) 
			throws OZRepositoryException {
		return deleteGroup(exec, groupName, "");
	}	
	/**
	 * Delegates with an empty clientInfo. The six-argument form writes that empty value into the
	 * history row.
	 */
	public String createUserInGroup(
			Object exec, 
			String userName,
			String password,
			String groupPath,
			String userDesc) 
			throws OZRepositoryException {
		return createUserInGroup(exec, userName, password, groupPath, userDesc,"");
	}
	
	/**
	 * Delegates with an empty clientInfo to the four-argument transfer.
	 */
	public boolean transferUser(
			Object exec, 
			String userName,
			String targetGroupPath) 
			throws OZRepositoryException {
		return transferUser(exec, userName, targetGroupPath, "");
	}
	
	/**
	 * Delegates with an empty clientInfo to the four-argument group move.
	 */
	public boolean transferGroup(
			Object exec, 
			String srcGroupPath,
			String dstGroupPath) 
			throws OZRepositoryException {
		return transferGroup(exec, srcGroupPath, dstGroupPath, "");
	}	
	
	/**
	 * Delegates with an empty clientInfo to the four-argument form.
	 */
	public boolean addGroupAdmin(
			Object exec, 
			String userName,
			String groupPath) 
			throws OZRepositoryException {
		return addGroupAdmin(exec, userName, groupPath, "");
	}

	/**
	 * Delegates with an empty clientInfo to the four-argument form.
	 */
	public boolean removeGroupAdmin(
			Object exec, 
			String userName,
			String groupPath) 
			throws OZRepositoryException {
		return removeGroupAdmin(exec, userName, groupPath, "");
	}
	/**
	 * Guests are refused before any connection is taken. Unlike the other mutators, this method
	 * performs no group-admin check and writes no history row. It sets the description and
	 * update_time of the group resolved from groupName and returns true on success.
	 */
	public boolean modifyGroupDesc(
			Object exec, 
			String groupName, 
			String groupDesc) 
			throws OZRepositoryException {
		oz.framework.db.OZConnection conn = null;
		Statement stmt = null;
		String query   = null;
		if(RdbRepository.isGuestUser(exec.toString())) {
			throw new OZRepositoryException(10604004, "To modify group description, you must have WRITE permission.");
		}
		
		try {
			conn = db.acquireConnection();
			stmt = conn.createStatement();
			
			int groupid = db.getIdAndParentByPath(stmt,groupName, "oz_group")[0];
			
			// update_time is set in the same statement, so the description and its change time are
			// written together.
			query = " update oz_group set description = '" + db.escapeQuotes(groupDesc) + "' "+
					", update_time =  "+db.formatDate(new Date()) + " "+
					" where id = " + groupid;
			db.runUpdateChecked(stmt, query);
		} catch (Exception e) {
			// Rethrown without an error code, carrying only the cause's message.
			conn.rollback();
			log.error(e.getMessage(), e);
			throw new OZRepositoryException(e.getMessage());
		} finally {
			try {
				if (stmt != null) stmt.close(); stmt = null;
			} catch(Exception e){}
			db.releaseConnection(conn);
		}
		return true;
	}
	/**
	 * Moves the subtree rooted at srcGroupPath under dstGroupPath and then rewrites the stored
	 * paths of every group in it. The steps run in this order: reject an empty source, check
	 * rights, resolve the source row, refuse a name clash under the target, check rights over both
	 * ends, collect the subtree ids, move the node, rewrite the paths, and log for administrators.
	 */
	public boolean transferGroup(Object exec, String srcGroupPath, String dstGroupPath, String clientInfo)
			throws OZRepositoryException {
		if (srcGroupPath == null || "".equals(srcGroupPath))
			throw new OZRepositoryException("ERROR : Group ID :" + srcGroupPath);
		oz.framework.db.OZConnection conn = null;
		Statement stmt = null;
		Statement subSubStmt = null;
		ResultSet rst = null;
		String query = null;
		
		try {
			conn = db.acquireConnection();
			stmt = conn.createStatement();
			// A second statement is used for updatePaths, so the path updates run on their own
			// statement while stmt supplies the lookups made by getGroupInfos.
			subSubStmt = conn.createStatement();
			
			int[] uids =  db.getUserIdsByName(stmt, exec.toString());
			int groupType = uids[2];
			
			boolean isAdmin = true;
			if (groupType != 1048576) {
				isAdmin = isUserAdminOfOwnGroup(stmt, exec.toString());
			}
			
			if (isAdmin == false) {
				throw new OZRepositoryException(10702002, "To create group user must have GROUPADMIN or ADMIN permission to group");
			}
			int srcGid = db.getIdAndParentByPath(stmt,srcGroupPath, "oz_group")[0];
			
			query = "SELECT id, p_id, name, full_path FROM oz_group WHERE id = "+ srcGid;
			rst = db.executeQuery(stmt, query); 
			String srcGName = null;
			if (rst.next()) {
				// srcGName is the path the group would have after the move. For example,
				// dstGroupPath "/x" and stored name "b" give "/x/b". It is compared with the
				// target's children next.
				srcGName = dstGroupPath+"/"+rst.getString(3);
			} else {
				throw new OZRepositoryException(10604006, "group has id '" + srcGid + "' not found");
			}
			
			if(rst != null) {
				try{rst.close();}catch(SQLException e){}
			}
			rst = null;
			// getSubGroupInfoList takes its own connection and lists the target's direct children,
			// whose group ids are their full_path values. The comparison ignores case, and it runs
			// before this connection writes anything.
			IOZGroupInfoList srcGroupInfo = getSubGroupInfoList(exec, dstGroupPath);
			for(int i=0;i<srcGroupInfo.getSize(); i++) {
				if(srcGName.equalsIgnoreCase(srcGroupInfo.getGroupInfo(i).getGroupID()) ) {
					throw new Exception("Same group name exist under the target group.");
				}
			}
						
			// A non-administrator must administer subtrees that contain both the source and the
			// destination.
			int dstGid = db.getIdAndParentByPath(stmt,  dstGroupPath, "oz_group")[0];
			if(groupType != 1048576 && !(isAdminOverGroup(stmt, uids[0], srcGid) && isAdminOverGroup(stmt, uids[0], dstGid))) {
				throw new OZRepositoryException(10702002, "To create group user must have GROUPADMIN or ADMIN permission to group");
			}
			Vector	vecGroup  = new Vector();
			vecGroup.addElement(new Integer(srcGid));
			// Subtree ids are gathered from the tree as it stands before moveNode changes the
			// source's parent.
			Vector	vecAllGroupsInTree  = repository.dbtree.getSubtreeIds(stmt, "oz_group", vecGroup);
			
			// moveNode reparents only srcGid. updatePaths then rewrites every id in the collected
			// subtree, using the values getGroupInfos reads through stmt after the move has run.
			int	upGroups 	= repository.dbtree.moveNode(stmt, "oz_group", "group", srcGid, dstGid);
			upGroups += repository.dbtree.updatePaths(subSubStmt, vecAllGroupsInTree, 
					getGroupInfos(vecAllGroupsInTree, stmt));
			
			// Only administrators' moves are logged, with action code 8. The "before" text is the
			// caller's srcGroupPath, and the "after" text is the path looked up after the move.
			if (groupType == 1048576) {
		    	String oldGName = db.getPathAndName(stmt,srcGid, "oz_group")[0];
		    	String desc = "Before : " + srcGroupPath + ", After : " + oldGName;	
				desc = db.escapeQuotes(desc);
				query = "INSERT INTO oz_user_history VALUES(" + db.formatDate(new Date()) + "," + 8 + ",'"
					+ desc + "','" + db.escapeQuotes(clientInfo) + "','"
					+ db.escapeQuotes(exec.toString()) + "')";
				db.runUpdateChecked(stmt, query);
			} 
			
			return true;
		} catch (Exception e) {
			// Every failure, including the name clash raised as a plain Exception, becomes code
			// 10604006 with both paths in the message.
			String errMsg = "fail to update target group(cID:" + dstGroupPath + ") "
					+ "of given group(gID:" + srcGroupPath + ")";
			conn.rollback();
			log.error(errMsg + e.getMessage(), e);
			throw new OZRepositoryException(10604006, errMsg + e.getMessage());
		} finally {
			try {
				if (rst != null) rst.close(); rst = null;
				if (stmt != null) stmt.close(); stmt = null;
				if(subSubStmt != null) subSubStmt.close(); subSubStmt = null;
			} catch(Exception e){}
			db.releaseConnection(conn);
		}
	}
	
	/**
	 * Builds one info per id, in the same order as groupIDs. Each info holds only index 0 of
	 * getPathAndName as its group id; the other fields stay unset.
	 */
	private IOZGroupInfo[] getGroupInfos(Vector groupIDs, Statement stmt) throws OZRepositoryException, SQLException {
		IOZGroupInfo[] retGroupIds = new IOZGroupInfo[groupIDs.size()];
		for(int i=0; i< retGroupIds.length;i++) {
			// read on the moving connection: another one waits for the rows this move holds
			OZGroupInfoImpl info = new OZGroupInfoImpl();
			info.setGroupID(db.getPathAndName(stmt, ((Integer)groupIDs.elementAt(i)).intValue(), "oz_group")[0]);
			retGroupIds[i] = info;
		}
		
		return retGroupIds;
	}
	/**
	 * Renames the group at groupPath, rewrites full_path for every group and user in its subtree,
	 * and returns the group's new full path. The root, id 0, cannot be renamed. A leading slash on
	 * the new name is dropped before trimming and validation.
	 */
	public String modifyGroupName(
			Object exec, 
			String groupPath,
			String newGroupName, String clientInfo) 
			throws OZRepositoryException {
		oz.framework.db.OZConnection conn = null;
		Statement  stmt = null;
		Statement  stmtUpdator = null;
		ResultSet rst = null;
		String query = null;
		String user = exec.toString();
		String newName = newGroupName;
		try {
			conn = db.acquireConnection();
			stmt = conn.createStatement();
			// Updates go through stmtUpdator because executing another statement on stmt would
			// close the result set currently open on stmt, including the user rows iterated below.
			stmtUpdator = conn.createStatement();
			
			// Index 0 is the executor's id, used for the subtree permission check, and index 2 its
			// group type.
			int[] uids =  db.getUserIdsByName(stmt, user);
			int ownerID = uids[0];
			int groupType   = uids[2];
			
			boolean		isAdmin = true; 
			if(groupType != 1048576) {
				isAdmin = isUserAdminOfOwnGroup(stmt, user);
			} 
			
			if(isAdmin == false) {
				throw new OZRepositoryException(10702002, "To create group user must have GROUPADMIN or ADMIN permission to group");
			}
			
			int[] ids = db.getIdAndParentByPath(stmt,groupPath, "oz_group");

			int groupID = ids[0];
			// Id 0 is refused before the permission check runs.
			if(groupID==0) throw new OZRepositoryException("Illegal operation: Root group could't change name.");
			if(groupType != 1048576 && !isAdminOverGroup(stmt, ownerID, groupID)) {
				throw new OZRepositoryException(10702002, "To create group user must have GROUPADMIN or ADMIN permission to group");
			}
			query = "SELECT id, p_id, name, full_path FROM oz_group WHERE id = "+ groupID;
			rst = db.executeQuery(stmt, query); 
			String groupName 		= null;
			String groupFullPath 	= null;
			int pid = - 1;
			int gid = -1;
			
			if (rst.next()) {
				gid = rst.getInt(1);
				pid = rst.getInt(2);
				groupName = rst.getString(3);
				groupFullPath = rst.getString(4);
			} else
				throw new OZRepositoryException(10604004, 
					"group has id '" + groupID + "' not found");
			
			String oldGroupName = groupName;
			// For example, "/sales" becomes "sales", so callers may pass a name written like a
			// path.
			if(newName.startsWith("/")) newName = newName.substring(1);
			newName = repository.trimAndSanityCheck(newName, "can't update groupname", 
					"group");
			
			// This sibling check also finds the group itself, so renaming a group to its current
			// name is rejected as already existing.
			query = "SELECT id FROM oz_group WHERE p_id = "+ pid +
					" and name = '"+ db.escapeQuotes(newName)+"'";
			rst = db.executeQuery(stmt, query); 
			
			if(rst.next()) {
				throw new OZRepositoryException(10604004,
				"group has name '" + newName + "' already exists.");
			}
			
			// _parentPath is full_path up to the last slash. "/a/b" gives "/a", and a top-level
			// "/b" gives an empty string.
			int lastIndex = groupFullPath.lastIndexOf("/");
			String _parentPath = groupFullPath.substring(0, lastIndex);
			// Computed before the subtree is rewritten. This is the value returned on success.
			String _fullNewPath = repository.makeFullPath(_parentPath, newName);
			
			Vector 		vecGroup 	= new Vector();
			vecGroup.addElement(new Integer(groupID));
			// The loop expects the renamed group's own id among these ids. Its row is the one
			// whose remainder after the parent prefix and first segment is empty.
			Vector		vecAllGroupsInTree 	= repository.dbtree.getSubtreeIds(stmt, "oz_group", vecGroup);
			
			
			// Each id is read on its own. Stored paths are rewritten by cutting and joining
			// full_path strings, not recomputed from the tree.
			for(int i=0; i<vecAllGroupsInTree.size(); i++) {
				query = "SELECT id, name, full_path FROM oz_group WHERE id = "+ vecAllGroupsInTree.elementAt(i);
				rst = db.executeQuery(stmt, query); 
				if(rst.next()) {
					int cgid = rst.getInt(1);
					String cname = rst.getString(2);
					String cpath = rst.getString(3);
					// path below the parent, then without the renamed group's own segment
					cpath = cpath.substring(_parentPath.length()+1);
					// Worked example: _parentPath "/a", with "/a/b" renamed to "c". Child "/a/b/d"
					// becomes "b/d" and then "d", which is joined onto "/a/c". The group's own
					// "/a/b" becomes "b"; indexOf returns -1, so substring(0) gives "b" unchanged,
					// and the equality test below turns that into an empty remainder.
					String cpathNoGn = cpath.substring(cpath.indexOf("/")+1);
					if(cpath.equals(cpathNoGn)) cpathNoGn = "";
					String newCGNames = repository.makeFullPath(_parentPath+"/"+newName, cpathNoGn);
					// Only the renamed group's own row gets the new name. Descendants keep their
					// names and receive new paths.
					if("".equals(cpathNoGn)) {
						query = "UPDATE oz_group SET " +
									"       name = '" + db.escapeQuotes(newName) + "'," +
									"       full_path   = '" + db.escapeQuotes(newCGNames) + "'"+
									", update_time =  "+db.formatDate(new Date())+
									" WHERE id = " + cgid;
					} else {
						query = "UPDATE oz_group SET " +
								"       full_path   = '" + db.escapeQuotes(newCGNames) + "'"+
								", update_time =  "+db.formatDate(new Date())+
									" WHERE id = " + cgid;
					}
					
					db.runUpdate(stmtUpdator, query);
					// Users whose p_id is this subtree group have their paths rewritten by the
					// same prefix cut.
					query = "SELECT id, name, full_path FROM oz_user WHERE p_id = "+ vecAllGroupsInTree.elementAt(i);
					
					// Runs on stmt, which replaces rst; rst has already been read for this id.
					// Because the updates use stmtUpdator, subRst stays open while it is iterated.
					ResultSet subRst = db.executeQuery(stmt, query); 
					while(subRst.next()) {
						int cuid = subRst.getInt(1);
						String cuname = subRst.getString(2);
						String cupath = subRst.getString(3);
						// For example, user "/a/b/d/u" becomes "b/d/u" and then "d/u". A user
						// directly in the renamed group, "/a/b/u", becomes "u".
						cupath = cupath.substring(_parentPath.length()+1);
						cupath = cupath.substring(cupath.indexOf("/")+1);
						String newUPath = repository.makeFullPath(_parentPath+"/"+newName, cupath);
						query = "UPDATE oz_user SET " +
						"       full_path   = '" + db.escapeQuotes(newUPath) + "'"+
						" WHERE id = " + cuid;
						db.runUpdate(stmtUpdator, query);	
					} 
				}
			}
			
			// Action code 7 is written only for administrators. It records the old and new names,
			// not the paths.
			if (groupType == 1048576) {
				String desc = "Before : " + oldGroupName + ", After : " +newName;
				desc = db.escapeQuotes(desc);
				query = "INSERT INTO oz_user_history VALUES(" + db.formatDate(new Date()) + ","
						+ 7 + ",'" + desc + "','" + db.escapeQuotes(clientInfo) + "','"
						+ db.escapeQuotes(exec.toString()) + "')";
				db.runUpdateChecked(stmt, query);
			}
			return _fullNewPath;
		} catch (Exception e) {
			String errMsg = "fail to update group name: ";
			conn.rollback();
			// Repository exceptions such as the refusals above are not logged, but they are still
			// rewrapped with code 10604004.
			if(!(e instanceof OZRepositoryException)) log.error(errMsg, e); 
			throw new OZRepositoryException(10604004, errMsg + e.getMessage());
		} finally {
			try {
				if (stmt != null) stmt.close(); 
				if (stmtUpdator != null) stmtUpdator.close();
				stmt = null;
				stmtUpdator = null;
			} catch(Exception e){}
			db.releaseConnection(conn);
		}
	}
	/**
	 * Deletes a group subtree, the users placed in it, and permission rows naming those groups or
	 * users, then logs the delete for administrators. Subtree ids are collected before deleteNode,
	 * so the user and permission deletes can still address every group of the removed tree.
	 */
	public boolean deleteGroup(
			Object exec, 
			String groupPath, String clientInfo) 
			throws OZRepositoryException {
		oz.framework.db.OZConnection conn = null;
		Statement stmt = null;
		String query = null;
		
		try {
			conn = db.acquireConnection();
			stmt = conn.createStatement();
			
			int[] uids =  db.getUserIdsByName(stmt, exec.toString());
			int ownerID = uids[0];
			int groupType   = uids[2];
			
			boolean		isAdmin = true; 
			if(groupType != 1048576) {
				isAdmin = isUserAdminOfOwnGroup(stmt, exec.toString());
			} 
			
			if(isAdmin == false) {
				throw new OZRepositoryException(10702002, 
						"To create group user must have GROUPADMIN or ADMIN permission to group");
			}
			
			
			int groupId = db.getIdAndParentByPath(stmt,groupPath, "oz_group")[0];
			if(groupType != 1048576 && !isAdminOverGroup(stmt, ownerID, groupId)) {
				throw new OZRepositoryException(10702002, 
						"To create group user must have GROUPADMIN or ADMIN permission to group");
			}
			// Id 0 is only refused after the permission check has passed.
			if (groupId ==0) 
				throw new OZRepositoryException("deleting administrator group is not allowed.");
			
			if (groupId ==0) 
				throw new OZRepositoryException("deleting root group is not allowed.");
					
			Vector		vecGroup 	= new Vector();
			vecGroup.addElement(new Integer(groupId));
			// An empty result means groupId names no group. It is reported as not found with code
			// 10604003.
			Vector		vecAllGroupsInTree 	= repository.dbtree.getSubtreeIds(stmt, "oz_group", vecGroup);
			
			if(vecAllGroupsInTree.size() == 0) {
				throw new OZRepositoryException(10604003, OZErrorCode.makeMsgCannotFindAhasB("a group", "an id", groupId+""));
			}
			int numDelGroups = repository.dbtree.deleteNode(stmt, "oz_group", "group",groupId);
			// ids is the joined list of every group in the removed subtree. It is reused in each
			// delete below.
			String ids = db.joinIntegers(vecAllGroupsInTree);
			// Members are listed by parent group, so their ids are known when the permission rows
			// are cleared afterwards.
			Vector vecUserPk =  db.queryIntColumn(stmt, "SELECT distinct id FROM oz_user WHERE p_id IN ("+ids+")");
			String usersId = "";
			if(vecUserPk.size()>0) {
				usersId = db.joinIntegers(vecUserPk);
				// The extra p_id condition restricts the delete to users that are still under
				// these groups.
				query = "DELETE FROM oz_user WHERE id IN ("+usersId+") "+
						" AND p_id IN ("+ids+")";
				
				numDelGroups += db.runUpdate(stmt, query);
			}
			// users that are gone now also lose their permission entries
			Vector		restUserPk 	=  db.queryIntColumn(stmt, "SELECT distinct id FROM oz_user WHERE p_id IN ("+ids+")");
			// Ids still present after the delete are removed, leaving only the users actually
			// deleted. For example, listed [10, 11] with none remaining keeps both.
			vecUserPk.removeAll(restUserPk);
			String executerIds = ids;
			if(vecUserPk.size() > 0) {
				// executerIds then covers both the deleted users and the deleted groups, since
				// either can appear as an executer in the permission tables.
				executerIds = db.joinIntegers(vecUserPk)+", "+ids;
			}
			
			query = "DELETE FROM oz_perm_item "+ 
					" WHERE executer_id IN ("+executerIds+")"; 
			numDelGroups += db.runUpdateChecked(stmt, query);
			
			query = "DELETE FROM oz_perm_category "+ 
					" WHERE executer_id IN ("+executerIds+")"; 
			numDelGroups += db.runUpdateChecked(stmt, query);
			
			// Users that were deleted lose their oz_perm_user rows as objects or as executers.
			// This query is only built when at least one user was deleted.
			if(vecUserPk.size() > 0) {
				query = "DELETE FROM oz_perm_user "+ 
					" WHERE object_id IN ("+usersId+") "+
					"    OR executer_id IN ("+executerIds+")";
			}
			numDelGroups += db.runUpdateChecked(stmt, query);
			
			// Group permission rows go when a deleted group is the object or any deleted id is the
			// executer.
			query = "DELETE FROM oz_perm_group "+ 
					" WHERE object_id IN ("+ids+") "+
					"    OR executer_id IN ("+executerIds+") ";
			numDelGroups += db.runUpdateChecked(stmt, query);
			
			// Only administrators' deletes are logged, with action code 6 and the escaped path as
			// the text.
			if (groupType ==1048576) {
		    	
				groupPath = db.escapeQuotes(groupPath);
				query = "INSERT INTO oz_user_history VALUES(" + db.formatDate(new Date()) +"," + 6 + ",'" 
	    			+ groupPath + "','" + db.escapeQuotes(clientInfo) + "','" + db.escapeQuotes(exec.toString()) + "')";
	    		db.runUpdateChecked(stmt, query);
	    	} 
		} catch (Exception e) {
			conn.rollback();
			String errMsg = "fail to delete group: ";
			log.error(errMsg, e); 
			
			throw new OZRepositoryException(10604003, errMsg + e.getMessage());
		} finally {
			try {
				if (stmt != null) stmt.close(); stmt = null;
			} catch(Exception e){}
			db.releaseConnection(conn);
		}
		return true;
	}
	/**
	 * Adds a user under groupPath and returns userName exactly as passed in. When external login
	 * is active and configured, the whole request goes to the external handler and nothing below
	 * runs. Otherwise the name is validated, the password length checked and the guest name
	 * refused, all before a connection is taken.
	 */
	public String createUserInGroup(
			Object exec, 
			String userName,
			String password,
			String groupPath,
			String userDesc, String clientInfo) 
			throws OZRepositoryException {
		
		if (OZRDBRepositoryAdapter._externalLogninActive && this.repository.getExternalLogin()!=null) {
			return this.repository.getRepositoryExternalLogin().externalLogin(exec, userName, password, groupPath, userDesc, clientInfo);
		}
		String newUserName = repository.trimAndSanityCheck(userName, "create user", "user");
		int minPasswdLen = adapterManager.min_passwd_length;
		// The length is measured after trimming. With a minimum of 4, " abc " trims to 3
		// characters and is refused.
		if(password.trim().length() < minPasswdLen) {
		    throw new OZRepositoryException("password must be larger than "+minPasswdLen+" characters");
		}
		// Tests the raw userName, not the trimmed newUserName.
		if(RdbRepository.isGuestUser(userName.toString())) {
			throw new OZRepositoryException(10605001, "Guest user can not added.");
		}
		
		oz.framework.db.OZConnection conn = null;
		Statement stmt = null;
		ResultSet rst = null;
		String query = null;
		try {
			conn = db.acquireConnection();
			stmt = conn.createStatement();
	    	
			// The executor's group type at index 2 decides whether the group-admin check runs.
			int[] uids =  db.getUserIdsByName(stmt, exec.toString());
			int groupType   = uids[2];
	    	
			boolean		isAdmin = true; 
			if(groupType != 1048576) {
				isAdmin = isUserAdminOfOwnGroup(stmt, exec.toString());
			} 
			
			if(isAdmin == false) {
				throw new OZRepositoryException(10702002, "To create group user must have GROUPADMIN or ADMIN permission to group");
			}
			
			// User names are unique across the whole oz_user table, unlike group names, which are
			// unique only per parent.
			query = "SELECT id FROM oz_user WHERE name = '" + db.escapeQuotes(newUserName) +	"'";
			rst = db.executeQuery(stmt, query);
			if (rst.next()) {
				throw new OZRepositoryException(10605005, "user has name '" + newUserName + "' already exists.");
			} else {
				rst.close();
				int parentGroupID = db.getIdAndParentByPath(stmt, groupPath, "oz_group")[0];
				
				// The parent's stored full_path is read so the user's path is built from the
				// stored value.
				query = "SELECT * FROM oz_group WHERE id = " + parentGroupID;
				rst = db.executeQuery(stmt, query);
				String fullPath = "";
				if (rst.next()) {
					fullPath = repository.makeFullPath(rst.getString("full_path"), newUserName);
				} else {
					throw new OZRepositoryException(10605024, 
						OZErrorCode.makeMsgCannotFindAhasB("group", "an id", parentGroupID+""));
				}
				
				rst.close();
				rst = null;
				
				// the guest account always gets the reserved id 1048577
				int newUserpk	= -1;
				if( "/guest".equals(fullPath)) {
					newUserpk = 1048577;
				} else {
					
					// Other users get an id from findFreeId, which is given the ids parsed from
					// the new path.
					int[] idArray = db.parsePathIds(db.escapeQuotes(fullPath));
					newUserpk = db.findFreeId(stmt, "oz_user", idArray);
				}
				String encPasswd ;
				// If the password contains the marker "encripted_", everything after the marker is
				// Base64-decoded and stored as given, and any text before the marker is ignored.
				// Otherwise crypto.lookup supplies the stored form.
				if(password.indexOf("encripted_") >=0) {
					String decPass = password.substring(password.indexOf("encripted_")+"encripted_".length());
					encPasswd = new String(Base64.decode(decPass));
				}else {
					encPasswd = OZRDBRepositoryAdapter.crypto.lookup(password);
				}
				
				// A positional VALUES list, so its order must track the oz_user column order. The
				// login flag comes from enable_login_when_user_create, and new Date(0L) fills one
				// timestamp column with the epoch.
				query = "INSERT INTO oz_user VALUES(" 
					+ newUserpk + ", " + parentGroupID + ", " + "'"
					+ db.escapeQuotes(newUserName) + "'," + "'"+db.escapeQuotes( fullPath)+"',"+"'"
					+ db.escapeQuotes( userDesc) + "', "+db.formatDate(new Date())+", "
					+ "1," + "'"+db.escapeQuotes( encPasswd) +"',"+"-1, "+"0," + "'',"
					+ (adapterManager.enable_login_when_user_create?1:0) 
					+ ","+db.formatDate(new Date(0L))+",'',-1)";
				db.runUpdateChecked(stmt, query);
				
				// Always true at this point, so action code 9 is written for every created user
				// with the new name as text.
				if (isAdmin == true) {
					query = "INSERT INTO oz_user_history VALUES(" + db.formatDate(new Date()) + "," + 9 + ",'"
							+ db.escapeQuotes(newUserName) + "','" + db.escapeQuotes(clientInfo) + "','"
							+ db.escapeQuotes(exec.toString()) + "')";
					db.runUpdateChecked(stmt, query);
				}
				// Creating the reserved guest id turns the repository's guest-access flag off.
				if(newUserpk == 1048577) OZRDBRepositoryAdapter.setRDBGuestAccess(false);
			}
		} catch (Exception e) {
			conn.rollback();
			log.error(e.getMessage(), e);
			
			// Every failure, including refusals and duplicates, is rethrown as code 10605001.
			throw new OZRepositoryException(10605001, e.getMessage());
		} finally {
			try {
				if (rst != null) rst.close();
				if (stmt != null) stmt.close();
				rst = null; 
				stmt = null; 
			} catch(Exception e){}
			db.releaseConnection(conn);
		}
		
		return userName;
	}
	
	/**
	 * Moves one named user to targetGroupPath by changing its p_id and full_path directly. No
	 * subtree is involved. A non-administrator must administer a group in their own group's
	 * subtree that contains the user's current group, and the target must also lie in that
	 * subtree.
	 */
	public boolean transferUser(Object exec, String userName, String targetGroupPath, String clientInfo)
			throws OZRepositoryException {
		if (targetGroupPath == null || "".equals(targetGroupPath))
			throw new OZRepositoryException("ERROR : Target Group ID :" + targetGroupPath);
		oz.framework.db.OZConnection conn = null;
		Statement stmt = null;
		ResultSet rst = null;
		String query = null;
		
		try {
			conn = db.acquireConnection();
			stmt = conn.createStatement();
			
			int[] uids =  db.getUserIdsByName(stmt, exec.toString());
			int exeUserID 		= uids[0];
			int exeGroupID 		= uids[1];
			int exeGroupType   	= uids[2];
			
			// uids now describes the user being moved. Index 1 is its current group, and index 0
			// its id, used for the old path below.
			uids =  db.getUserIdsByName(stmt, userName);
			int oldGroupID 	= uids[1];
			int target_group_id = db.getIdAndParentByPath(stmt,targetGroupPath, "oz_group")[0];
			
			// a group admin may only move users inside his own group tree
			boolean		isAdmin = true;
			if(exeGroupType != 1048576) {
				// Passes only if the user's current group lies in the executor's group subtree and
				// the executor administers some group in that subtree.
				isAdmin = isUserAdminInGroupTree(stmt, exeUserID, exeGroupID, oldGroupID);
				if(isAdmin == true) {
					// Evaluated only after the first check passes. It confines the destination to
					// the executor's own group subtree.
					isAdmin = isInGroupTree(stmt, exeGroupID, target_group_id);
				}
				
			} 
			
			if(isAdmin == false) {
				throw new OZRepositoryException(10702002, "To create group user must have GROUPADMIN or ADMIN permission to group");
			}
			
			
			String oldName = db.getPathAndName(stmt, uids[0], "oz_user")[0];
			// The new path is built from the target path text and normalized, not read back from
			// oz_group.
			String tobe_name = PathNormalizer.normalize(targetGroupPath+"/"+userName);
			// The update matches by name, which createUserInGroup keeps unique across oz_user.
			query = "update oz_user set full_path = '"+ db.escapeQuotes(tobe_name)+"',"
				+" p_id = " + target_group_id 
				+", update_time =  "+db.formatDate(new Date())+" where name  = '" + db.escapeQuotes(userName) + "'";
			db.runUpdate(stmt, query);
	
			// Only administrators' moves are logged, with action code 12 and both paths.
			if (exeGroupType == 1048576) { 
				String desc = "Before : " + oldName + ", After : " + tobe_name;
				desc = db.escapeQuotes(desc);
				query = "INSERT INTO oz_user_history VALUES(" + db.formatDate(new Date()) + "," + 12 + ",'"
						+ desc + "','" + db.escapeQuotes(clientInfo) + "','"
						+ db.escapeQuotes(exec.toString()) + "')";
				db.runUpdateChecked(stmt, query);
			}
			return true;
		} catch (Exception e) {
			// Every failure, including the permission refusal, is rethrown with code 10607004.
			String errMsg = "fail to transfer user " + "target group(gID:" + targetGroupPath + ") ";
			conn.rollback();
			log.error(errMsg + e.getMessage(), e);
			throw new OZRepositoryException(10607004, errMsg + e.getMessage());
		} finally {
			try {
				if (rst != null) rst.close(); rst = null;
				if (stmt != null) stmt.close(); stmt = null;
			} catch(Exception e){}
			db.releaseConnection(conn);
		}
	}

	
	/**
	 * Lists only the direct members of the group, each joined to that group for its path and name.
	 * A guest caller asking for "/" also gets a guest entry from createGuestUser appended after
	 * the rows.
	 */
	public IOZUserInfoList getUserInfoListInGroup(Object exe, String targetGroupName) throws OZRepositoryException {
		oz.framework.db.OZConnection conn = null;
		Statement stmt = null;
		ResultSet rst = null;
		String query = null;
		OZUserInfoListImpl userinfoList	= new OZUserInfoListImpl();
		try {
			conn = db.acquireConnection();
			stmt = conn.createStatement();

			int[] uids =  db.getIdAndParentByPath(stmt, targetGroupName, "oz_group");
			
			int gid 	= uids[0];
			query = " select distinct oz_user.*, oz_group.full_path as gpath, oz_group.name as gname from oz_user, oz_group "+
					" where oz_user.p_id = " + gid +
					" and oz_group.id = oz_user.p_id ";
			if (log.isDebugEnabled()) {
				log.debug(query);
			}
			// Calls stmt.executeQuery directly rather than db.executeQuery, after logging the SQL
			// when debug is on.
			rst = stmt.executeQuery(query);
			
			while (rst.next()) {
				OZUserInfoImpl info = new OZUserInfoImpl();
				// The user's name fills both the user id and the user name.
				info.setUserID(rst.getString("name"));
				info.setUserName(rst.getString("name"));
				info.setDesc(rst.getString("description"));
				info.setGroupID(rst.getString("gpath"));
				info.setGroupName(rst.getString("gname"));
				info.setLastLoginTime(rst.getTimestamp("last_login_time").getTime());
				info.setLoggedin(rst.getInt("is_logged_in")==1);
				info.setLoginEnabled(rst.getInt("login_enabled")==1);
				info.setLoginIP(rst.getString("login_ip"));
				info.setPassword(rst.getString("passwd"));
				info.setSessionID(rst.getString("user_session"));
				info.setUpdateUserTime(rst.getTimestamp("update_time").getTime());
				info.setAllowip(rst.getString("allow_ip"));
				userinfoList.addUserInfo(info);
			}	
			
			if(RdbRepository.isGuestUser(exe.toString()) && "/".equals(targetGroupName)) {
				userinfoList.addUserInfo(RdbRepository.createGuestUser()); 
			}
		} 
		catch (Exception e) {
			conn.rollback();
			log.error(e.getMessage(), e);
			throw new OZRepositoryException(e.getMessage());
		} finally {
			try {
				if(rst != null) 	rst.close();
				if(stmt != null) 	stmt.close();
				rst = null;
				stmt = null;
			} catch(Exception e){}
			db.releaseConnection(conn);
		}

		return userinfoList;
	}
	/**
	 * Reads one group by an exact match of full_path against targetGroupName, so the text must
	 * match the stored path. It fills in the admin name and the parent's path and name.
	 */
	public IOZGroupInfo getGroupInfo(Object exe,String targetGroupName) throws OZRepositoryException {
		oz.framework.db.OZConnection conn = null;
		Statement stmt = null;
		Statement subStmt = null;
		ResultSet rst = null;
		String query = null;
		OZGroupInfoImpl info = null;
		try{
			conn = db.acquireConnection();
			stmt = conn.createStatement();
			subStmt = conn.createStatement();
			int[] uids =  db.getIdAndParentByPath(stmt, targetGroupName, "oz_group");
			
			int gid = uids[0];
			
			query = " select * from oz_group where full_path = '" + db.escapeQuotes(targetGroupName) + "'";
			if (log.isDebugEnabled()) {
				log.debug(query);
			}
			rst = stmt.executeQuery(query);
			info = new OZGroupInfoImpl();
			if (rst.next()) {				
					info.setGroupID(rst.getString("full_path"));
					info.setGroupName(rst.getString("name"));
					info.setDesc(rst.getString("description"));
					// A u_id of -1 means no admin. Otherwise index 1 of getPathAndName, the user's
					// name, serves as both admin id and admin name. The lookup uses subStmt so rst
					// on stmt stays open.
					int admin = rst.getInt("u_id");
					if(admin != -1){
						query = db.getPathAndName(subStmt, admin, "oz_user")[1];
						info.addGroupAdmin(query,	query);
					}
					// A p_id of -1 marks a group with no parent, which is reported as empty parent
					// strings.
					int parentID = rst.getInt("p_id");
					if(parentID != -1){
						String[] parent = db.getPathAndName(subStmt, parentID, "oz_group");
						info.setParentGroupID(parent[0]);
						info.setParentGroupName(parent[1]);
					}
					else{
						info.setParentGroupID("");
						info.setParentGroupName("");
					}
					info.setUpdateTime(rst.getTimestamp("update_time").getTime());
			} else {
				// The code 10604008 is dropped by the catch below, which rewraps with the message
				// only.
				throw new OZRepositoryException(10604008, 
						targetGroupName + " is not exist group");
			}
			
		} 
		catch (Exception e) {
			conn.rollback();
			log.error(e.getMessage(), e);
			throw new OZRepositoryException(e.getMessage());
		} finally {
			try {
				if(rst != null) 	rst.close();
				if(stmt != null) 	stmt.close();
				if(subStmt != null) 	subStmt.close();
				rst = null;
				stmt = null;
				subStmt = null;
			} catch(Exception e){}
			db.releaseConnection(conn);
		}
		return info;
	}
	/**
	 * Returns an info holding only the full_path of the group with this id. A missing row raises
	 * 10604008, which the catch rethrows without its code.
	 */
	private IOZGroupInfo getGroupInfoById(int groupid) throws OZRepositoryException {
		oz.framework.db.OZConnection conn = null;
		Statement stmt = null;
		ResultSet rst = null;
		String query = null;
		OZGroupInfoImpl info 		= null;
		try{
			conn = db.acquireConnection();
			stmt = conn.createStatement();
		
			query = " select * from oz_group where id = " + groupid;
			if (log.isDebugEnabled()) {
				log.debug(query);
			}
			rst = stmt.executeQuery(query);
			info = new OZGroupInfoImpl();
			if(rst.next()){
				info.setGroupID(rst.getString("full_path"));
			}
			else {
				throw new OZRepositoryException(10604008, 
						groupid + " is not exist group");
			}
			
		} 
		catch (Exception e) {
			conn.rollback();
			log.error(e.getMessage(), e);
			throw new OZRepositoryException(e.getMessage());
		} finally {
			try {
				if(rst != null) 	rst.close();
				if(stmt != null) 	stmt.close();
				rst = null;
				stmt = null;
			} catch(Exception e){}
			db.releaseConnection(conn);
		}
		return info;
	}
	/**
	 * Lists the direct children of the group, one info per row, with the same fields getGroupInfo
	 * fills. Returns an empty list when the group has no children.
	 */
	public IOZGroupInfoList getSubGroupInfoList(Object exe, String targetGroupPath) throws OZRepositoryException {
		oz.framework.db.OZConnection conn = null;
		Statement stmt = null;
		Statement subStmt = null;
		ResultSet rst = null;
		String query = null;
		OZGroupInfoImpl info = null;
		OZGroupInfoListImpl infoList = null;
		
		try {
			conn = db.acquireConnection();
			stmt = conn.createStatement();
			subStmt = conn.createStatement();
			
			int[] uids =  db.getIdAndParentByPath(stmt, targetGroupPath, "oz_group");
			
			int gid 	= uids[0];
		
			query = " select * from oz_group  where p_id = " + gid;
			
			if (log.isDebugEnabled()) {
				log.debug(query);
			}
			rst = stmt.executeQuery(query);
			infoList 	= new OZGroupInfoListImpl();
			while (rst.next()) {
				info = new OZGroupInfoImpl();
				info.setGroupID(rst.getString("full_path"));
				info.setGroupName(rst.getString("name"));
				info.setDesc(rst.getString("description"));
				int admin = rst.getInt("u_id");
				if(admin != -1){
					// subStmt serves the admin and parent lookups, so rst on stmt keeps iterating
					// the child rows.
					query = db.getPathAndName(subStmt, admin, "oz_user")[1];
					info.addGroupAdmin(query, query);
				}
				int parentID = rst.getInt("p_id");
				if(parentID != -1){
					String[] parent = db.getPathAndName(subStmt, parentID, "oz_group");
					info.setParentGroupID(parent[0]);
					info.setParentGroupName(parent[1]);
				}
				else{
					info.setParentGroupID("");
					info.setParentGroupName("");
				}
				info.setUpdateTime(rst.getTimestamp("update_time").getTime());
						
				infoList.addGroupInfo(info);
			}
		} catch (Exception e) {
			conn.rollback();
			log.error(e.getMessage(), e);
			throw new OZRepositoryException(e.getMessage());
		} finally {
			try {
				if(rst != null) 	rst.close();
				if(stmt != null) 	stmt.close();
				if(subStmt != null) 	subStmt.close();
				subStmt = null;
				rst = null;
				stmt = null;
			} catch(Exception e){}
			db.releaseConnection(conn);
		}
		return infoList;
	}
	
	/**
	 * Returns the parent of the group at targetGroupName, with the same fields getGroupInfo fills.
	 */
	public IOZGroupInfo getParentGroupInfo(Object exe, String targetGroupName) throws OZRepositoryException {
		oz.framework.db.OZConnection conn = null;
		Statement stmt = null;
		Statement subStmt = null;
		ResultSet rst = null;
		String query = null;
		OZGroupInfoImpl info = null;
		
		try{
			conn = db.acquireConnection();
			stmt = conn.createStatement();
			subStmt = conn.createStatement();
			
			int[] uids =  db.getIdAndParentByPath(stmt, targetGroupName, "oz_group");		
			int gid = uids[0];
			
			// Self-join: row a is the target and row b its parent. The root has no matching b row
			// and is reported as not existing.
			query = " select b.* from oz_group a, oz_group b "+
					" where a.p_id = b.id "+
					" and a.id = " + gid;
			
			if (log.isDebugEnabled()) {
				log.debug(query);
			}
			rst = stmt.executeQuery(query);
			info = new OZGroupInfoImpl();
			if (rst.next()) {				
					info.setGroupID(rst.getString("full_path"));
					info.setGroupName(rst.getString("name"));
					info.setDesc(rst.getString("description"));
					int admin = rst.getInt("u_id");
					if(admin != -1){
						query = db.getPathAndName(subStmt, admin, "oz_user")[1];
						info.addGroupAdmin(query, query);
					}
					int parentID = rst.getInt("p_id");
					if(parentID != -1){
						String[] parent = db.getPathAndName(subStmt, parentID, "oz_group");
						info.setParentGroupID(parent[0]);
						info.setParentGroupName(parent[1]);
					}
					else{
						info.setParentGroupID("");
						info.setParentGroupName("");
					}
					info.setUpdateTime(rst.getTimestamp("update_time").getTime());
				
			} else {
				throw new OZRepositoryException(10604008, targetGroupName + " is not exist group");
			}
		} 
		catch (Exception e) {
			conn.rollback();
			log.error(e.getMessage(), e);
			throw new OZRepositoryException(e.getMessage());
		} finally {
			try {
				if(rst != null) 	rst.close();
				if(stmt != null) 	stmt.close();
				if(subStmt != null) 	subStmt.close();
				rst = null;
				subStmt = null;
				stmt = null;
			} catch(Exception e){}
			db.releaseConnection(conn);
		}
		return info;
	}

	/**
	 * Returns the full_path of the group that holds the named user. Guests get "/" without a
	 * database call.
	 */
	public String getGroupIdOfUser(Object exe, String targetUserName) throws OZRepositoryException {
		if(RdbRepository.isGuestUser(targetUserName)) return "/"; 
		
		oz.framework.db.OZConnection conn = null;
		Statement stmt = null;
		ResultSet rst = null;
		String query = null;
		String retValue  = null;
		
		try{
			conn = db.acquireConnection();
			stmt = conn.createStatement();
			// Joins through oz_user.p_id; a user name with no row gives no result and raises
			// 10604008.
			query = " select oz_group.* from oz_user, oz_group "+
					" where oz_user.p_id = oz_group.id "+
					" and oz_user.name = '" + db.escapeQuotes(targetUserName) +"'";
			
			if (log.isDebugEnabled()) {
				log.debug(query);
			}
			rst = stmt.executeQuery(query);
			
			if (rst.next()) {
				retValue = rst.getString("full_path");
			} else {
				throw new OZRepositoryException(10604008, targetUserName + " is not exist group");
			}
		} 
		catch (Exception e) {
			conn.rollback();
			log.error(e.getMessage(), e);
			throw new OZRepositoryException(e.getMessage());
		} finally {
			try {
				if(rst != null)  rst.close();
				if(stmt != null) stmt.close();
				rst = null; 
				stmt = null;
			} catch(Exception e){}
			db.releaseConnection(conn);
		}
		return retValue;
	}
	/**
	 * Makes userName an admin of the group at groupPath. Guests are refused first and group id 0
	 * is refused next. Then a non-administrator must administer a subtree containing the group.
	 */
	public boolean addGroupAdmin(
		Object exec, 
		String userName,
		String groupPath, String clientInfo) 
		throws OZRepositoryException {
		oz.framework.db.OZConnection conn = null;
		Statement stmt = null;
		String query = null;
		if(RdbRepository.isGuestUser(exec.toString())) {
			throw new OZRepositoryException(10604005, 
			"Guest user can not add GroupAdmin.");
		}
		try {
			conn = db.acquireConnection();
			stmt = conn.createStatement();
			int groupID = db.getIdAndParentByPath(stmt,groupPath, "oz_group")[0];
			if (groupID ==0) 
				throw new OZRepositoryException(10604005, "adding new group admin to Administrators group is not allowed.");
			
			int[] exeIds = db.getUserIdsByName(stmt, exec.toString());
			if(exeIds[2] != 1048576 && !isAdminOverGroup(stmt, exeIds[0], groupID))
				throw new OZRepositoryException(10604005, "To add group admin user must have GROUPADMIN or ADMIN permission to group");
			int userID = db.getUserIdsByName(stmt,userName)[0];
			// Uses the table name from OZRDBRepositoryAdapter.GROUP_TABLE, while removeGroupAdmin
			// passes the literal "oz_group".
			db.addAdmin(stmt, OZRDBRepositoryAdapter.GROUP_TABLE, userID, groupID);
			
				// The executor's type is looked up again for the history decision. Action code 3
				// is written only for administrators.
				int execType = db.getUserIdsByName(stmt,exec.toString())[2];
				if(execType == 1048576) {
					String desc = "Group : " + groupPath + ", User : " + userName;
					desc = db.escapeQuotes(desc);
					query = "INSERT INTO oz_user_history VALUES(" 
							+ db.formatDate(new Date()) + "," + 3 + ",'"
							+ desc + "','" + db.escapeQuotes(clientInfo) + "','"
							+ db.escapeQuotes(exec.toString()) + "')";
					db.runUpdateChecked(stmt, query);
				}
		} catch (Exception e) {
			conn.rollback();
			log.error(e.getMessage(), e);
			throw new OZRepositoryException(e.getMessage());
		} finally {
			try {
				if (stmt != null) stmt.close(); 
				stmt = null; 
			} catch(Exception e){}
			db.releaseConnection(conn);
		}
		return true;
	}
		
	/**
	 * Removes userName as admin of the group at groupPath. An administrator-type user cannot be
	 * removed from group id 0, and this is checked before the executor's rights.
	 */
	public boolean removeGroupAdmin(
		Object exec, 
		String userName,
		String groupPath, String clientInfo) 
		throws OZRepositoryException {
		oz.framework.db.OZConnection conn = null;
		Statement stmt = null;
		String query = null;
		if(RdbRepository.isGuestUser(exec.toString())) {
			throw new OZRepositoryException(10604007, 
			"Guest user can not remove GroupAdmin.");
		}
		
		try {
			conn = db.acquireConnection();
			stmt = conn.createStatement();
			int groupID = db.getIdAndParentByPath(stmt,groupPath, "oz_group")[0];
			int[] uids = db.getUserIdsByName(stmt,userName);
			int userID = uids[0];
			
			if (uids[2] == 1048576 && groupID ==0) 
				throw new OZRepositoryException("removing admin account from group admin of Administrators is not allowed.");
			
			int[] exeIds = db.getUserIdsByName(stmt, exec.toString());
			if(exeIds[2] != 1048576 && !isAdminOverGroup(stmt, exeIds[0], groupID))
				throw new OZRepositoryException(10604007, "To remove group admin user must have GROUPADMIN or ADMIN permission to group");
			db.removeAdmin(stmt, "oz_group", userID, groupID);
			
				// Action code 4 is written only when the executor is of administrator type.
				int execType = db.getUserIdsByName(stmt,exec.toString())[2];
				if(execType == 1048576) {
					String desc = "Group : " + groupPath + ", User : " + userName;
					desc = db.escapeQuotes(desc);
					query = "INSERT INTO oz_user_history VALUES(" 
							+ db.formatDate(new Date()) + "," + 4 + ",'"
							+ desc + "','" + db.escapeQuotes(clientInfo) + "','"
							+ db.escapeQuotes(exec.toString()) + "')";
					db.runUpdateChecked(stmt, query);
				}
		} catch (Exception e) {
			conn.rollback();
			String errorMsg = "fail to remove group admin: ";
			if(!(e instanceof OZRepositoryException)) log.error(errorMsg, e);
			// Any failure is rethrown with code 10604007. Only non-repository exceptions are
			// logged.
			throw new OZRepositoryException(10604007, errorMsg + e.getMessage());
		} finally {
			try {
				if (stmt != null) stmt.close(); 
				stmt = null; 
			} catch(Exception e){}
			db.releaseConnection(conn);
		} 
		return true;
	} 
	/**
	 * True only when the group's own row names the user in u_id. Administering an ancestor group
	 * does not count here, unlike isAdminOverGroup.
	 */
	public boolean isUserGroupAdmin(Object exec, 
			String userName,String groupPath) 
			throws OZRepositoryException {
		oz.framework.db.OZConnection conn = null;
		Statement stmt = null;

		try {
			conn = db.acquireConnection();
			stmt = conn.createStatement();
			int groupId = db.getIdAndParentByPath(stmt, groupPath, "oz_group")[0];
			int userId 	= db.getUserIdsByName(stmt, userName)[0];
			String	query = "SELECT count(*) FROM oz_group " +
						" WHERE id = " + groupId +
						" AND u_id = " + userId;
			Vector vecCount = db.queryIntColumn(stmt, query);
			// The count comes back as the first element of the column vector. Any positive count
			// means admin.
			if(vecCount.size()>0 && ((Integer)vecCount.elementAt(0)).intValue() > 0) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			conn.rollback();
			String errorMsg = "fail to check if the user is group admin: ";
			if(!(e instanceof OZRepositoryException)) log.error(errorMsg, e);
			throw new OZRepositoryException(10605035, errorMsg + e.getMessage());
		} finally {
			try {
				if (stmt != null) stmt.close(); 
				stmt = null; 
			} catch(Exception e){}
			db.releaseConnection(conn);
		} 
	}
	/**
	 * Returns the users who are both members of the group and named in its u_id, ordered by
	 * update_time.
	 */
	public IOZUserInfoList getUserAdminListInGroup(Object exe, String targetGroupName) throws OZRepositoryException {
		oz.framework.db.OZConnection conn = null;
		Statement stmt = null;
		ResultSet rst = null;
		String query = null;
		OZUserInfoListImpl userinfoList	= new OZUserInfoListImpl();
		try {
			conn = db.acquireConnection();
			stmt = conn.createStatement();

			int[] uids =  db.getIdAndParentByPath(stmt, targetGroupName, "oz_group");
			
			int gid 	= uids[0];
			query = "SELECT oz_user.*, oz_group.full_path as gpath, oz_group.name as gname FROM oz_group, oz_user "+
					" WHERE oz_group.id = oz_user.p_id "+
					" and oz_group.id = " + gid + 
					" and oz_group.u_id = oz_user.id " +
					" order by oz_user.update_time";
			if (log.isDebugEnabled()) {
				log.debug(query);
			}
			rst = stmt.executeQuery(query);

			while (rst.next()) {
				OZUserInfoImpl info = new OZUserInfoImpl();
				info.setUserID(rst.getString("name"));
				info.setUserName(rst.getString("name"));
				info.setDesc(rst.getString("description"));
				info.setGroupID(rst.getString("gpath"));
				info.setGroupName(rst.getString("gname"));
				info.setLastLoginTime(rst.getTimestamp("last_login_time").getTime());
				info.setLoggedin(rst.getInt("is_logged_in")==1);
				info.setLoginEnabled(rst.getInt("login_enabled")==1);
				info.setLoginIP(rst.getString("login_ip"));
				info.setPassword(rst.getString("passwd"));
				info.setSessionID(rst.getString("user_session"));
				info.setUpdateUserTime(rst.getTimestamp("update_time").getTime());
				userinfoList.addUserInfo(info);
			}
	    
			
		} catch (Exception e) {
			conn.rollback();
			log.error(e.getMessage(), e);
			throw new OZRepositoryException(e.getMessage());
		} finally {
			try {
				if(rst != null) rst.close();
				if(stmt != null) stmt.close();
				rst = null;
				stmt = null;
			} catch(Exception e){}
			db.releaseConnection(conn);
		}
		return userinfoList;
	}
	
	
	/**
	 * True when any oz_group row names the user in u_id, whichever group that is. Callers check
	 * the specific target separately through isAdminOverGroup or the tree checks.
	 */
	private boolean isUserAdminOfOwnGroup(Statement statement, String userName) throws OZRepositoryException {
		try {
			int[] uids =  db.getUserIdsByName(statement, userName);
			int userID 		= uids[0];
			
			String query = "SELECT * FROM oz_user, oz_group WHERE " +
							" oz_user.id  = " + userID +
							" and oz_group.u_id = " + userID;
			Vector vecCount = db.queryIntColumn(statement, query);
			if(vecCount.size() <= 0) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			String errorMsg = "fail to check if the user is group admin: ";
			if(!(e instanceof OZRepositoryException)) log.error(errorMsg, e);
			throw new OZRepositoryException(10605035, errorMsg + e.getMessage());
		}
	}

	/**
	 * True when targetGroupID appears among the subtree ids of executeGroupId. Errors are rethrown
	 * with code 10605035.
	 */
	private boolean isInGroupTree(Statement	statement, int executeGroupId, int targetGroupID) throws OZRepositoryException {
		try {
						
			Vector		vecGroup 	= new Vector();
			vecGroup.addElement(new Integer(executeGroupId));
			Vector		vecAllGroupsInTree 	= repository.dbtree.getSubtreeIds(statement, "oz_group", vecGroup);
			
			for(int i=0;i<vecAllGroupsInTree.size(); i++) {
				if(((Integer)vecAllGroupsInTree.elementAt(i)).intValue() == targetGroupID) return true;
			} 
			return false;
		} catch (Exception e) {
			String errorMsg = "fail to check if the user is group admin: ";
			if(!(e instanceof OZRepositoryException)) log.error(errorMsg, e);
			throw new OZRepositoryException(10605035, errorMsg + e.getMessage());
		}
	}
	
	/**
	 * Takes every group the user administers, expands them all into their subtrees, and tests
	 * whether targetGroupID is among them. For example, an admin of group 3 with children 7 and 9
	 * gets true for 9 and false for 3's parent. It returns false early when the user administers
	 * nothing, so getSubtreeIds never receives an empty list.
	 */
	private boolean isAdminOverGroup(Statement statement, int userID, int targetGroupID) throws Exception {
		Vector vecAdminGroups = db.queryIntColumn(statement, "SELECT id FROM oz_group WHERE u_id = " + userID);
		if(vecAdminGroups.size() == 0) return false;
		Vector vecAllGroupsInTree = repository.dbtree.getSubtreeIds(statement, "oz_group", vecAdminGroups);
		return vecAllGroupsInTree.contains(new Integer(targetGroupID));
	}
	
	/**
	 * True only when targetGroupID lies in the subtree of executeGroupId and the user administers
	 * at least one group of that subtree.
	 */
	@SuppressWarnings("unchecked")
	private boolean isUserAdminInGroupTree(Statement statement,  
			int 	userID, int executeGroupId, int targetGroupID)  throws OZRepositoryException {
		
		String query = null;
		try {
			boolean		isUnderTargetGroup = false;
			
			Vector		vecGroup 	= new Vector();
			vecGroup.addElement(new Integer(executeGroupId));
			Vector		vecAllGroupsInTree 	= repository.dbtree.getSubtreeIds(statement, "oz_group", vecGroup);
			String groupIds ="";
			for(int i=0;i<vecAllGroupsInTree.size(); i++) {
				int gid = ((Integer)vecAllGroupsInTree.elementAt(i)).intValue();
				groupIds+=gid+","; 
				if(gid == targetGroupID) isUnderTargetGroup = true;
			} 
			if(isUnderTargetGroup == false) return false;
			
			// Drops the trailing comma: ids 3, 7, 9 give "3,7,9," and then "3,7,9". The list
			// cannot be empty here, because the target was found in it.
			groupIds = groupIds.substring(0, groupIds.length()-1);
			query = "SELECT * FROM oz_user, oz_group WHERE " +
							" oz_user.id  = " + userID +
							" and oz_group.u_id = " + userID +
							" and oz_group.id in ("+groupIds+")";
			Vector vecCount = db.queryIntColumn(statement, query);
			// Besides a non-empty result, the first column's value must be positive.
			if(vecCount.size() <= 0 || ((Integer)vecCount.elementAt(0)).intValue() <= 0) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			String errorMsg = "fail to check if the user is group admin: ";
			if(!(e instanceof OZRepositoryException)) log.error(errorMsg, e);
			throw new OZRepositoryException(10605035, errorMsg + e.getMessage());
		}
	}
	
	/**
	 * With all set, returns every group in the subtree from one querySubtree call that also joins
	 * oz_user for the admin. Otherwise it returns only the direct children from
	 * getSubGroupInfoList, which takes a second connection while this one is still held.
	 */
	public IOZGroupInfoList getGroupInfoList(Object exe, 
			String targetGroupPath, boolean all) throws OZRepositoryException {
		oz.framework.db.OZConnection conn = null;
		Statement stmt = null;
		Statement subStmt = null;
		ResultSet rst = null;
		
		try{
			conn = db.acquireConnection();
			stmt = conn.createStatement();
			subStmt = conn.createStatement();
			
			int[] ids 	= db.getIdAndParentByPath(stmt, targetGroupPath, "oz_group");
			
			int gid 	= ids[0];
			
			Vector vecGid = new Vector();
			vecGid.addElement(new Integer(gid));
			
			if(all) {
				// The three fragments add a selected column, a table, and a join condition on the
				// P1 alias to the subtree query.
				rst = repository.dbtree.querySubtree(stmt, "oz_group", vecGid, 
					", oz_user.name", ", oz_user", " AND P1.u_id = oz_user.id ");
				OZGroupInfoListImpl groupList 	= new OZGroupInfoListImpl();
				while(rst.next()) {
					OZGroupInfoImpl info = new OZGroupInfoImpl();
					
					info.setGroupID(rst.getString("full_path"));
					info.setGroupName(rst.getString("name"));
					info.setDesc(rst.getString("description"));
					
					int admin = rst.getInt("u_id");
					if(admin != -1){
						// subStmt serves the name lookups, so the subtree result set on stmt stays
						// open.
						String query = db.getPathAndName(subStmt, admin, "oz_user")[1];
						info.addGroupAdmin(query, query);
					}
					
					int parentID = rst.getInt("p_id");
					if(parentID != -1){
						String[] query = db.getPathAndName(subStmt, parentID, "oz_group");
						info.setParentGroupID(query[0]);
						info.setParentGroupName(query[1]);
					}
					else{
						info.setParentGroupID("");
						info.setParentGroupName("");
					}
					info.setUpdateTime(rst.getTimestamp("update_time").getTime());
					groupList.addGroupInfo(info);
				}
				// Returning from inside try still runs finally, which closes rst and both
				// statements after the list has been fully built.
				return groupList;
			}else {
				return getSubGroupInfoList(exe, targetGroupPath);
			}
		} catch (Exception e) {
			conn.rollback();
			log.error(e.getMessage(), e);
			// Any failure, including from the delegated call, is rethrown as code 10604008.
			throw new OZRepositoryException(10604008, e.getMessage());
		} finally {
			try {
				if(rst != null) rst.close();
				if(stmt != null) stmt.close();
				if(subStmt != null) subStmt.close();
				rst = null;
				stmt = null;
				subStmt = null;
			} catch(Exception e){}
			db.releaseConnection(conn);
		}
	}
}
