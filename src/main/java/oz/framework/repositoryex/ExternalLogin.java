/*
 * Contract for handing a login to an outside system, by credentials with group and client details
 * or by URL, plus a check of whether that route is switched on.
 */
package oz.framework.repositoryex;

public interface ExternalLogin {
	String externalLogin(Object session, String userId, String passWord,
						 String groupPath, String userDesc, String clientInfo)
			throws OZRepositoryException;

	String externalLoginUrl(Object session, String userId, String passWord)
			throws OZRepositoryException;

    boolean isExternalLoginEnabled();
}
