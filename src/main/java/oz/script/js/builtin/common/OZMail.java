/*
 * Lets scripts build and send an email through a MailSender. The setters either change the
 * sender's SMTP settings directly or store message parts in fields. applyMessage copies those
 * stored parts into the sender: sender address, recipients grouped by type 1 to 3, subject, body
 * and attachments. Send then runs the sender on a new thread, while SendSync sends on the caller's
 * thread and returns the sender's result. Recipients and attachments are only ever added, so
 * repeated sends carry everything added so far.
 */
package oz.script.js.builtin.common;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;

import oz.framework.mail.MailManager;
import oz.framework.mail.MailSender;
import oz.script.js.IBuiltInObject;
import oz.server.ResourceManager;
import oz.util.ExecutionState;
import oz.util.StringUtil2;

public class OZMail implements IBuiltInObject{
	/**
	 * Every SMTP setter writes straight to this object, so replacing it through SetAlias drops any
	 * settings made before that call.
	 */
	MailSender mailer;
	String mailName;
	
	private String fromAddress;
	private String fromName = ""; 
	/**
	 * Collects recipient strings by type number; applyMessage reads types 1, 2 and 3 back out of
	 * it.
	 */
	private ExecutionState recipients = null;
	private String subject;
	private String context;
	private boolean contextIsHtml = false;
	
	/**
	 * attachments and attachmentNames are parallel lists: index i in one matches index i in the
	 * other. A File entry is paired with a display name (empty means none), and an InputStream
	 * entry is paired with a MIME type.
	 */
	private Vector attachments;
	private Vector attachmentNames;
	
	public OZMail(){
		this.mailName = "javascript_mail";
		mailer = new MailSender("true", this.mailName);			
		this.attachments = new Vector();
		this.attachmentNames = new Vector();
		recipients = new ExecutionState();
	}
	/**
	 * Does the same setup as the Java constructor, so an object created from script starts with a
	 * fresh sender and empty lists.
	 */
	public void jsConstructor(){
		this.mailName = "javascript_mail";
		mailer = new MailSender("true", this.mailName);			
		this.attachments = new Vector();
		this.attachmentNames = new Vector();
		recipients = new ExecutionState();
	}
	
	/**
	 * Clears the sender and the lists, so the object needs jsConstructor again before it can send.
	 */
	public void Release(){
    	mailer = null;
    	mailName = null;
    	attachments  = null;
    	attachmentNames = null;
    	recipients = null;
	}
	/**
	 * Replaces the sender with a clone of the one registered under alias, which leaves the shared
	 * registered sender untouched. Call this before the SMTP setters, because it discards them. A
	 * null or empty alias keeps the current sender.
	 */
	public void SetAlias(String alias) throws Exception{
		try{
	        if (alias != null && !"".equals(alias)) {
	            ResourceManager rm = ResourceManager.getInstance();
	            rm.getOZMailManager();
	            MailSender s = MailManager.getInstance().getSender(alias);
	            mailer = (MailSender)s.clone();
			}
		}catch(Exception e){			
			throw e;			
		}		
	}	
	public void SetSmtpServer(String smtpServer){
		this.mailer.setHost(smtpServer);
	}
	public void SetSmtpPort(int port){
		// The sender takes the port as a string, so 587 becomes "587".
		this.mailer.setPort(port + "");
	}
	public void EnableSSL(boolean sslEnable){
		this.mailer.setEnableSSL(sslEnable);
	}
	public void SetSmtpID(String userID){
		this.mailer.setUserId(userID);
	}
	public void SetSmtpPW(String userPW){
		this.mailer.setPassword(userPW);
	}
	public void SendRetryCount(int count){
		this.mailer.setRetryCount(count);
	}
	public void SendRetryPeriodTime(int periodTime){
		this.mailer.setRetryPeriod(periodTime);
	}
	public void PrefixSubjectMessage(String message){
		this.mailer.setSubjectPrefix(message);
	}
	
	public void SetFrom(String from) throws UnsupportedEncodingException, MessagingException{
		this.fromAddress = from; 
	}
	public void SetFrom(String from, String personal) throws UnsupportedEncodingException, MessagingException{
		this.fromAddress = from;
		this.fromName = personal;
	}
	/**
	 * The type number picks the group the address goes to; applyMessage reads only types 1, 2 and
	 * 3.
	 */
	public void SetRecipients(int type, String recipient) throws AddressException, MessagingException{		
		recipients.add(type, recipient);
	}
	
