package oz.external.login;

import com.ralreto.log4oz.OZLog;

import oz.framework.repositoryex.OZRepositoryException;

/**
 * Pluggable login backend; both methods log through the caller's tlog and report failure as
 * OZRepositoryException.
 */
public interface OZRepositoryExternalLogin {

    /**
     * 새로운 계정을 생성한다.
     * @return 생성된 사용자의 계정명
     */
    String createUser(OZLog tlog, String uname, String upass)
            throws OZRepositoryException;

    /**
     * 로그인을 수행한다.
     * @return 사용자의 이름
     */
    String login(OZLog tlog, String uname, String upass)
            throws OZRepositoryException;
}
