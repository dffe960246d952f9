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

/**
 * Server side of the distribution request: packs the category tree under the distribution root,
 * sub categories included, into one archive stream.
 */
public class OZRepositoryRequestDistribution extends OZRepositoryRequestDistributionCM
{
    public void fetchMessage(OZDataOutputStream os, HttpServlet servlet, HttpServletRequest request) throws OZCPException
    {
        try
        {
            cat.debug("Reading Message is successfully completed");
            OZRepositoryResponseDistribution response = new OZRepositoryResponseDistribution();
            // The name lookup only feeds the debug log.
            cat.debug("Function Type [" + OZRepositoryRequestUser.getRepositoryTypeName(getType()) + "]");
            OZRepositoryAdapterManager ozRepositoryManager = OZRepositoryAdapterFactory.getInstance();
            response.setType(getType());
            // The environment must be filled before write(), which sends it ahead of the body.
            translateEnv(response.getEnvironment());
            switch (getType())
            {
                // Only type 407 sets a stream. Any other type gets a response with no stream set.
                case 407:
                    response.setInputStream(ozRepositoryManager.distributeRepository(sID, getDistributionRoot(), true));
                    break;
            }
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
