/*
 * Implements user operations for a repository with exactly two accounts, whose IDs and admin
 * password are static fields of OZLocalRepositoryAdapter shared with the rest of the adapter.
 * Operations that would create, list or edit other users throw OZRepositoryException with code
 * 10611001. Login checks and password changes test the guest ID first and the admin ID second:
 * guest requests succeed without a check, the admin is compared against the stored password, and
 * other IDs are refused. The admin password is kept in the form returned by crypto.lookup, so
 * storing and checking both pass the plain value through lookup first.
 */
package oz.framework.repositoryex.adapter.local;

import com.ralreto.log4oz.OZLog;

import oz.framework.cp.message.repository.OZCompatiblizer;
import oz.framework.repositoryex.IOZRepository;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.UserAdapter;
import oz.framework.repositoryex.adapter.impl.OZUserInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZUserInfoListImpl;
import oz.framework.repositoryex.info.IOZUserHistoryInfoList;
import oz.framework.repositoryex.info.IOZUserInfo;
import oz.framework.repositoryex.info.IOZUserInfoList;

/**
 * User adapter for the local repository, which only knows the admin and guest users.
 */
public class LocalUserAdapter implements UserAdapter {

	private IOZRepository repository = null;
	/**
	 * Set by the constructor; checkUserPwd uses it to record a failed admin password check at
	 * debug level.
	 */
	public OZLog log = null;
	
	
	public LocalUserAdapter(IOZRepository repository,  OZLog log) {
		this.repository = repository;
		this.log = log;
	}
	
	public IOZRepository getOZRepository()
	{
		return this.repository; 
	}

	
	public int getAccessTypeUser()
	{
		return 4070;
	}

	
	public boolean deleteUser(Object userEnv, String deleteUserID) throws OZRepositoryException
	{
		throw new OZRepositoryException(10611001, "Not supported.");
	}

	
	public void recordLogin(Object userEnv, String clientInfo) throws OZRepositoryException
	{
		// No-op for the local repository.
	}
	public IOZUserInfoList getAdminList(Object userEnv) throws OZRepositoryException
	{
		throw new OZRepositoryException(10611001, "Not supported.");
	}

	public boolean isExternalLogin() throws OZRepositoryException
	{
		return false;
	}
	
	/**
	 * Returns true only for the admin user.
	 */  
	public boolean isCheckAdmin(Object userEnv,  String findUserID ) throws OZRepositoryException
	{
		// Guest is tested first, so an ID matching the guest ID never counts as admin; a null ID
		// gives false.
		if(!OZLocalRepositoryAdapter.GUEST_ID.equals(findUserID))
		{
			if(OZLocalRepositoryAdapter.ADMIN_ID.equals(findUserID))
			{
				return true;
			}
		}
		return false;
	}
	
	public String createUser(Object userEnv, String newUserID , String password,  String desc) 
		throws OZRepositoryException
	{
		throw new OZRepositoryException(10611001, "Not supported.");
	}
	
	public IOZUserInfoList getUserList(Object userEnv, String groupID, boolean recursive)  
		throws OZRepositoryException
	{
		throw new OZRepositoryException(10611001, "Not supported.");
	}
	
	/**
	 * Fixed at one, matching the single admin account.
	 */
	public int getAdminCount(Object userEnv) throws OZRepositoryException
	{
		return 1;
	}
	
	
	public boolean removeAdmin(Object userEnv,  String userID, String clientInfo)  
		throws OZRepositoryException
	{
		throw new OZRepositoryException(10611001, "Not supported.");
	}
	
	
	public boolean deleteUser(Object userEnv, String userID, String clientInfo)  
		throws OZRepositoryException
	{
		throw new OZRepositoryException(10611001, "Not supported.");
	}
	
	
	public boolean modifyAllowIP(Object userEnv, String userID, String allowIP,  String clientInfo)  
		throws OZRepositoryException
	{
		throw new OZRepositoryException(10611001, "Not supported.");
	}
	
	
	public IOZUserHistoryInfoList getUserHistoryList(Object userEnv,  
			String userID, 
			 String startDate, 
			 String endDate, 
			 String level, 
			 String ip) throws OZRepositoryException
	{
		throw new OZRepositoryException(10611001, "Not supported.");
	}

