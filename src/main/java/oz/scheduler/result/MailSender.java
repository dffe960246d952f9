/*
 * Builds and sends one MIME e-mail over SMTP through JavaMail. A constructor fixes the SMTP
 * session settings and creates an empty message. setFrom, addRecipients and setSubject fill in its
 * headers, while addBody, addBodyFromFile, attachFile and attachStream queue body parts in call
 * order. send then wraps every queued part in a multipart/mixed container, sets it as the content
 * and hands the message to Transport. The static block, repeated in the authenticating
 * constructor, installs a default mailcap command map that names handlers for text, multipart and
 * message content.
 */
package oz.scheduler.result;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.Vector;

import javax.activation.CommandMap;
import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.activation.MailcapCommandMap;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import oz.scheduler.main.PropertiesManager;

/**
 * E-mail sender.
 */
public class MailSender {
    
    static {
        // Installs a JVM-wide default CommandMap with a content handler for each MIME type the
        // parts here use; because it is global, it affects every DataHandler in the process.
        MailcapCommandMap mc = new MailcapCommandMap();
        mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
        mc.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
        mc.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
        mc.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed; x-java-fallback-entry=true");
        mc.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");
        CommandMap.setDefaultCommandMap(mc);        
    }
    
	private Properties properties;
	private MimeMessage message;
	/**
	 * Queued body parts in insertion order; send adds them to the multipart in this order, so a
	 * body added first comes first in the mail.
	 */
	private Vector attachments;

	/**
	 * Recipient kinds understood by addRecipients; any other char adds no recipients.
	 */
	public static char TO_TYPE = 'T';
	public static char CC_TYPE = 'C';
	public static char BCC_TYPE = 'B';

	public MailSender(String mailHost, String port) {
		properties = new Properties();
		properties.put("mail.smtp.host", mailHost);
		// A null or blank port falls back to the standard SMTP port 25, e.g. " " trims to empty
		// and becomes "25".
		if (port == null) {
			port = "25";
		} else if (port.trim().equals("")) {
			port = "25";
		}
		
		properties.put("mail.smtp.port", port);

		// Host name announced in the SMTP greeting; if the local host can't be resolved, the
		// literal "localhost" is kept.
		String localhost = "localhost";
		try {
			localhost = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException ex) {
		}
		properties.put("mail.smtp.localhost", localhost);

		// A new Session with no authenticator, so this constructor never logs in to the server.
		Session session = Session.getInstance(properties, null);
		this.message = new MimeMessage(session);
		this.attachments = new Vector();
	}

	/**
	 * SMTP servc를 사용하려면 SMTP Service Authentication해야 한다.
	 * @param mailHost			: host
	 * @param port				: host port
	 * @param auth				: autentication
	 * @param isSSL				: SSL setting
	 */
	public MailSender(String mailHost, String port, Authenticator auth, boolean isSSL) {
        // Repeats the static block's registration, so the default command map is installed again
        // each time an authenticating sender is built.
        MailcapCommandMap mc = new MailcapCommandMap();
        mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
        mc.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
        mc.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
        mc.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed; x-java-fallback-entry=true");
        mc.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");
        CommandMap.setDefaultCommandMap(mc);  

		properties = new Properties();
		properties.put("mail.smtp.host", mailHost);
		if (null == port || "".equals(port.trim())) {
			port = "25";
		}
		properties.put("mail.smtp.port", port);
		
		// mail.smtp.auth makes the transport ask the Authenticator given to the Session below for
		// credentials; with a null auth no login is attempted.
		if (null != auth) {
			properties.put("mail.smtp.auth", "true");
		}
		
		// Implicit SSL: the SSL socket factory connects on the same port, and with fallback off a
		// failed SSL connection is not retried as plain text; quitwait false skips waiting for the
		// server's reply to QUIT.
		if (isSSL) {
			properties.put("mail.smtp.socketFactory.port", port);
			properties.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
			properties.put("mail.smtp.socketFactory.fallback", "false");
			properties.put("mail.smtp.quitwait", "false");
		}

		// JavaMail then delivers to the accepted addresses and reports the rejected ones in a
		// SendFailedException.
		properties.put("mail.smtp.sendpartial", "true");	// 부분 발송을 허용
		
		// smpt timeout 설정값
		int connTimeout = PropertiesManager.getSmtpConnectionTimeout();
		int sendTimeout = PropertiesManager.getSmtpSendTimeout();
		// The settings are in seconds and JavaMail expects milliseconds, so 30 becomes "30000";
		// zero or a negative value leaves JavaMail's default, no timeout, in place.
		if (connTimeout > 0) properties.put("mail.smtp.connectiontimeout", String.valueOf(connTimeout * 1000));
		if (sendTimeout > 0) properties.put("mail.smtp.timeout", String.valueOf(sendTimeout * 1000));

		// 로컬 호스트명을 설정한다.
		String localhost = "localhost";
		try {
			localhost = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException ex) {
		}
		properties.put("mail.smtp.localhost", localhost);

		Session session = Session.getInstance(properties, auth);
		this.message = new MimeMessage(session);
		this.attachments = new Vector();
	}

	public void setFrom(String from) throws UnsupportedEncodingException, MessagingException {
		// mime type을 지정하여 한글 인코딩 오류를 막는다.
		InternetAddress ia = new InternetAddress(from);
		message.setFrom(new InternetAddress(ia.getAddress(), ia.getPersonal(), "utf-8"));
	}

