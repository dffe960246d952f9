package oz.framework.cp.message.repository;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.repositoryex.IOZRepositoryGroup;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.server.ServerException;
import oz.util.PathUtils;

/**
 * Server side of the group request: creates, deletes, moves and renames groups through the
 * repository adapter, and keeps the client's int group ids mapped to the adapter's group ids.
 */
public class OZRepositoryRequestGroup extends OZRepositoryRequestGroupCM
{
    public void fetchMessage(OZDataOutputStream os, HttpServlet servlet, HttpServletRequest request) throws OZCPException
    {
        try
        {
            cat.debug("Reading Message is successfully completed");
            OZRepositoryResponseGroup response = new OZRepositoryResponseGroup();
            cat.debug("Function Type [" + OZRepositoryRequestUser.getRepositoryTypeName(getType()) + "]");
            OZRepositoryAdapterManager ozRepositoryManager = OZRepositoryAdapterFactory.getInstance();
            response.setType(getType());
            translateEnv(response.getEnvironment());
            IOZRepositoryGroup group = ozRepositoryManager.getOZRepositoryGroup();
            switch (getType())
            {
                // 113 and 304 both create a group; only 304 passes a description, and 113 passes
                // an empty one. The parent's int id is mapped to the adapter's id, and the new
                // adapter id is registered so the client gets an int back.
                case 113:
                case 304:
                    response.setGroupId(OZCompatiblizer.registerGroupID(group.createGroup(sID, getGroupName(),
                        OZCompatiblizer.getGroupID(getUpperGroupId()), getType() == 304 ? getDescription() : "")));
                    break;
                case 114:
                    // The client's int id is mapped to the adapter's id before the delete.
                    group.deleteGroup(sID, OZCompatiblizer.getGroupID(getGroupId()));
                    break;
                case 117:
                    {
                        String groupId = OZCompatiblizer.getGroupID(getGroupId());
                        String parentId = OZCompatiblizer.getGroupID(getUpperGroupId());
                        // The mapping changes only when the adapter reports the move done. The new
                        // id is the parent's id joined with the last name element of the old id.
                        if (group.transferGroup(sID, groupId, parentId))
                        {
                            // a group's id is its path, which changes with its parent
                            OZCompatiblizer.updateGroupID(groupId, PathUtils.joinPath(parentId, PathUtils.getFileName(groupId)));
                        }
                    }
                    break;
                case 144:
                    {
                        String groupId = OZCompatiblizer.getGroupID(getGroupId());
                        // modifyGroupName returns the new id, which takes the old one's place
                        // under the same int id.
                        OZCompatiblizer.updateGroupID(groupId, group.modifyGroupName(sID, groupId, getGroupName()));
                    }
                    break;
                case 406:
                    // Like the category path lookup (179): the path is the group's id.
                    response.setGroupId(OZCompatiblizer.registerGroupID(getGroupName()));
                    break;
            }
            // The response is written for every type, including types that match no case; those
            // carry only the default fields.
            response.write(os);
        }
        catch (OZRepositoryException cause)
        {
            cat.error("Exception occured during fetching", cause);
            // Repository errors keep their own error code; server errors carry only the message.
            throw new OZCPException(cause.getErrorCode(), cause.getMessage());
        }
        catch (ServerException e)
        {
            cat.error("Exception occured during fetching", e);
            throw new OZCPException(e.getMessage());
        }
        catch (IOException e)
        {
            cat.error("Exception occured during fetching", e);
            // I/O failures all map to the one code 10901000.
            throw new OZCPException(10901000, e.getMessage());
        }
    }
}