	public String createUser(Object userEnv, String userName, String password, String userDesc, String clientInfo) 
		throws OZRepositoryException
	{
		throw new OZRepositoryException(10611001, "Not supported.");
	}
	
	
	/**
	 * Renames the admin user; other users are not supported.
	 */
	public String modifyUserName(Object userEnv, String modifyUserID, String newName)
		throws OZRepositoryException
	{
		// Guest renames are refused before the admin test, so they never reach the admin branch.
		if(OZLocalRepositoryAdapter.GUEST_ID.equals(modifyUserID))

		{
			throw new OZRepositoryException(10611001, "Not supported.");
		}
		if(OZLocalRepositoryAdapter.ADMIN_ID.equals(modifyUserID))
		{
			// ADMIN_ID is static, so the new name applies to every later check; for example
			// checkUserPwd with the old ID then throws 10605012.
			OZLocalRepositoryAdapter.ADMIN_ID = newName;
			OZLocalRepositoryAdapter.savePassword(OZLocalRepositoryAdapter.ADMIN_ID, OZLocalRepositoryAdapter.ADMIN_PW);
			
			// modifyUserID still holds the old ID here, so the call receives both old and new
			// names.
			OZCompatiblizer.updateUserID(modifyUserID, newName);
			
			return OZLocalRepositoryAdapter.ADMIN_ID;
		}
		throw new OZRepositoryException(10611001, "Not supported.");
	}
	
	public boolean modifyUserDesc(Object userEnv, String modifyUserID, String modifyDesc) throws OZRepositoryException
	{
		throw new OZRepositoryException(10611001, "Not supported.");
	}
	
	/**
	 * Changes the admin password; the guest user always succeeds.
	 */
	public boolean modifyUserPwd( Object userEnv, String modifyUserID, String oldPwd, String newPwd) 
		throws OZRepositoryException
	{
		if(OZLocalRepositoryAdapter.GUEST_ID.equals(modifyUserID))
		{
			return true;
		}
		else if(isCheckAdmin(userEnv, modifyUserID))		
		{
			// Converted before saving so the stored and cached value has the same form
			// checkUserPwd compares against.
			newPwd = OZLocalRepositoryAdapter.crypto.lookup(newPwd);
			boolean result = OZLocalRepositoryAdapter.savePassword(OZLocalRepositoryAdapter.ADMIN_ID, newPwd);
			if(result)
			{
				// The cached password changes only after a successful save, so a failed save keeps
				// memory and storage on the old value.
				OZLocalRepositoryAdapter.ADMIN_PW = newPwd;
			}
			return result;
		}
		else
		{
			throw new OZRepositoryException("Password modification is not allowed except administrator. ");
		}		
	}
	

	/**
	 * Delegates to modifyUserName.
	 */
    public String modifyUserName(Object userEnv, String userID, String newName, String clientInfo)
		throws OZRepositoryException
	{
    	return modifyUserName(userEnv, userID, newName);
	}
	
	/**
	 * Delegates to modifyUserPwd.
	 */
    public boolean modifyUserPwd(Object userEnv, String userID, String oldPwd, String newPwd, String clientInfo)
		throws OZRepositoryException
	{
    	return modifyUserPwd(userEnv, userID, oldPwd, newPwd);
	}

	/**
	 * Delegates to deleteUser.
	 */
	public boolean addAdmin(Object userEnv, String userID, String clientInfo) throws OZRepositoryException
	{
		return deleteUser(userEnv, userID);
	}
	
	public IOZUserInfo getUserInfo(Object userEnv, String findUserName) throws OZRepositoryException
	{
		// Builds an entry for any name without checking that the user exists: root group, empty
		// description and zero timestamps.
		OZUserInfoImpl info = new OZUserInfoImpl();
		
		info.setGroupID( "/" );
		info.setGroupName( "/" );
		info.setDesc("");
		info.setLastLoginTime(0L);
		info.setUpdateUserTime(0L);
		info.setUserID(findUserName);
		info.setUserName(findUserName);
		info.setSessionID("-1905");
		return info;
	}
	
    public boolean checkUserPwd(Object userEnv, String userID, String password) throws OZRepositoryException
	{
		String newPass = password;
		
		if(OZLocalRepositoryAdapter.GUEST_ID.equals(userID))
		{
			return  true;
		}
		else if(OZLocalRepositoryAdapter.ADMIN_ID.equals(userID))
		{
			// A wrong admin password returns false after a debug log line, while an unknown ID
			// throws below.
			if(!OZLocalRepositoryAdapter.ADMIN_PW.equals(OZLocalRepositoryAdapter.crypto.lookup(newPass)))
			{
				this.log.debug("Fail to check password : " + userID);
				return false;
			}
			return true;
		}
		else
		{
			throw new OZRepositoryException(	10605012, 
							"Fail to check password. User does not exist :" + userID);
		}
	}
	
    public IOZUserInfoList getUserInfoList(Object userEnv) throws OZRepositoryException
    {
    	OZUserInfoListImpl list = new OZUserInfoListImpl();
    	
    	// Admin first, then guest; both IDs are read at call time, so an admin rename shows up
    	// here.
    	list.addUserInfo(this.getUserInfo(userEnv, OZLocalRepositoryAdapter.ADMIN_ID));
    	list.addUserInfo(this.getUserInfo(userEnv, OZLocalRepositoryAdapter.GUEST_ID));
    	
    	return list;
    }
}
