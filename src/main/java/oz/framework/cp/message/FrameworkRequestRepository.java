/*
 * Runs repository administration requests on the server: reading and writing repository
 * properties, reloading the repository, querying its type and search options, synchronizing
 * resources, and encrypting or decrypting files by item list or by category. The wire format and
 * payload fields come from FrameworkRequestRepositoryCM, whose read fills the fields used here.
 * fetchMessage switches on the request type, calls the adapter manager obtained from
 * OZRepositoryAdapterFactory, and fills a FrameworkResponseRepository that carries the same type.
 * Repository, server and I/O failures all become OZCPExceptions.
 */
package oz.framework.cp.message;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.server.ServerException;

/*******************************************************************************
 * Title	     : Request Message Related to Repository
 * Description   : Repository properties, resources synchronization and file encryption
 ******************************************************************************/
public class FrameworkRequestRepository extends FrameworkRequestRepositoryCM {
    /**
     * Process the request and write the response
     * @see oz.framework.cp.message.OZCPRequestAbstract#fetchMessage(oz.framework.cp.io.OZDataOutputStream, javax.servlet.http.HttpServlet, javax.servlet.http.HttpServletRequest)
     */
    public void fetchMessage(OZDataOutputStream out, HttpServlet servlet,
            HttpServletRequest request) throws OZCPException {
        // One try covers the whole dispatch, so res.write runs only after the chosen case
        // succeeds.
        try{
            cat.debug("Reading Message is successfully completed");
            FrameworkResponseRepository res = new FrameworkResponseRepository();

            cat.debug(getTaskID() + "Function Type [" + OZCPMessageAbstract.getTypeName(getType()) + "]");

            OZRepositoryAdapterManager repositoryAdapterManager =
                OZRepositoryAdapterFactory.getInstance();

            res.setType(getType());
            translateEnv(res.getEnvironment());

            // Used only by SET_RESOURCES_SYNC.
            String[] error_msg;
            switch (getType()) {
            case GET_REPOSITORY_CONFIG: // load repository properties
                res.setProperty(repositoryAdapterManager.getRepositoryProperties());
                break;
            case SET_REPOSITORY_CONFIG: // save repository properties
            	// prop is the map read filled for SET_REPOSITORY_CONFIG. It is handed over before
            	// saving, so the save writes the new values.
            	repositoryAdapterManager.setRepositoryProperties(prop);
            	repositoryAdapterManager.saveRepositoryProperty();
                break;
            case RELOAD_REPOSITORY: // reload repository
            	// Reload goes through the static factory method, not the manager instance fetched
            	// above.
            	OZRepositoryAdapterFactory.reloadRepository();
            	break;
            case GET_REPOSITORY_TYPE: // repository type
            	res.setRepositoryType(repositoryAdapterManager.getRepositoryTypeAsInt());
            	break;
            case GET_AVAILABLE_SEARCH_OPTIONS: // available search options
            	res.setAvailableSearchOptions(repositoryAdapterManager.getOZRepository().getAvailableSearchOptions());
            	break;
            case SET_RESOURCES_SYNC : // resources synchronization
            	// The array has one slot per item ID and is passed to setResourcesSync, then sent
            	// back in the response whatever it holds. read always fills itemIDs for this type,
            	// with an empty array when the count is 0.
            	error_msg = new String[this.getResourcesSyncItemIDs().length];
            	
            	int rs_rs = repositoryAdapterManager.setResourcesSync(
            			this.sID,
            			this.getResourcesSyncAlias(),
            			this.getResourcesSyncItemIDs(),
            			this.getResourcesSyncComments(),
            			error_msg);
            	
            	res.setResourcesSyncResponseCode(rs_rs);
            	res.setResourcesSyncErrorMsg(error_msg);
            	
            	break;
            case ENCRYPT_FIlE_ITEM: // encrypt item list
            	// sID is inherited from the request base. Item variants pass the ID list, and
            	// category variants pass cid and the recursion flag.
            	res.setCryptLog(repositoryAdapterManager.encryptFile(this.sID, this.getItemIDs()));
            	break;
            case ENCRYPT_FIlE_CATEGORY: // encrypt category
            	res.setCryptLog(repositoryAdapterManager.encryptFile(this.sID, this.getCID(), this.getIsRecursive()));
            	break;
            case DECRYPT_FILE_ITEM: // decrypt item list
            	res.setCryptLog(repositoryAdapterManager.decryptFile(this.sID, this.getItemIDs()));
            	break;
            case DECRYPT_FILE_CATEGORY: // decrypt category
            	res.setCryptLog(repositoryAdapterManager.decryptFile(this.sID, this.getCID(), this.getIsRecursive()));
            	break;
            default:
                throw new OZCPException(10903000,
                        "Requested service is not supported in this version");
            }
    		res.write(out);
        } catch (IOException e) {
            cat.error("Exception occured during fetching", e);
            throw new OZCPException(10901000, e.getMessage());
        }catch (OZRepositoryException e) {
            cat.error("Exception occured during fetching", e);
            throw new OZCPException(e.getErrorCode(), e.getMessage());
        } catch (ServerException e) {
            cat.error("Exception occured during fetching", e);
            throw new OZCPException(e.getErrorCode(), e.getMessage());
        }
    }
}
