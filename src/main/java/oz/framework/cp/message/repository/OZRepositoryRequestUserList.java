/*
 * Answers requests for user lists and single user records. fetchMessage, called after read has
 * filled the ids for the type, builds a response with the echoed type and environment. It asks the
 * user, group or authorization adapter for users, converts the result through OZCompatiblizer, and
 * writes it. Lists cover all users, members of a group, or users holding a permission on an item
 * or category, while type 182 returns one user; errors become OZCPException and no response is
 * written.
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

public class OZRepositoryRequestUserList extends OZRepositoryRequestUserListCM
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
            OZRepositoryResponseUserList response = new OZRepositoryResponseUserList();
            cat.debug("Function Type [" + OZRepositoryRequestUser.getRepositoryTypeName(getType()) + "]");
            OZRepositoryAdapterManager ozRepositoryManager = OZRepositoryAdapterFactory.getInstance();
            response.setType(getType());
            translateEnv(response.getEnvironment());
            switch (getType())
            {
                case 112:
                    // All users, without any filter, converted through OZCompatiblizer.
                    response.setUserInfoList(OZCompatiblizer.convert(ozRepositoryManager.getOZRepositoryUser().getUserInfoList(sID)));
                    break;
                case 182:
                    // Single record: the int user id is mapped to its repository string before the
                    // lookup.
                    response.setUserInfo(OZCompatiblizer.convert(ozRepositoryManager.getOZRepositoryUser().getUserInfo(sID, OZCompatiblizer.getUserID(getUserId()))));
                    break;
                case 118:
                    // Resolved once before the try so the fallback can compare it with the root
                    // path.
                    String groupIdString = OZCompatiblizer.getGroupID(getGroupId());
                    try
                    {
                        response.setUserInfoList(OZCompatiblizer.convert(ozRepositoryManager.getOZRepositoryGroup().getUserInfoListInGroup(sID, groupIdString)));
                    }
                    catch (OZRepositoryException re)
                    {
                        // groups not supported: the root group lists all users
                        if (re.getErrorCode() == 10611001)
                        {
                            // Only the root group can be served without group support, by listing
                            // every user; e.g. a group id mapped to "/" yields the full list,
                            // while any other id rethrows the error.
                            if ("/".equals(groupIdString))
                            {
                                response.setUserInfoList(OZCompatiblizer.convert(ozRepositoryManager.getOZRepositoryUser().getUserInfoList(sID)));
                            }
                            else
                            {
                                throw re;
                            }
                        }
                        else
                        {
                            throw re;
                        }
                    }
                    break;
                case 139:
                    // The permission byte from the request is passed through unchanged together
                    // with the mapped item id.
                    response.setUserInfoList(OZCompatiblizer.convert(ozRepositoryManager.getOZRepositoryAuthUserItem().getUserListAuthToItem(sID, OZCompatiblizer.getItemID(getItemId()), getPermission())));
                    break;
                case 154:
                    // Same as 139, but against a category and the category authorization adapter.
                    response.setUserInfoList(OZCompatiblizer.convert(ozRepositoryManager.getOZRepositoryAuthUserCategory().getUserListAuthToCategory(sID, OZCompatiblizer.getCategoryID(getCategoryId()), getPermission())));
                    break;
            }
            response.write(os);
        }
        catch (OZRepositoryException cause)
        {
            cat.error("Exception occured during fetching", cause);
            // Keeps repository error codes; server errors keep only the message, and I/O errors
            // map to 10901000.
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
