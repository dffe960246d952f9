/*
 * Turns login on or off for users through the login_enabled column of oz_user, and decides whether
 * one user administers the group of another user by walking the oz_group tree. Each method takes a
 * connection from repository.db and releases it in finally. The three login methods log and
 * swallow database errors; isLoginEnabled then answers false. isGroupAdmin rethrows failures as
 * OZRepositoryException with code 10605035. Users with security value 1048576 or user id 1048577
 * take fixed early returns instead of the SQL path.
 */
package oz.framework.repositoryex.adapter.rdb;

import com.ralreto.log4oz.OZLog;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;

import oz.framework.db.OZConnection;
import oz.framework.repositoryex.IOZRepository;
import oz.framework.repositoryex.IOZRepositoryMultiLoginUser;
import oz.framework.repositoryex.OZRepositoryException;

public class RdbUserAdminAdapter implements IOZRepositoryMultiLoginUser{
	private OZRDBRepositoryAdapter repository = null;
	public OZLog log = null;
	public RdbUserAdminAdapter(OZRDBRepositoryAdapter repository,OZLog log){
		this.repository = repository;
		this.log = log;
	}
	//-------------------------------------------------------------------------
	// implements IOZRepositoryMultiLoginUser
	//-------------------------------------------------------------------------
	public int getAccessTypeMultiLoginUser() {
		return 7;
	}
	public IOZRepository getOZRepository() throws OZRepositoryException {
		return this.repository;
	}
	/**
	 * Errors are logged and swallowed, so callers see no exception and cannot tell whether the
	 * update happened.
	 */
	public void disableUserLogin(Object user) throws OZRepositoryException {
		OZConnection conn = null;
		Statement sta = null;
		try{
			conn = repository.db.acquireConnection();
			sta = conn.createStatement();
			//------------------------------
			// 이미 '관리자'인경우제외한다 
			//------------------------------
			int[] ids = repository.db.getUserIdsByName(sta,user.toString());
			int u_id     = ids[0];
	        int security = ids[2];
	        // A user with this security value, or with user id 1048577, is left unchanged.
	        if(security==1048576){					 //색다른 처리 
				return ;
			}
			if(u_id == 1048577 ) {
				return  ; 
			}
			
    		String query = " update oz_user"
			+ "  set login_enabled = 0 "
			+ " where name = '"+repository.db.escapeQuotes(user.toString())+"' ";
			repository.db.runUpdate(sta, query);
		}catch(Exception e) {
		    log.error(e.getMessage(), e);
		    conn.rollback();
		    return;
		}finally{
	    	try{
	    		if(sta!=null) sta.close();
	    		sta = null;
			}catch(Exception ex){			
			}
	    	repository.db.releaseConnection(conn);
		}
	}
	public void enableUserLogin(Object user) throws OZRepositoryException {
		// The guest check here is by name; disableUserLogin instead checks user id 1048577.
		if (RdbRepository.isGuestUser(user.toString())) {
			return ;
		}
		OZConnection conn = null;
		Statement sta = null;
		try{
			conn = repository.db.acquireConnection();
			sta = conn.createStatement();
			//------------------------------
			// 이미 '관리자'인경우제외한다 
			//------------------------------
			int[] ids = repository.db.getUserIdsByName(sta,user.toString());
			int u_id     = ids[0];
			int security = ids[2];
			if(security==1048576){					 //색다른 처리 
				return ;
			}
			String query = " update oz_user"
			+ "  set login_enabled = 1 "
			+ " where name = '"+repository.db.escapeQuotes(user.toString())+"' ";
			 repository.db.runUpdate(sta, query);
		}catch(Exception e) {
		    log.error(e.getMessage(), e);
		    conn.rollback();
		    return;
		}finally{
	    	try{
	    		if(sta!=null) sta.close();
	    		sta = null;
			}catch(Exception ex){			
			}
	    	repository.db.releaseConnection(conn);
		}
	}
	/**
	 * Guests always count as enabled. An unknown user, a stored "0" or a database error gives
	 * false; any other stored value, including null, gives true.
	 */
	public boolean isLoginEnabled(Object user) throws OZRepositoryException {
		if (RdbRepository.isGuestUser(user.toString())) {
			return true;
		}
		OZConnection conn = null;
		Statement sta = null;
		ResultSet rs = null;
		try{
			conn = repository.db.acquireConnection();
			sta = conn.createStatement();
			String query = " select login_enabled from oz_user"
			+ "  where name = '"+repository.db.escapeQuotes(user.toString())+"' ";
			rs = repository.db.executeQuery(sta, query);
			if(!rs.next()){
				return false;
			}
			if("0".equals(rs.getString(1))){
				return false;
			}
		}catch(Exception e) {
			log.error(e.getMessage(), e);
		    conn.rollback();
		    return false;
		}finally{
	    	try{
	    		if (rs != null) rs.close();
	    		if(sta!=null) sta.close();
	    		sta = null;
	    		rs = null;
			}catch(Exception ex){			
			}
	    	repository.db.releaseConnection(conn);
		}
		return true;
	}
	/**
	 * Admins are always true and the guest is always false. Otherwise the target user's group must
	 * lie in the subtree of a group (oz_group row) that the user administers.
	 */
	public boolean isGroupAdmin(Object user, String someGroupName) throws OZRepositoryException {
		OZConnection conn = null;
		Statement sta = null;
		ResultSet rs = null;
		try {
			conn = repository.db.acquireConnection();
			sta = conn.createStatement();
			int[] ids = repository.db.getUserIdsByName(sta, user.toString());
			int u_id = ids[0];
			int security = ids[2];
			// someGroupName is the target user's name: groupIds holds its id (groupIds[0]) and its
			// group (groupIds[1]).
			int[] groupIds = repository.db.getUserIdsByName(sta, someGroupName);
			//어드민
			if (security == 1048576) {
				return true;
			}else if (u_id == 1048577) {//게스트
				return false;
			}
			// Both tables are filtered on the same id, so this returns the ids of the groups whose
			// u_id is this user; the oz_user part only requires that the user exists.
			String query = "SELECT oz_group.id FROM oz_user, oz_group"
					+" WHERE  oz_user.id  = "+u_id
						+ " and oz_group.u_id = "+u_id;
			// Each group the user administers is tried for the target's group (groupIds[1]).
			Vector groups = repository.db.queryIntColumn(sta, query);
			for (int i = 0; i < groups.size(); i++) {
				if (checkGroupAdmin(sta, u_id, ((Integer) groups.elementAt(i)).intValue(), groupIds[1], groupIds[0])) return true;
			}
			return false;
		}catch(Exception e){
			String errMsg = "fail to check if the user is group admin: ";
			conn.rollback();
			log.error(errMsg + e.getMessage(), e);
			throw new OZRepositoryException(10605035, errMsg + e.getMessage());
		} finally {
			try {
				if (rs != null) rs.close();
				if (sta != null) sta.close();
				sta = null;
				rs = null;
			} catch (Exception ignore) {
			}
			repository.db.releaseConnection(conn);
		}
	}
	/**
	 * Going by the call: oldUpperGroupID is a group the user administers, newUpperGroupID is the
	 * target's group, and groupID is the target user's id. userID is not used.
	 */
	private boolean checkGroupAdmin(Statement sta, int userID, int oldUpperGroupID, int newUpperGroupID, int groupID) throws OZRepositoryException{
		String query = "";
		ResultSet rs = null;
		try{
			Vector gVec = new Vector();
			gVec.addElement(new Integer(oldUpperGroupID));
			// The subtree is seeded with the administered group and, per the loop below, contains
			// that group as well as the groups below it.
			Vector subGroups = repository.dbtree.getSubtreeIds(sta, "oz_group", gVec);
			//내 그룹과 하위 그룹멤버 경우는 true, 그렇지 않은 경우는 false
			String subGroupsNum = "";
			boolean isChecked = false;
			for (int i = 0, cnt = subGroups.size(); i < cnt; i++) {
				int subID = ((Integer)(subGroups.elementAt(i))).intValue();
				subGroupsNum += subID+",";
				if(subID == newUpperGroupID) isChecked = true;
			}		
			// Example: administered group 10 with subtree {10, 12, 15} and target group 12 passes;
			// target group 20 gives false without any user query.
			if(!isChecked) return false;
			// Removes the trailing comma. The subtree is not empty once isChecked is true, so the
			// list has at least one id.
			subGroupsNum = subGroupsNum.substring(0, subGroupsNum.length()-1);
			
			query = "SELECT * FROM oz_user"
			+" WHERE  oz_user.p_id in (" + subGroupsNum + ")";
			rs = repository.db.executeQuery(sta, query);
			boolean returnVal = false;
			while(rs.next()){
				//자신이 그룹에 속해있는 경우에는 true, 그렇지 않은 경우 false;
				int cuid = rs.getInt(1);
				if(cuid == groupID) {
					returnVal = true;
					break;
				}
			}
			return returnVal;
		}catch (Exception e) {
			String errMsg = "fail to check if the user is group admin: ";
			// An OZRepositoryException is not logged again here, but it is still rewrapped with
			// code 10605035.
			if(!(e instanceof OZRepositoryException)) log.error(errMsg, e);
			throw new OZRepositoryException(10605035, errMsg + e.getMessage());
		}finally{
			try{
				if (rs != null) rs.close();
				rs = null;
			}catch(Exception ex){				
			}
		}
	}
}
