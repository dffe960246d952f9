package oz.framework.mail;

import com.ralreto.log4oz.OZLog;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Properties;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message.RecipientType;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import oz.framework.log.OZLogManager;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;

/**
*	메일을 보내는 애플리케이션
*/
public class MailSender implements Runnable {
	 protected static OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".mail");

	//환경설정 항목들
	private String name;
	private String host;   
	private String port;
	private String userId;
	private String password;
	private String subject;
	private String fromAddress;
	private String toAddress;
	private Properties properties;
	private MimeMessage message;
	private Vector parts;

	private int	retryCount;
	private int	retryPeriod = 30;
	private String subjectPrefix;
	private boolean active = false;
	/**
	 * 메일 To
	 */
	public final int TYPE_TO = 1;
	/**
	 * 메일 CC	
	 */
	public final int TYPE_CC = 2;
	/**
	 * 메일 BCC
	 */
	public final int TYPE_BCC = 3;
	/**
	 * enable SSL connection
	 */
	private boolean enableSSL =false;
	/**
	* constructor
	* @param active 활성화 여부 ("true" 이면 활성화)
	* @param namespace 설정 이름
	*/
	public MailSender(String active, String namespace) {
		this.name = namespace;
		this.active = "true".equalsIgnoreCase(active);
	}
	/**
	 * No session is created here. The message is built lazily by the first setter that needs it,
	 * or by setActive(true).
	 */
	public MailSender(String active, String namespace, String host, String port, String id, String pwd) {
		this.name = namespace;
		this.host = host;
		this.port = port;
		this.userId = id;
		this.password = pwd;
		this.active = "true".equalsIgnoreCase(active);
	}
	/**
	 * Copies the settings, the subject, the sender address and only the TO list. CC, BCC, body
	 * parts and attachments are not carried over, because only the TO string is kept in a field.
	 */
	@Override
	public Object clone() {
		MailSender c = new MailSender(String.valueOf(isActive()),this.getName(),this.getHost(),this.getPort(),this.userId,this.password);
		c.setEnableSSL(enableSSL);
		c.setRetryCount(this.getRetryCount());
		c.setRetryPeriod(this.getRetryPeriod());
		c.setSubjectPrefix(this.getSubjectPrefix());
		try {
			if(StringUtil2.isNullOrEmpty(subject)==false) c.setSubject(subject);
			if(StringUtil2.isNullOrEmpty(fromAddress)==false) c.setFromAddress(fromAddress);
			if(StringUtil2.isNullOrEmpty(toAddress)==false) c.addRecipients(TYPE_TO, toAddress);
		} catch(Exception ex) {
			cat.error("Failed to clone mail information object. ", ex);
		}
		return c;
	}
	/**
	 * 설정 정보가 활성화 되었는지를 확인한다.
	 * @return 활성화 되었으면 true, 그렇지 않으면 false
	 */
	public boolean isActive() {
		return active;
	}
	
	public String getName(){
		return name;
	}
	/**
	 * SMTP Host IP 설정
	 * @param host
	 */
	public void setHost(String host)	{	this.host = host; }
	
	/**
	 * SMTP Host IP 반환
	 * @return host ip
	 */
	public String getHost() {	return host; }
	
	/**
	 * SMTP service port 설정
	 * @param port
	 */
	public void setPort(String port) {	this.port = port; }
	
	/**
	 * SMTP service port 반환
	 * @return port
	 */
	public String getPort() { return port; }
	
	/**
	 * SMTP Server Authentication
	 * @param id
	 */
	public void setUserId(String id) { this.userId = id; }
	
	/**
	 * SMTP Server Authentication
	 * @param pwd
	 */
	public void setPassword(String pwd) { this.password = pwd;	}
	/**
	 * @param enableSSL set to enable SSL connection.
	 */
	public void setEnableSSL(boolean enableSSL) {
		this.enableSSL = enableSSL;
	}
	/**
	* conuse retry, 전송 실패시 설정된 retryCount 만큼 보내기를 재시도 한다.
	* @param retryCount
	*/
	public void setRetryCount(int retryCount){
		this.retryCount = retryCount;	
	}
	/**
	* conuse retry, 전송 실패시 설정된 retryCount 만큼 보내기를 재시도 한다.
	* @return 설정 값
	*/
	public int getRetryCount(){
		return this.retryCount;
	}

	/**
	* conuse retry, 재시도 사이에 설정된 retryPeriod (초) 만큼 기다린다.
	* param retryPeriod
	*/
	public void setRetryPeriod(int retryPeriod){
		this.retryPeriod = retryPeriod;	
	}

	/**
	* conuse retry, 재시도 사이에 설정된 retryPeriod (초) 만큼 기다린다.
	* return 설정 값
	*/
	public int getRetryPeriod(){
		return this.retryPeriod;
	}
	/**
	* prefix subject, 설정값이 있다면, 보내는 메일에 prefix 를 붙인다.
	* param subjPrefix
	*/
	public void setSubjectPrefix(String subjectPrefix){
		this.subjectPrefix = subjectPrefix;
	}
	/**
	* prefix subject, 설정값이 있다면, 보내는 메일에 prefix 를 붙인다.
	* return subjPrefix
	*/
	public String getSubjectPrefix(){
		return this.subjectPrefix;
	}
	/**
	 * 이 프로퍼티가 설정되었느냐를 설정한다.
	 * @param active 설정되었으면 true, 그렇지 않으면 false
	 */
	public void setActive(boolean active) {
		this.active = active;
		///1) active 상태면, 메일 설정 properties 를 초기화한다.
		if(active) initSession();
	}
	/**
	* send properties 초기화 : 발송 정보의 sessions 등을 미리 정해놓는다.
	*/
	public void initSession() {
		Session session = null;

		properties = new Properties();
		properties.put("mail.transport.protocol", "smtp");
		properties.put("mail.host", getHost());
		properties.put("mail.smtp.port", getPort());
		if(enableSSL)
		{
			properties.put("mail.smtp.socketFactory.port",getPort());
			properties.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
			properties.put("mail.smtp.socketFactory.fallback", "false");
			properties.put("mail.smtp.quitwait", "false");
		}
		
		if(userId == null || "".equals(userId)) {		// SMTP server가 아이디/암호 Check가 필요없는 경우 
			session = Session.getInstance(properties, null);
		}else{											// SMTP server가 아이디/암호 Check를 하는 경우
			//	아이디/암호 Check를 위한 설정
			properties.put("mail.smtp.auth", "true");
			MailAuthenticator authenticator = new MailAuthenticator(userId, password);
			session = Session.getInstance(properties, authenticator);
		}
		message = new MimeMessage(session);
		parts = new Vector();

	}
	/**
	* 메일 보내는 사람의 이메일 주소 설정
	* @param fromAddress 보내는 사람의 이메일 주소
	* @throws java.io.UnsupportedEncodingException	인코딩 오류 발생시
	*/
	public void setFromAddress(String fromAddress) throws UnsupportedEncodingException, MessagingException {
		this.fromAddress = fromAddress;
		if(message==null) {
			initSession();
		}
		if(fromAddress != null && !"".equals(fromAddress)) {
			InternetAddress tmp = new InternetAddress(fromAddress);
			// Parsing first splits a "Name <addr>" string, so the personal name can be passed to
			// the constructor that encodes it.
			message.setFrom(new InternetAddress(tmp.getAddress(), tmp.getPersonal()));
		}
	}
	/**
	* 메일 보내는 사람의 이메일 주소 설정
	* @param fromAddress 보내는 사람의 이메일 주소
	* @throws java.io.UnsupportedEncodingException 인코딩 오류 발생시
	*/
	public void setFrom(String fromAddress, String fromEngName) throws UnsupportedEncodingException, MessagingException {
		if(message==null) {
			initSession();
		}
		if(fromAddress != null && !"".equals(fromAddress)) {
			message.setFrom(new InternetAddress(fromAddress, fromEngName));
		}
	}
	/**
	 * 메일 받는 사람의 이메일 주소 설정
	 * @param toAddress 받는 사람의 이메일 주소라고
	 * @throws javax.mail.internet.AddressException
	 * @throws javax.mail.MessagingException
	 */
	public void addRecipients(int type, String toAddress) throws AddressException, MessagingException {
		// Only a TO list is remembered, for clone. setRecipients replaces the earlier list of the
		// same type rather than adding to it.
		if(type==1) {
			this.toAddress = toAddress;
		}
		if(message==null) {
			initSession();
		}
		if(toAddress != null && !"".equals(toAddress)) {
			InternetAddress[] addr = null;
			// Semicolons are accepted as separators, so "a@x;b@y" becomes two addresses.
			addr = InternetAddress.parse(toAddress.replace(';',','));
			int iSize = addr.length;
			for(int i = 0; i < iSize; i++) {
				try {
					// Setting the personal name again makes it encoded. If encoding fails, the
					// name is left as it was.
					addr[i].setPersonal(addr[i].getPersonal());
				}catch(UnsupportedEncodingException _ex) { }
			}

			switch(type) {
				case 1: // TO
					message.setRecipients(RecipientType.TO, addr);
					break;
				case 2: // CC 
					message.setRecipients(RecipientType.CC, addr);
					break;
				case 3: // BCC
					message.setRecipients(RecipientType.BCC, addr);
					break;
			}
		}
	}
	
	/**
	* 메일 제목 설정 
	* @param subject 제목
	* @throws javax.mail.MessagingException
	*/
	public void setSubject(String subject) throws MessagingException	{
		this.subject = subject;
		if(message==null) {
			initSession();
		}
		// The prefix is joined with no separator: "[Test]" and "Hi" give "[Test]Hi". The field
		// stores the subject without the prefix, so clone does not add it twice.
		if(subjectPrefix != null && !"".equals(subjectPrefix)){	
			message.setSubject(subjectPrefix + subject, "utf-8");
		}else{
			message.setSubject(subject, "utf-8");
		}
	}
	
	/**
	 * 메일 본문 설정
	 * @param text 본문 내용.
	 * @param mail true 면 html, 아니면 plain text 본문
	 * @throws javax.mail.MessagingException
	 */
	public void addBodyText(String text, boolean mail) throws MessagingException {
		if(message==null) {
			initSession();
		}
		try {
			MimeBodyPart body = new MimeBodyPart();
			body.setDisposition("inline");
			
			if(mail) { // html 본문
				body.setDataHandler(new DataHandler(new ByteArrayDataSource(text.getBytes("utf-8"),"text/html; charset=utf-8")));
			}else {
				body.setDataHandler(new DataHandler(new ByteArrayDataSource(text.getBytes("utf-8"),"text/plain; charset=utf-8")));
			}

			parts.addElement(body);
			return;
		} catch (MessagingException e) {
			throw e;
		} catch (Exception e) {
			throw new MessagingException(e.getMessage());
		}
	}

	/**
	 * 메일 파일 첨부
	 * @param file 첨부할 파일
	 * @throws java.io.UnsupportedEncodingException 인코딩 오류 발생시
	 * @throws javax.mail.MessagingException
	 */
	public void attachFile(File file)  throws UnsupportedEncodingException, MessagingException {
		if( message == null ) initSession();
		attachFileAs(file,null);
	}

	/**
	* file 첨부 : fileName 이 null 이면, attachFile 과 동일
	* @param file 첨부파일
	* @param fileName 실제 첨부파일의 이름
	*/
	public void attachFileAs(File file, String fileName)  throws UnsupportedEncodingException, MessagingException {
		if(message == null) initSession();
		MimeBodyPart body = new MimeBodyPart();
		body.setDisposition("attachment");
		FileDataSource attachSrc = new FileDataSource(file);
		body.setDataHandler(new DataHandler(attachSrc));
		if(fileName== null){
			fileName = attachSrc.getName();
		}
		body.setFileName(MimeUtility.encodeText(fileName));
		parts.addElement(body);
	}

	/**
	* InputStream 첨부
	* @param inputStream		
	* @param fileName
	*/
	public void attachStream(InputStream inputStream, String fileName)  throws UnsupportedEncodingException, MessagingException {
		if(message==null){
			initSession();
		}
		MimeBodyPart body = new MimeBodyPart();
		body.setDisposition("attachment");
		InputStreamDataSource ids = new InputStreamDataSource(inputStream, fileName);
		body.setDataHandler(new DataHandler(ids));
		body.setFileName(MimeUtility.encodeText(fileName)); //이름만.
		parts.addElement(body);
	}

	/**
	 * SMTP로 설정된 메일을 전송한다
	 * @throws javax.mail.MessagingException
	 */
	private void transmit() throws MessagingException {
		// The multipart is rebuilt from parts on every call, so each retry sends the same content.
		if(this.active){
			//MIME multi part 구성(메일 본문과 첨부파일을 가진 메시지)
			MimeMultipart mp = new MimeMultipart();
			for(int i = 0; i < parts.size(); i++) {
				mp.addBodyPart((BodyPart) parts.elementAt(i));
			}
			message.setContent(mp);
			Transport.send(message);	// 메일 전송
		}else{
			throw new MessagingException("["+this.name+"] mail active is false.");
		}
	}
	
	/**
	* Runnable interface
	*/
	public void run() {
		sendWithRetry();
	}
	
	/**
	 * Thread가 아닌 당사자에게서 직접 전송
	 */

	public boolean send(){
		return sendWithRetry ();
	}

	/**
	 * Returns true on success, and false when inactive or when every retry fails. Attempts are 1 +
	 * retryCount, with retryPeriod seconds of sleep before each retry: count 2 and period 30 give
	 * up to 3 attempts and 60 s of waiting, all on the calling thread.
	 */
	private boolean sendWithRetry() {
		try {
			if(this.active){
				transmit();
				return true;
			}else{
				cat.error("["+this.name+"] mail active is false.");
				return false;
			}
		} catch (Exception e) {
			int r = this.getRetryCount();
			if(r==0){
				cat.warn(e.getMessage(), e);
				return false;
			} else {
				//해당정보를 남긴다.
				cat.warn("Mail send retried : " + e.getMessage(), e);
				//메일 전송 pendding 시간을 시작한다.
				int period = this.getRetryPeriod()*1000;

				for(int i=0; i < r; i++){
					try{
						Thread.sleep(period);
					} catch (Exception ex) {};
					
					//일정 pendding 시간 후 전송을 시도한다. 재시도 횟수만큼.
					try {
						transmit();
						//성공하면 리턴
						return true;
					} catch (Exception ex) {
						String addstr = "";
						if (i==0) {
							addstr = (i+1)+"st";
						} else if (i==1) {
						    addstr = (i+1)+"nd";
						} else {
						    addstr = (i+1)+"th";
						}
						cat.warn("Mail send ["+addstr+"] retried : " + ex.getMessage());
						if(i == r -1) {
							cat.warn(ex.getMessage(), ex);
							return false;
						}
					};
				}
			}
			return true;
		}
	}
}
