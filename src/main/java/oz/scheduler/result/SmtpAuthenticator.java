/*
 * Supplies one fixed user ID and password to JavaMail whenever a Session asks for SMTP login
 * credentials.
 */
package oz.scheduler.result;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * SMTP Service Authenticator.
 */
public final class SmtpAuthenticator extends Authenticator {
   
	private PasswordAuthentication authentication;

	/**
	 * The credentials are held from construction on and returned unchanged on every request.
	 */
	public SmtpAuthenticator(String userID, String password) {
		authentication = new PasswordAuthentication(userID, password);
	}

	protected PasswordAuthentication getPasswordAuthentication() {
		return authentication;
	}

}
