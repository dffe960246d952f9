/*
 * Implements ExternalLogin for the local repository by refusing it: both login methods throw
 * OZRepositoryException with code 10611001.
 */
package oz.framework.repositoryex.adapter.local;

import oz.framework.repositoryex.ExternalLogin;
import oz.framework.repositoryex.OZRepositoryException;

/**
 * <p>Description: external login handler; the local repository does not support external login</p>
 *
 */
public class UnsupportedRepositoryHandler implements ExternalLogin {

	/**
	 * Never assigned in this class, so it keeps Java's default of false.
	 */
	private boolean disabled;

	public String externalLoginUrl(Object pSession, String userId,
			String password) throws OZRepositoryException {

		throw new OZRepositoryException(10611001, "Not supported.");
	}

	public String externalLogin(Object pSession, String userId,
			String password, String groupPath, String userDesc,
			String clientInfo) throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");
	}

	/**
	 * Returns the unassigned field, so it reports false.
	 */
	public boolean isExternalLoginEnabled() {
		return disabled;
	}


}
