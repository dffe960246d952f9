package oz.framework.repositoryex;

public interface ExternalLogin {
	String externalLogin(Object session, String userId, String passWord,
						 String clientIp, String header, String footer)
			throws OZRepositoryException;

	String externalLoginUrl(Object session, String userId, String passWord)
			throws OZRepositoryException;

    boolean isExternalLoginEnabled();
}
