/*
 * Executes a decoded user request against the repository and writes the reply to the client.
 * fetchMessage runs after read in OZRepositoryRequestUserCM has filled the fields for the request
 * type. It takes the shared adapter manager and copies the request environment into a new
 * response. It then dispatches on the type code to create, delete, look up or rename a user, and
 * writes the response. Repository, server and I/O failures are logged and rethrown as
 * OZCPException, in which case no response is written; getRepositoryTypeName turns a type code
 * into a log label and is reused by sibling request classes.
 */
package oz.framework.cp.message.repository;

import java.io.IOException;
import java.lang.reflect.Field;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.server.ServerException;

public class OZRepositoryRequestUser extends OZRepositoryRequestUserCM
{
    /**
     * Get Repository type in human readable string.
     *
     * @param val type value of repository service
     * @return type of repository service in human readable string, along with
     *         type value
     */
    public static String getRepositoryTypeName(int val)
    {
        // Reflects over the constants of OZRepositoryConst, an interface the CM classes implement,
        // so its fields are static and the object passed to getInt is ignored.
        Class c = OZRepositoryConst.class;
        Field[] fields = c.getDeclaredFields();
        try
        {
            // The first int constant whose value equals val wins, and getDeclaredFields returns
            // fields in no guaranteed order, so two constants sharing a value may yield either
            // name. Example: if a constant with value 100 exists the result is "100 : " plus its
            // name.
            for (int i = 0; i < fields.length; i++)
            {
                if (fields[i].getType().getName().equalsIgnoreCase("int"))
                {
                    if (fields[i].getInt(c) == val)
                    {
                        return val + " : " + fields[i].getName();
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
        // Reached when no int constant matches or reflection threw, because the catch above
        // swallows every exception; the label degrades to the bare number, e.g. "100".
        return val + "";
    }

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
            OZRepositoryResponseUser response = new OZRepositoryResponseUser();
            cat.debug("Function Type [" + getRepositoryTypeName(getType()) + "]");
            OZRepositoryAdapterManager ozRepositoryManager = OZRepositoryAdapterFactory.getInstance();
            // Echo the request type so the response serializes the matching fields; translateEnv
            // then fills the response environment from this request before any repository call.
            response.setType(getType());
            translateEnv(response.getEnvironment());
            switch (getType())
            {
                case 100:
                    try
                    {
                        // Creates the user in the group that OZCompatiblizer maps the int group id
                        // to, then sends back whatever registerUserID yields for the repository ID
                        // the creation returned.
                        response.setUserId(OZCompatiblizer.registerUserID(ozRepositoryManager.getOZRepositoryGroup().createUserInGroup(sID, getUserName(), getPassword(), OZCompatiblizer.getGroupID(getGroupId()), getDescription())));
                    }
                    catch (OZRepositoryException re)
                    {
                        // groups not supported: create the user without a group
                        if (re.getErrorCode() == 10611001)
                        {
                            // Fallback ignores the group id and creates a standalone user; any
                            // other repository error code propagates to the outer catch.
                            response.setUserId(OZCompatiblizer.registerUserID(ozRepositoryManager.getOZRepositoryUser().createUser(sID, getUserName(), getPassword(), getDescription())));
                        }
                        else
                        {
                            throw re;
                        }
                    }
                    break;
                // Types 101 and 303 behave identically here: both delete by the repository ID that
                // OZCompatiblizer maps the int user id to.
                case 101:
                    ozRepositoryManager.getOZRepositoryUser().deleteUser(sID, OZCompatiblizer.getUserID(getUserId()));
                    break;
                case 303:
                    ozRepositoryManager.getOZRepositoryUser().deleteUser(sID, OZCompatiblizer.getUserID(getUserId()));
                    break;
                // No repository call: the user name returned is the repository ID string
                // OZCompatiblizer holds for the int id.
                case 173:
                    response.setUserName(OZCompatiblizer.getUserID(getUserId()));
                    break;
                case 143:
                    {
                        // Look up the old string ID once so updateUserID receives it together with
                        // the value modifyUserName returns after the rename.
                        String userId = OZCompatiblizer.getUserID(getUserId());
                        OZCompatiblizer.updateUserID(userId, ozRepositoryManager.getOZRepositoryUser().modifyUserName(sID, userId, getUserName()));
                    }
                    break;
                case 302:
                    // Type 302 is always refused with the same code used for unsupported groups,
                    // so the client receives an OZCPException carrying 10611001.
                    throw new OZRepositoryException(10611001, "Not supported.");
            }
            response.write(os);
        }
        catch (OZRepositoryException cause)
        {
            cat.error("Exception occured during fetching", cause);
            // Keeps the repository error code so the client can tell failure kinds apart; the
            // ServerException branch carries only its message, and I/O errors get the fixed code
            // 10901000.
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
