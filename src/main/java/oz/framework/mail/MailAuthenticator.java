package oz.framework.mail;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
* 사용자 인증하느 애플리케이션
*/
class MailAuthenticator extends Authenticator
{
    /**
     * Built once. The same credentials are returned for every authentication request of the
     * session.
     */
    private PasswordAuthentication passwordAuthentication;
	
	/**
	 * constructor
	 * @param userId	사용자 아이디
	 * @param password 사용자 비밀번호
	 */
    public MailAuthenticator(String userId, String password) {
    	super();
        passwordAuthentication = new PasswordAuthentication(userId, password);
    }

	/**
	 * 사용자 인증 정보 반환
	 * @return PasswordAuthentication 사용자 인증 정보
	 */
    protected PasswordAuthentication getPasswordAuthentication() {
        return passwordAuthentication;
    }
}