	public void SetRecipients(String recipient) throws AddressException, MessagingException{
		// recipient type 1 is used by default
		recipients.add(1, recipient);
	}
	public void SetSubject(String subject) throws MessagingException{		
		this.subject = subject;
	}
	public void SetContext(String context, boolean isHtml) throws MessagingException{		
		this.context = context;
		this.contextIsHtml = isHtml;
	}
	public void SetContext(String context) throws MessagingException{		
		this.context = context;
		this.contextIsHtml = false;
	}
	public void AddAttachmentPart(String filePath) throws UnsupportedEncodingException, MessagingException{		
		File attachment = new File(filePath);
		// Only existing regular files are queued, so a directory or a missing path fails here, at
		// add time, rather than later at send time.
		if(attachment.isFile() && attachment.exists()){
			attachments.add(attachment);
			attachmentNames.add("");
		}
		else{
			throw new MessagingException("file not exist." + filePath);
		}
	}
	public void AddAttachmentPart(String filePath, String fileName) throws UnsupportedEncodingException, MessagingException{		
		File attachment = new File(filePath);
		if(attachment.isFile() && attachment.exists()){
			attachments.add(attachment);
			attachmentNames.add(fileName);
		}
		else{
			throw new MessagingException("file not exist." + filePath);
		}
	}
	/**
	 * Takes a stream over the binary's current bytes, so that binary must already hold data. A
	 * later read into the binary does not change this attachment.
	 */
	public void AddAttachmentPart(OZBinary binary, String mimeType) throws UnsupportedEncodingException, MessagingException{		
		attachments.add(binary.GetInputStream());
		attachmentNames.add(mimeType);
	}	
	/**
	 * Returns as soon as the thread starts, so any failure during delivery is not reported to the
	 * caller. Errors in applyMessage, such as having no recipients, are still thrown here.
	 */
	public void Send() throws UnsupportedEncodingException, MessagingException{
		this.applyMessage();
        Thread t = new Thread(mailer);
        t.start();
	}
	/**
	 * Moves all stored parts into the sender. The sender address and recipients are set first, and
	 * the method throws before the subject, body or attachments are set when no recipient was
	 * added.
	 */
	private void applyMessage() throws MessagingException, UnsupportedEncodingException{
		// With no personal name only the bare address is set; otherwise the address and the name
		// are set together.
		if(StringUtil2.isNullOrEmpty(fromName)){
			mailer.setFromAddress(fromAddress);
		}
		else{
			mailer.setFrom(fromAddress, fromName);
		}	
     
        if(recipients == null || recipients.size() == 0){
        	throw new MessagingException("There is no recipient.");
        }
        
        // copy the recipients of each type (1, 2, 3) to the sender
        Object to = recipients.get(1);
        if(to != null)  mailer.addRecipients(1, to.toString());
        Object cc = recipients.get(2);
        if(cc != null)  mailer.addRecipients(2, cc.toString());
        Object bcc = recipients.get(3);
        if(bcc != null) mailer.addRecipients(3, bcc.toString());                       
        mailer.setSubject(subject);
        mailer.addBodyText(context, contextIsHtml);
                      
        if(attachments != null && attachments.size() != 0){
	        for(int i=0; i<attachments.size(); i++){
	        	Object att = attachments.elementAt(i);									
				if(att instanceof File){					
					// For a File entry an empty name means the file is attached plainly, and any
					// other name is passed to attachFileAs.
					if(StringUtil2.isNullOrEmpty((String)attachmentNames.elementAt(i))){
						mailer.attachFile((File)att);
					}
					else{
						mailer.attachFileAs((File)att, (String)attachmentNames.elementAt(i));
					}
				}
				else{
					// For a stream entry the paired string is the MIME type given to
					// AddAttachmentPart.
					mailer.attachStream((InputStream)att, (String)attachmentNames.elementAt(i));	
				}					
	        }
        }                 
	}
	/**
	 * Does the same preparation as Send, but delivers on the calling thread and returns the
	 * sender's boolean result.
	 */
	public boolean SendSync() throws MessagingException, UnsupportedEncodingException{
		this.applyMessage();
		return mailer.send();		
	}
}
