/*
 * Declares a repository backend: configuration through setProperty, open and close, login and
 * logout tied to a servlet request, session-state updates, and getters for the sub-interfaces that
 * handle categories, items, item history, groups, users, multi-login users and the four
 * authorization areas. It also covers account creation, external login and a client IP check.
 * Nothing in the interface itself enforces an order of calls.
 */
package oz.framework.repositoryex;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import oz.framework.cp.io.Environment;
import oz.framework.repositoryex.auth.IOZRepositoryAuthGroupCategory;
import oz.framework.repositoryex.auth.IOZRepositoryAuthGroupItem;
import oz.framework.repositoryex.auth.IOZRepositoryAuthUserCategory;
import oz.framework.repositoryex.auth.IOZRepositoryAuthUserItem;
import oz.framework.repositoryex.info.IOZLoginInfo;
import oz.util.SortProperties;

public interface IOZRepository {

	void setProperty(SortProperties prop) throws OZRepositoryException;

	int getRepositoryVersion();

	void openRepository() throws OZRepositoryException;

	void closeRepository() throws OZRepositoryException;

	/**
	 * The result is typed Object, the same type as the session argument of updateSesssionState,
	 * repositoryLogout and the IOZRepositoryUser operations.
	 */
	Object checkRepositoryLogin(String userid, String password, IOZLoginInfo loginfo, HttpServletRequest request, HttpServlet servlet) throws OZRepositoryException;

	void updateSesssionState(Object session, int sessionid) throws OZRepositoryException;

	boolean repositoryLogout(Object session, String userid, IOZLoginInfo loginfo, HttpServletRequest request, HttpServlet servlet) throws OZRepositoryException;

	IOZRepositoryCategory getRepositoryCategory() throws OZRepositoryException;

	IOZRepositoryItem getRepositoryItem() throws OZRepositoryException;

	IOZRepositoryItemHistory getRepositoryItemHistory() throws OZRepositoryException;

	IOZRepositoryGroup getRepositoryGroup() throws OZRepositoryException;

	IOZRepositoryUser getRepositoryUser() throws OZRepositoryException;

	IOZRepositoryMultiLoginUser getRepositoryMultiLoginUser() throws OZRepositoryException;

	IOZRepositoryAuthGroupCategory getRepositoryAuthGroupCategory() throws OZRepositoryException;

	IOZRepositoryAuthGroupItem getRepositoryAuthGroupItem() throws OZRepositoryException;

	IOZRepositoryAuthUserCategory getRepositoryAuthUserCategory() throws OZRepositoryException;

	IOZRepositoryAuthUserItem getRepositoryAuthUserItem() throws OZRepositoryException;

	int getAvailableSearchOptions() throws OZRepositoryException;

	boolean getAccountInitialize();

	/**
	 * Unlike IOZRepositoryUser.createUser, this takes no session and returns a boolean.
	 */
	boolean createUser(String userId,String password) throws OZRepositoryException;

	/**
	 * Returns the ExternalLogin contract, whose isExternalLoginEnabled says whether that route is
	 * active.
	 */
	ExternalLogin getRepositoryExternalLogin()throws OZRepositoryException;

	/**
	 * Returns nothing, so an implementation can signal a disallowed client only by throwing
	 * OZRepositoryException.
	 */
	void checkRepositoryAllowip(Environment env, String client_ip) throws OZRepositoryException;
}
