/*
 * Handles requests that change or fetch a user's description. After read has filled the user id
 * and, for type 107, the new text, fetchMessage builds a response with the same type and
 * environment. It then calls the repository's user adapter and writes the response to the client.
 * Type 107 sends nothing beyond the echoed header, while 108 returns the stored description;
 * failures become OZCPException and suppress the response.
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

public class OZRepositoryRequestUserDesc extends OZRepositoryRequestUserDescCM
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
            OZRepositoryResponseUserDesc response = new OZRepositoryResponseUserDesc();
            OZRepositoryAdapterManager ozRepositoryManager = OZRepositoryAdapterFactory.getInstance();
            // Types other than 107 and 108 skip the switch and still write a response carrying
            // only the echoed type and environment.
            response.setType(getType());
            translateEnv(response.getEnvironment());
            switch (getType())
            {
                case 107:
                    ozRepositoryManager.getOZRepositoryUser().modifyUserDesc(sID, OZCompatiblizer.getUserID(getUserId()), getDescription());
                    break;
                case 108:
                    // Reads the full user info record only to take its description.
                    response.setDescription(ozRepositoryManager.getOZRepositoryUser().getUserInfo(sID, OZCompatiblizer.getUserID(getUserId())).getDesc());
                    break;
            }
            response.write(os);
        }
        catch (OZRepositoryException cause)
        {
            cat.error("Exception occured during fetching", cause);
            // Repository errors keep their code; server errors keep only the message, and I/O
            // errors take 10901000.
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