	public void addRecipients(char type, String to) throws AddressException,
			MessagingException {
		InternetAddress[] addr = InternetAddress.parse(to.replace(';', ','));

		for (int i = 0; i < addr.length; i++) {
			try {
				// Setting the personal name back re-encodes it for the header with the default
				// MIME charset.
				addr[i].setPersonal(addr[i].getPersonal());
			} catch (java.io.UnsupportedEncodingException ex) {
			}
		}

		// setRecipients replaces rather than appends: a second call with the same type discards
		// the earlier list of that type.
		if (type == TO_TYPE) {
			message.setRecipients(Message.RecipientType.TO, addr);
		}
		if (type == CC_TYPE) {
			message.setRecipients(Message.RecipientType.CC, addr);
		}
		if (type == BCC_TYPE) {
			message.setRecipients(Message.RecipientType.BCC, addr);
		}
	}

	public void setSubject(String subject) throws MessagingException {
		message.setSubject(subject, "utf-8");
	}

	public void addBody(String body, boolean isPlain) throws MessagingException {
		try {
			// The text is stored as UTF-8 bytes with a matching charset parameter, so it doesn't
			// depend on the platform encoding; any non-MessagingException failure is rethrown as a
			// MessagingException carrying only its message.
			MimeBodyPart bodyPart = new MimeBodyPart();
			bodyPart.setDisposition(Part.INLINE);
			if (isPlain) {
				bodyPart.setDataHandler(new DataHandler(new ByteArrayDataSource(
						body.getBytes("utf-8"), "text/plain; charset=utf-8")));
			} else {
				bodyPart.setDataHandler(new DataHandler(new ByteArrayDataSource(
						body.getBytes("utf-8"), "text/html; charset=utf-8")));
			}
			attachments.addElement(bodyPart);
		} catch (MessagingException e) {
			throw e;
		} catch (Exception ex) {
			throw new MessagingException(ex.getMessage());
		}
	}

	public void addBodyFromFile(String path) throws MessagingException {
		try {
			InputStream fis = null;
			MimeBodyPart bodyPart = null;
			File file = new File(path);
			// A missing file still adds an empty inline text/plain part, so the number of queued
			// parts is the same either way.
			if (file.exists() == false) {
				bodyPart = new MimeBodyPart();
				bodyPart.setDisposition(Part.INLINE);
				bodyPart.setDataHandler(new DataHandler(new ByteArrayDataSource(
						"", "text/plain; charset=utf-8")));
			} else {
				try {
					fis = new FileInputStream(file);
					// MimeBodyPart(InputStream) parses the file as a complete MIME part, headers
					// and content, reading it in before the stream is closed below.
					bodyPart = new MimeBodyPart(fis);
				} finally {
					if (fis != null) {
						fis.close();
					}
				}
			}
			attachments.addElement(bodyPart);

		} catch (MessagingException e) {
			throw e;
		} catch (Exception ex) {
			throw new MessagingException(ex.getMessage());
		}
	}


	public void attachFile(File file, String name)
                throws UnsupportedEncodingException, MessagingException {

		MimeBodyPart bodyPart = new MimeBodyPart();
		bodyPart.setDisposition(Part.ATTACHMENT);
		FileDataSource fileDataSource = new FileDataSource(file);

		bodyPart.setDataHandler(new DataHandler(fileDataSource));

		// With no name given, the file's own name is used.
		if (name == null) {
			name = fileDataSource.getName();
		}

		// The extension is whatever follows the last dot; n > 0 skips names that start with their
		// only dot, so ".txt" gives no extension while "report.csv" gives "csv".
		int n = name.lastIndexOf(".");
		if (n > 0) {
		    String ext = name.substring(n+1);			
		    // An explicit Content-Transfer-Encoding header is kept when JavaMail updates the
		    // headers, so these files go out as base64 instead of an encoding chosen from their
		    // content.
		    if (ext.equalsIgnoreCase("txt") || ext.equalsIgnoreCase("csv") || ext.equalsIgnoreCase("html")) {					
		    	bodyPart.addHeader("Content-Transfer-Encoding","base64");
	        }
		}

		// The name is encoded as a UTF-8 base64 encoded-word so non-ASCII file names survive in
		// the header; a pure-ASCII name is left as it is.
		bodyPart.setFileName(MimeUtility.encodeText(name, "utf-8", "B"));
		
		attachments.addElement(bodyPart);
	}

	public void attachStream(InputStream is, String name)
                throws UnsupportedEncodingException, MessagingException {

		MimeBodyPart bodyPart = new MimeBodyPart();
		bodyPart.setDisposition(Part.ATTACHMENT);
		InputStreamDataSource inputStreamDataSource = new InputStreamDataSource(is, name);
		// The stream is only read when the message is written during send, so the caller must keep
		// it open until then; the content type comes from the name via the default FileTypeMap.
		bodyPart.setDataHandler(new DataHandler(inputStreamDataSource));

		int n = name.lastIndexOf(".");
		if (n > 0) {
		    String ext = name.substring(n+1);			
		    // Only .txt forces base64 here, whereas attachFile also covers csv and html.
		    if (ext.equalsIgnoreCase("txt")) {					
		    	bodyPart.addHeader("Content-Transfer-Encoding","base64");
	        }
		}
		
		bodyPart.setFileName(MimeUtility.encodeText(name, "utf-8", "B"));
		
		attachments.addElement(bodyPart);
	}

	public void send() throws MessagingException {

		// Each send builds a new multipart from all queued parts; nothing here removes parts, so a
		// second send sends them again.
		MimeMultipart mp = new MimeMultipart("mixed");

		for (int i = 0; i < attachments.size(); i++) {
			mp.addBodyPart((BodyPart) attachments.elementAt(i));
		}
		
		message.setContent(mp);	
		
		// 메일 핸들러를 찾을 수 있도록 컨텍스트 클래스로더를 지정한다.
		Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
		Transport.send(message);
	}
}
