/*
 * Implements GroupAdapter for the local repository as one fixed root group "/". Every create,
 * modify, delete, transfer, admin-change and list call throws OZRepositoryException with code
 * 10611001. The read calls build fixed answers. User data comes from adapter.getRepositoryUser(),
 * so the group's members are just the admin and guest accounts, and the group-admin check is
 * passed on to that user adapter. Each clientInfo overload drops clientInfo and calls the shorter
 * overload, so each of them throws as well.
 */
package oz.framework.repositoryex.adapter.local;

import com.ralreto.log4oz.OZLog;

import oz.framework.repositoryex.IOZRepository;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.GroupAdapter;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.repositoryex.adapter.impl.OZGroupInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZUserInfoListImpl;
import oz.framework.repositoryex.info.IOZGroupInfo;
import oz.framework.repositoryex.info.IOZGroupInfoList;
import oz.framework.repositoryex.info.IOZUserInfoList;

/**
 * 这里的用户与权限都通过UserAdapter来设定与判断，此处不提供与用户有关的任何服务
 *
 */
public class LocalGroupAdapter implements GroupAdapter{

    /**
     * The local repository adapter that owns this object; it supplies the user adapter and is
     * returned as the repository.
     */
    private OZLocalRepositoryAdapter adapter = null;
    public OZLog log = null;
	private OZRepositoryAdapterManager adapterManager = null;
    public LocalGroupAdapter(OZLocalRepositoryAdapter adapter,OZLog log){
        this.adapter = adapter;
        this.log = log;
        // Any exception here is swallowed and leaves adapterManager null, so construction never
        // fails on it.
        try{
        	adapterManager = OZRepositoryAdapterFactory.getInstance();
        }catch(Exception e) {
			// 如果发生异常表示Manager没有被配置
		}
    }

    // 所有的成员为只读
    public int getAccessTypeGroup() {
        // A fixed value that does not depend on the session or the adapter's state.
        return 74944;
    }

    public IOZRepository getOZRepository() throws OZRepositoryException {
        return adapter;
    }

    public String createGroup(Object pSession, String groupName,
                              String parentGroupID, String desc) throws
            OZRepositoryException {
    	// 10611001 with "Not supported." is the code this package uses for each operation it
    	// refuses.
    	throw new OZRepositoryException(10611001, "Not supported.");
    }

    public String modifyGroupName(Object session, String groupID, String updateName) throws OZRepositoryException {
        throw new OZRepositoryException(10611001, "Not supported.");
    }

    public boolean modifyGroupDesc(Object session, String groupID, String updateDesc) throws OZRepositoryException {
        throw new OZRepositoryException(10611001, "Not supported.");
    }

    public boolean deleteGroup(Object session, String groupID) throws OZRepositoryException {
        throw new OZRepositoryException(10611001, "Not supported.");
    }

    public String createUserInGroup(Object session, String userName,
                                    String password, String groupID, String desc) throws
            OZRepositoryException {
        throw new OZRepositoryException(10611001, "Not supported.");
    }

    public boolean transferGroup(Object session,String groupID,String parentGroupID) throws OZRepositoryException{
        throw new OZRepositoryException(10611001, "Not supported.");
    }

    public boolean transferUser(Object session,String userID,String groupID) throws OZRepositoryException{
        throw new OZRepositoryException(10611001, "Not supported.");
    }

    // 只返回adminName与guestName
    public IOZUserInfoList getUserInfoListInGroup(Object session, String groupID) throws OZRepositoryException {
        // This local variable shadows the log field. The list always has exactly two entries,
        // admin first, and groupID is ignored. An exception from getUserInfo for either ID ends
        // the call with no list.
        OZUserInfoListImpl log = new OZUserInfoListImpl();
        log.addUserInfo(adapter.getRepositoryUser().getUserInfo(session,OZLocalRepositoryAdapter.ADMIN_ID));
        log.addUserInfo(adapter.getRepositoryUser().getUserInfo(session,OZLocalRepositoryAdapter.GUEST_ID));
        return log;
    }

