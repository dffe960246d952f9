package oz.framework.repositoryex.adapter;

import oz.framework.repositoryex.IOZRepositoryGroup;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.info.IOZGroupInfoList;

/**
 * Group contract used by the adapter layer: the variants of the group operations that also record
 * the client's address (clientInfo), chosen by the bits of getAccessTypeGroup.
 */
public interface GroupAdapter extends IOZRepositoryGroup
{
    /** Also records clientInfo. */
    public String createGroup(Object session, String groupName, String parentGroupID, String desc,
                              String clientInfo) throws OZRepositoryException;

    /** Also records clientInfo. */
    public String modifyGroupName(Object session, String groupID, String newName, String clientInfo)
                                  throws OZRepositoryException;

    /** Also records clientInfo. */
    public boolean deleteGroup(Object session, String groupID, String clientInfo) throws OZRepositoryException;

    /** Also records clientInfo. */
    public String createUserInGroup(Object session, String userName, String password, String groupID, String desc,
                                    String clientInfo) throws OZRepositoryException;

    /** Also records clientInfo. */
    public boolean transferUser(Object session, String userID, String groupID, String clientInfo)
                                throws OZRepositoryException;

    /** Also records clientInfo. */
    public boolean addGroupAdmin(Object session, String userID, String groupID, String clientInfo)
                                 throws OZRepositoryException;

    /** Also records clientInfo. */
    public boolean removeGroupAdmin(Object session, String userID, String groupID, String clientInfo)
                                    throws OZRepositoryException;

    /** Also records clientInfo. */
    public boolean transferGroup(Object session, String groupID, String parentGroupID, String clientInfo)
                                 throws OZRepositoryException;

    /**
     * Takes no clientInfo, unlike the group changes above. recursive is handed on as given; this
     * contract does not say which groups it adds.
     */
    public IOZGroupInfoList getGroupInfoList(Object session, String groupID, boolean recursive)
                                             throws OZRepositoryException;
}
