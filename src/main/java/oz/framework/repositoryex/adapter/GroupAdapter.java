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
    /** createGroup, recording clientInfo. */
    public String getGroupAttribute(Object session, String groupName, String parentGroupID, String desc,
                                    String clientInfo) throws OZRepositoryException;

    /** modifyGroupName, recording clientInfo. */
    public String lookupGroupId(Object session, String groupID, String newName, String clientInfo)
                                throws OZRepositoryException;

    /** deleteGroup, recording clientInfo. */
    public boolean isGroupMember(Object session, String groupID, String clientInfo) throws OZRepositoryException;

    /** createUserInGroup, recording clientInfo. */
    public String createGroupKey(Object session, String userName, String password, String groupID, String desc,
                                 String clientInfo) throws OZRepositoryException;

    /** transferUser, recording clientInfo. */
    public boolean deleteGroup2(Object session, String userID, String groupID, String clientInfo)
                                throws OZRepositoryException;

    /** addGroupAdmin, recording clientInfo. */
    public boolean moveGroup(Object session, String userID, String groupID, String clientInfo)
                             throws OZRepositoryException;

    /** removeGroupAdmin, recording clientInfo. */
    public boolean hasGroup(Object session, String userID, String groupID, String clientInfo)
                            throws OZRepositoryException;

    /** transferGroup, recording clientInfo. */
    public boolean renameGroup(Object session, String groupID, String parentGroupID, String clientInfo)
                               throws OZRepositoryException;

    public IOZGroupInfoList getGroupInfoList(Object session, String groupID, boolean recursive)
                                             throws OZRepositoryException;
}