    // 只处理root组
    public IOZGroupInfo getGroupInfo(Object session, String groupID) throws OZRepositoryException {
        // groupID is ignored: any ID, even an unknown one, returns this same root record with perm
        // 7 and update time 0.
        OZGroupInfoImpl group = new OZGroupInfoImpl();
        group.setGroupID("/");
        group.setGroupName("");
        group.setDesc("");
        group.setParentGroupID("");
        group.setParentGroupName("");
        group.setUpdateTime(0L);
        group.setPerm(7);
        return group;
    }

    public IOZGroupInfoList getSubGroupInfoList(Object session, String groupID) throws OZRepositoryException {
        throw new OZRepositoryException(10611001, "Not supported.");
    }

    public IOZGroupInfo getParentGroupInfo(Object session, String groupID) throws OZRepositoryException {
        throw new OZRepositoryException(10611001, "Not supported.");
    }

    public String getGroupIdOfUser(Object session, String userID) throws OZRepositoryException {
        // Every user, known or not, belongs to the single root group.
        return "/";
    }

    public boolean addGroupAdmin(Object session, String userID, String groupID) throws OZRepositoryException {
        throw new OZRepositoryException(10611001, "Not supported.");
    }

    public boolean removeGroupAdmin(Object session, String userID, String groupID) throws OZRepositoryException {
        throw new OZRepositoryException(10611001, "Not supported.");
    }

    public boolean isUserGroupAdmin(Object session, String userID, String groupID) throws OZRepositoryException {
        // Any administrator counts, whatever groupID is given.
        return adapter.getRepositoryUser().isCheckAdmin(session, userID);
    }

    public IOZUserInfoList getUserAdminListInGroup(Object session, String groupID) throws OZRepositoryException {
        throw new OZRepositoryException(10611001, "Not supported.");
    }

    public IOZGroupInfoList getGroupInfoList(Object session, String groupID, boolean recursive) throws OZRepositoryException {
        throw new OZRepositoryException(10611001, "Not supported.");
    }

	public String createGroup(Object sSession,String groupName,String parentGroupID,
                                       String desc,
                                       String clientInfo) throws OZRepositoryException {
		// createGroup always throws, so this call always fails with code 10611001.
		return createGroup(sSession, groupName, parentGroupID, desc);
	}

	/**
	 * Like the other clientInfo overloads below, it delegates to a method that always throws, so
	 * it always fails with code 10611001.
	 */
	public String modifyGroupName(Object sSession,String groupID,String newName, String clientInfo) throws OZRepositoryException {
		return modifyGroupName(sSession, groupID, newName);
	}

	public boolean deleteGroup(Object sSession,String groupID,String clientInfo) throws OZRepositoryException {
		return deleteGroup(sSession, groupID);
	}

	public String createUserInGroup(Object sSession,String userName,String password,
                    String groupID, String desc, String clientInfo)  throws OZRepositoryException {
		return createUserInGroup(sSession, userName, password, groupID, desc);
	}

	public boolean transferUser(Object pSession,String userID,String groupID,String clientInfo) throws OZRepositoryException {
		return transferUser(pSession, userID, groupID);
	}

	public boolean transferGroup(Object pSession,String groupID,String parentGroupID,String clientInfo) throws OZRepositoryException {
		return transferGroup(pSession, groupID, parentGroupID);
	}

	public boolean addGroupAdmin(Object sSession,String userID,String groupID,String clientInfo)  throws OZRepositoryException {
		return addGroupAdmin(sSession, userID, groupID);
	}

	public boolean removeGroupAdmin(Object sSession,String userID,String groupID,String clientInfo)  throws OZRepositoryException {
		return removeGroupAdmin(sSession, userID, groupID);
	}

}
