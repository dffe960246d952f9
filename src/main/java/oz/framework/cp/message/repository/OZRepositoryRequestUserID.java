/*
 * Resolves mappings between users and groups. Once read has filled the fields for the type,
 * fetchMessage echoes type and environment into a response. It then finds a user's group, turns a
 * user name into a user id, or moves a user into another group, and writes the response. A group
 * lookup the repository cannot serve falls back to the root group, and other errors are rethrown
 * as OZCPException without writing a response.
 */
package oz.framework.cp.message.repository;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.server.ServerException;

public class OZRepositoryRequestUserID extends OZRepositoryRequestUserIDCM
{
    /**
     * Fetch client request and handle properly.
     *
     * @param os OZDataOutputStream for fetching data with client
     * @param servlet HttpServlet the servlet the request is fetched
     * @param request HttpServletRequest the request to be fetched
     * @exception OZCPException
     */
    public void fetchMessage(OZDataOutputStream os, HttpServlet servlet, HttpServletRequest request) throws OZCPException
    {
        try
        {
            cat.debug("Reading Message is successfully completed");
            OZRepositoryResponseUserID response = new OZRepositoryResponseUserID();
            // Reuses the label helper from OZRepositoryRequestUser so the log shows the constant
            // name when one matches the type.
            cat.debug("Function Type [" + OZRepositoryRequestUser.getRepositoryTypeName(getType()) + "]");

            OZRepositoryAdapterManager ozRepositoryManager = OZRepositoryAdapterFactory.getInstance();
            response.setType(getType());
            translateEnv(response.getEnvironment());
            switch (getType())
            {
                case 109:
                    try
                    {
                        // The repository returns a string group ID, and registerGroupID turns it
                        // into the value the client receives.
                        response.setGroupId(OZCompatiblizer.registerGroupID(ozRepositoryManager.getOZRepositoryGroup().getGroupIdOfUser(sID, OZCompatiblizer.getUserID(getUserId()))));
                    }
                    catch (OZRepositoryException re)
                    {
                        // groups not supported: the user belongs to the root
                        if (re.getErrorCode() == 10611001)
                        {
                            // Without group support every user is reported in the group registered
                            // for "/"; other error codes go on to the outer handler.
                            response.setGroupId(OZCompatiblizer.registerGroupID("/"));
                        }
                        else
                        {
                            throw re;
                        }
                    }
                    break;
                case 110:
                    // No repository lookup: the name itself is registered as the user's string ID,
                    // so name and ID are the same text.
                    response.setUserId(OZCompatiblizer.registerUserID(getUserName()));
                    break;
                case 111:
                    // Only the target group and the user are passed, each int mapped to its
                    // repository string first.
                    ozRepositoryManager.getOZRepositoryGroup().transferUser(sID, OZCompatiblizer.getUserID(getUserId()), OZCompatiblizer.getGroupID(getGroupId()));
                    break;
            }
            response.write(os);
        }
        catch (OZRepositoryException cause)
        {
            cat.error("Exception occured during fetching", cause);
            // Keeps the repository error code for the client; server errors carry only the
            // message, and I/O errors get 10901000.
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
            throw new OZCPException(10901000, e.getMessage());
        }
    }
}
