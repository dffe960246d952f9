/*
 * Gives the local repository a multi-login interface that supports nothing: apart from reporting
 * its access type, every method, including getOZRepository, throws code 10611001 "Not supported".
 * The constructor keeps the adapter and log and tries to fetch the factory's manager, leaving it
 * null if that fails.
 */
package oz.framework.repositoryex.adapter.local;

import com.ralreto.log4oz.OZLog;

import oz.framework.repositoryex.IOZRepository;
import oz.framework.repositoryex.IOZRepositoryMultiLoginUser;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;

public class LocalMultiLoginAdapter implements IOZRepositoryMultiLoginUser {

    private OZLocalRepositoryAdapter repositoryAdapter = null;

    private OZRepositoryAdapterManager adapterManager = null;
    
    public OZLog log=null;
    
    public LocalMultiLoginAdapter(OZLocalRepositoryAdapter repositoryAdapter,OZLog log) {
        super();
        this.repositoryAdapter = repositoryAdapter;
        this.log=log;
        
        // The exception is swallowed, so construction never fails here.
        try {
            this.adapterManager = OZRepositoryAdapterFactory.getInstance();
        } catch (Exception e) {
        }
    }

	public int getAccessTypeMultiLoginUser() {
		return 7;
	}

	public IOZRepository getOZRepository() throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");
	}

	public void disableUserLogin(Object user) throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");

	}

	public void enableUserLogin(Object user) throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");

	}

	public boolean isLoginEnabled(Object user) throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");
	}

}
