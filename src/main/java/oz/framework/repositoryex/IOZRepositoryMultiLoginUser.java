package oz.framework.repositoryex;

/**
 * Turns a user's login on or off. The ACCESS_ values are the request types of the multi-login
 * message.
 */
public interface IOZRepositoryMultiLoginUser {

	static final int ACCESS_DISABLE_USER_LOGIN = 0x00000001;
	static final int ACCESS_ENABLE_USER_LOGIN = 0x00000002;
	static final int ACCESS_IS_LOGIN_ENABLED = 0x00000004;

	/**
	 * These take a user Object rather than a session and ID like the other adapter interfaces.
	 */
	void disableUserLogin(Object user) throws OZRepositoryException;

	void enableUserLogin(Object user) throws OZRepositoryException;

	boolean isLoginEnabled(Object user) throws OZRepositoryException;
}
