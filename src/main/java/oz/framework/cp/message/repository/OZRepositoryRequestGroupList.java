package oz.framework.cp.message.repository;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.repositoryex.IOZRepositoryGroup;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.GroupAdapter;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.repositoryex.adapter.impl.OZGroupInfoListImpl;
import oz.framework.repositoryex.info.IOZGroupInfo;
import oz.framework.repositoryex.info.IOZGroupInfoList;
import oz.server.ServerException;

/**
 * Server side of the group list request: lists groups through the repository adapter and sends
 * them in the client's RepositoryGroupList form.
 */
public class OZRepositoryRequestGroupList extends OZRepositoryRequestGroupListCM
{
    public void fetchMessage(OZDataOutputStream os, HttpServlet servlet, HttpServletRequest request) throws OZCPException
    {
        try
        {
            cat.debug("Reading Message is successfully completed");
            OZRepositoryResponseGroupList response = new OZRepositoryResponseGroupList();
            cat.debug("Function Type [" + OZRepositoryRequestUser.getRepositoryTypeName(getType()) + "]");
            // OZCompatiblizer turns the protocol's int ids into the adapter's ids, and turns the
            // adapter's results back into the client's form.
            OZRepositoryAdapterManager ozRepositoryManager = OZRepositoryAdapterFactory.getInstance();
            response.setType(getType());
            translateEnv(response.getEnvironment());
            IOZRepositoryGroup group = ozRepositoryManager.getOZRepositoryGroup();
            switch (getType())
            {
                // Both types answer with the sub groups of the given group.
                case 119:
                case 409:
                    response.setGroupInfoList(OZCompatiblizer.convert(group.getSubGroupInfoList(sID, OZCompatiblizer.getGroupID(getGroupId()))));
                    break;
                case 184:
                    response.setGroupInfo(OZCompatiblizer.convert(group.getGroupInfo(sID, OZCompatiblizer.getGroupID(getGroupId()))));
                    break;
                // The permission byte is passed through as it came off the wire.
                case 140:
                    response.setGroupInfoList(OZCompatiblizer.convert(ozRepositoryManager.getOZRepositoryAuthGroupItem().getGroupListAuthToItem(sID, OZCompatiblizer.getItemID(getItemId()), getPermission())));
                    break;
                case 155:
                    response.setGroupInfoList(OZCompatiblizer.convert(ozRepositoryManager.getOZRepositoryAuthGroupCategory().getGroupListAuthToCategory(sID, OZCompatiblizer.getCategoryID(getCategoryId()), getPermission())));
                    break;
                // Any type not listed here gets a response with only its type and environment set.
                case 311:
                    response.setGroupInfoList(OZCompatiblizer.convert(groupsAdministeredBy(group, OZCompatiblizer.getUserID(getUserId()))));
                    break;
            }
            // The response is written only if no exception was thrown. Otherwise the client
            // receives an OZCPException instead.
            response.write(os);
        }
        catch (OZRepositoryException cause)
        {
            cat.error("Exception occured during fetching", cause);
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
            // I/O failures get this fixed code, while repository errors keep their own code.
            throw new OZCPException(10901000, e.getMessage());
        }
    }

    /**
     * The groups below the root whose admin list holds the user. Needs the recursive group
     * listing (access bit 0x10000); without it the adapter cannot answer.
     */
    private IOZGroupInfoList groupsAdministeredBy(IOZRepositoryGroup group, String userId) throws OZRepositoryException
    {
        // All bits of 0x10000 must be set in the access type. Otherwise the request fails with the
        // same not-supported code used elsewhere.
        if ((group.getAccessTypeGroup() & 0x10000) != 0x10000)
        {
            throw new OZRepositoryException(10611001, "Not supported.");
        }
        // This lists every group under the root, so each call scans the whole tree.
        IOZGroupInfoList all = ((GroupAdapter) group).getGroupInfoList(sID, "/", true);
        OZGroupInfoListImpl result = new OZGroupInfoListImpl();
        for (int i = 0; i < all.getSize(); i++)
        {
            IOZGroupInfo info = all.getGroupInfo(i);
            // Groups with no admin list are skipped. Admin lists are keyed by the adapter's user
            // id, not the protocol's int.
            if (info.getGroupAdminList() != null && info.getGroupAdminList().containsKey(userId))
            {
                result.addGroupInfo(info);
            }
        }
        return result;
    }
}
