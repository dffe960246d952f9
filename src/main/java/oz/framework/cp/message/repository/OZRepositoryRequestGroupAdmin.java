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

/**
 * Server side of the group admin request: grants, checks and removes a user's admin role in a
 * group through the repository adapter.
 */
public class OZRepositoryRequestGroupAdmin extends OZRepositoryRequestGroupAdminCM
{
    public void fetchMessage(OZDataOutputStream os, HttpServlet servlet, HttpServletRequest request) throws OZCPException
    {
        try
        {
            cat.debug("Reading Message is successfully completed");
            OZRepositoryResponseGroupAdmin response = new OZRepositoryResponseGroupAdmin();
            cat.debug("Function Type [" + OZRepositoryRequestUser.getRepositoryTypeName(getType()) + "]");
            OZRepositoryAdapterManager ozRepositoryManager = OZRepositoryAdapterFactory.getInstance();
            response.setType(getType());
            translateEnv(response.getEnvironment());
            IOZRepositoryGroup group = ozRepositoryManager.getOZRepositoryGroup();
            switch (getType())
            {
                // 115 and 305 do the same thing. Both user and group int ids are mapped to adapter
                // ids first.
                case 115:
                case 305:
                    group.addGroupAdmin(sID, OZCompatiblizer.getUserID(getUserId()), OZCompatiblizer.getGroupID(getGroupId()));
                    break;
                case 116:
                    // Only 116 sets the check result; every other type sends its default.
                    response.setCheckAdmin(group.isUserGroupAdmin(sID, OZCompatiblizer.getUserID(getUserId()), OZCompatiblizer.getGroupID(getGroupId())));
                    break;
                case 306:
                    group.removeGroupAdmin(sID, OZCompatiblizer.getUserID(getUserId()), OZCompatiblizer.getGroupID(getGroupId()));
                    break;
            }
            // Reached only when the adapter call succeeded; any failure skips the response and
            // becomes an OZCPException.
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
