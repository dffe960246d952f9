/*
 * Client calls for managing named mail aliases on a remote server and for sending mail with an
 * alias's settings. Alias calls use the channel sequence connect, setUserInMessage, set a request
 * type, send, receive, then release in finally. Alias settings arrive as OZAttributeList values
 * inside a Dictionary and are handed to callers as SortProperties; the two private converters
 * translate in each direction. sendSync and send first fetch an alias's settings from the server,
 * build a MailSender locally through createMailer, fill in sender, recipients, subject, body and
 * an optional attachment, and then send either on the calling thread or on a new thread.
 */
package oz.framework.cp.client;

import java.io.File;
import java.io.IOException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Vector;

import oz.framework.cp.OZCPException;
import oz.framework.cp.message.FrameworkRequestProperties;
import oz.framework.cp.message.FrameworkResponseProperties;
import oz.framework.cp.message.OZFrameworkConst;
import oz.framework.db.Auth;
import oz.framework.mail.MailSender;
import oz.util.OZAttributeList;
import oz.util.SortProperties;
import oz.util.StringUtil2;

public class OZFrameworkMailAPI extends OZAPIChannel implements OZFrameworkConst{

    public OZFrameworkMailAPI(String ip,int port,String id,String pwd,boolean isRenewable) throws OZCPException{
		super(ip,port,id,pwd,isRenewable);
	}

    public OZFrameworkMailAPI(String ip,int port,String id,String pwd,boolean isRenewable,boolean isTCP) throws OZCPException{
		super(ip,port,id,pwd,isRenewable,isTCP);
	}
    
    public OZFrameworkMailAPI(String url,String id,String pwd,boolean isRenewable) throws OZCPException{
		super(url,id,pwd,isRenewable);
	}

    public OZFrameworkMailAPI(String url,String id,String pwd,boolean isRenewable,boolean isTCP) throws OZCPException{
		super(url,id,pwd,isRenewable,isTCP);
	}

	
	public String[] getMailAliasNames() throws OZCPException {
		FrameworkRequestProperties s = new FrameworkRequestProperties();
		FrameworkResponseProperties r = null;
		
		try {
			try {
                connect();
                setUserInMessage(s);
				s.setType(GET_MAIL_ALIAS_LIST);
				
				sendMessage(s);
				r = (FrameworkResponseProperties) receiveMessage();
				
				Dictionary ret= r.getDictionary();
				// The array is sized from the dictionary and filled in key enumeration order, so
				// names come back in whatever order the Dictionary yields; an empty dictionary
				// gives an empty array.
				String[] strs=new String[ret.size()];
				
				Enumeration e=ret.keys();
				int i=0;
				
				while(e.hasMoreElements()) {
					strs[i++]=(String)e.nextElement();			
				}		

				return strs;
			} catch (IOException e) {
                throw new OZCPException(e.getMessage());
			}
		} finally {
			try {this.release(); } catch (IOException e) {}
		}
	}
	
	public SortProperties getAliasConfig(String alias) throws OZCPException {
		FrameworkRequestProperties s = new FrameworkRequestProperties();
		FrameworkResponseProperties r = null;
		
		try {
            connect();
            setUserInMessage(s);
			// Uses the same list request as getMailAliasNames and picks the one entry on the
			// client side, so the whole list is transferred for a single alias.
			s.setType(GET_MAIL_ALIAS_LIST);
			
			sendMessage(s);
			r = (FrameworkResponseProperties) receiveMessage();
			
			Dictionary ret= r.getDictionary();
			OZAttributeList attr=(OZAttributeList)ret.get(alias);
			
			return toSortProperties(attr);

		} catch (IOException e) {
            throw new OZCPException(e.getMessage());
		} finally {
			try {this.release(); } catch (IOException e) {}
		}
	}
		
	/**
	 * Keys are copied in the order propertyNames lists them, and the loop bound is p.size(), so
	 * the vector is expected to hold at least that many names.
	 */
	private OZAttributeList toAttributeList(SortProperties p) {
        OZAttributeList attr=new OZAttributeList();
		Vector v=p.propertyNames();
		String key;
		
		for(int i=0;i<p.size();i++) {
			key=(String)v.get(i);
			attr.put(key,p.getProperty(key));
		}
		
		return attr;
	}

	/**
	 * Entries are copied by index, so setProperty is called in the list's order.
	 */
	private SortProperties toSortProperties(OZAttributeList p) {
		SortProperties prop=new SortProperties();
		String key;

		for(int i=0;i<p.getLength();i++) {
			key=p.getKey(i);
			prop.setProperty(key,p.getValue(i));
		}

		return prop;
    }

	public void addAlias(String alias, SortProperties config) throws OZCPException {
		FrameworkRequestProperties s = new FrameworkRequestProperties();
		
		try {
            connect();
            setUserInMessage(s);
			s.setType(ADD_MAIL);
			s.setMailAlias(alias);
			// The caller's SortProperties is converted to an OZAttributeList before it is placed
			// in the request.
			s.setMailConfig(toAttributeList(config));
			sendMessage(s);
			
			// The reply's contents are not inspected; failure reaches the caller only as an
			// exception.
			receiveMessage();

		} catch (IOException e) {
            throw new OZCPException(e.getMessage());
		} finally {
			try {this.release(); } catch (IOException e) {}
		}
	}

	public void removeAlias(String alias) throws OZCPException {
		FrameworkRequestProperties s = new FrameworkRequestProperties();
		
		try {
            connect();
            setUserInMessage(s);
			s.setType(REMOVE_MAIL);
			s.setMailAlias(alias);
			sendMessage(s);
			
			receiveMessage();

		} catch (IOException e) {
            throw new OZCPException(e.getMessage());
		} finally {
			try {this.release(); } catch (IOException e) {}
		}
	}

	public void modifyAlias(String alias, String modifiedalias, SortProperties config) throws OZCPException {
		FrameworkRequestProperties s = new FrameworkRequestProperties();
		
		try {
            connect();
            setUserInMessage(s);
			s.setType(MODIFY_MAIL);
			s.setMailAlias(alias);
			// The current name and the new name travel in one request together with the full
			// replacement settings.
			s.setModifiedMailAlias(modifiedalias);
			s.setMailConfig(toAttributeList(config));
			sendMessage(s);
			
			receiveMessage();

		} catch (IOException e) {
            throw new OZCPException(e.getMessage());
		} finally {
			try {this.release(); } catch (IOException e) {}
		}
	}
	
	public boolean sendSync(String alias, String fromAddress,String displayName, String to,String cc,
			String bcc,String subject,String content, boolean isHTML, String attchedFilePath,String attchedFileName) throws OZCPException {
		
		// Fetching the settings is a separate server round trip that connects and releases the
		// channel before the mail is built; the result is converted back to an OZAttributeList for
		// createMailer.
		SortProperties sp = getAliasConfig(alias);
		OZAttributeList attr = toAttributeList(sp);
		
		MailSender m=this.createMailer(attr,alias);
		
		try {
			m.setFrom(fromAddress,displayName);
			
			// recipient kinds: 1 = to, 2 = cc, 3 = bcc
			m.addRecipients(1,to);
			m.addRecipients(2,cc);
			m.addRecipients(3,bcc);
			
			m.setSubject(subject);
			m.addBodyText(content,isHTML);
			
			//attachment
			if(!StringUtil2.isNullOrEmpty(attchedFilePath)) {
				// The attachment is skipped for a null or empty path; otherwise the file is
				// attached under attchedFileName.
				m.attachFileAs(new File(attchedFilePath),attchedFileName);
			}
			
		}
		catch (Exception e) {
			// Any exception while setting sender, recipients, subject, body or attachment becomes
			// OZCPException with its localized message; createMailer reports its own setup errors
			// the same way.
			throw new OZCPException("Failed to set up mail transportation environment; "+e.getLocalizedMessage());
        }
		
		// Sending runs on the caller's thread and its boolean outcome is returned.
		return m.send();
	}
	
	public void send(String alias, String fromAddress,String displayName, String to,String cc,
			String bcc,String subject,String content, boolean isHTML, String attchedFilePath,String attchedFileName) throws OZCPException {
		
		SortProperties sp = getAliasConfig(alias);
		OZAttributeList attr = toAttributeList(sp);
		
		MailSender m=this.createMailer(attr,alias);	
		
		try {
			m.setFrom(fromAddress,displayName);
			
			// recipient kinds: 1 = to, 2 = cc, 3 = bcc
			m.addRecipients(1,to);
			m.addRecipients(2,cc);
			m.addRecipients(3,bcc);
			
			m.setSubject(subject);
			m.addBodyText(content,isHTML);
			
			//attachment
			if(!StringUtil2.isNullOrEmpty(attchedFilePath)) {
				m.attachFileAs(new File(attchedFilePath),attchedFileName);
			}
		}
		catch (Exception e) {
			throw new OZCPException("Failed to set up mail transportation environment; "+e.getLocalizedMessage());
        }
		
		// MailSender runs as a Runnable on a new thread, so this returns before delivery and the
		// outcome of sending is not reported to the caller.
		new Thread(m).start();

	}
	
	private String getAttributeOrDefault(OZAttributeList map, String key, String default_val)
	{
		String s = map.get(key);
		// An empty string counts as missing, so a blank SMTPServerPort still yields the default
		// 25.
		if(StringUtil2.isNullOrEmpty(s)) return default_val;
		else return s;
	}
	
	private MailSender createMailer(OZAttributeList attr, String alias) throws OZCPException{
		
		String smtpServer=getAttributeOrDefault(attr,"SMTPServer","");
		String smtpPort=getAttributeOrDefault(attr,"SMTPServerPort","25");
		String smtpUserID=getAttributeOrDefault(attr,"SMTPUserID","");
		String smtpPassword=getAttributeOrDefault(attr,"SMTPUserPassword","");


        String userIdEnc = getAttributeOrDefault(attr, "SMTPUserID_encrypted", null);
        String passwordEnc = getAttributeOrDefault(attr, "SMTPUserPassword_encrypted", null);
        // When an encrypted user ID or password is present it overrides the plain value, taking
        // the element at index 1 of the array Auth.denc returns.
        if(!StringUtil2.isNullOrEmpty(userIdEnc))
            smtpUserID = Auth.denc(userIdEnc)[1];

        if(!StringUtil2.isNullOrEmpty(passwordEnc))
            smtpPassword = Auth.denc(passwordEnc)[1];

		 
		// Only a value equal to true, ignoring case, enables SSL; anything else, including a
		// missing key, leaves it off.
		boolean isEnableSSL= "true".equalsIgnoreCase(getAttributeOrDefault(attr,"EnableSSL","false"));

		// The active setting is passed to MailSender as the raw string, defaulting to false.
		String isEnable=getAttributeOrDefault(attr,"active","false");
		
		MailSender m=new MailSender(isEnable,alias,smtpServer,smtpPort,smtpUserID,smtpPassword);
		
		m.setEnableSSL(isEnableSSL);
		try {
			//sending Mail Address
			String fromSend=getAttributeOrDefault(attr, "fromSend", null);
			
			if(!StringUtil2.isNullOrEmpty(fromSend))
				m.setFromAddress(fromSend);
			
			//default Sending Recipients
			String toSend = getAttributeOrDefault(attr, "toSend", null);

			// Default recipients from toSend are added as kind 1 here, before sendSync or send add
			// the caller's own recipients.
			if(!StringUtil2.isNullOrEmpty(toSend))
				m.addRecipients(1,toSend);
		}
		catch (Exception e) {
			throw new OZCPException("Failed to set up mail transportation environment; "+e.getLocalizedMessage());
        }
		
		String tmp=getAttributeOrDefault(attr, "SendRetryCount", "0");
		
		try{
			// A non-numeric retry count such as abc throws NumberFormatException and falls back to
			// 0; a missing key already defaults to 0.
			int retryCount = Integer.parseInt(tmp);
			m.setRetryCount(retryCount);
		} catch(Exception e){
			m.setRetryCount(0);
		} 
		
		tmp=getAttributeOrDefault(attr, "SendRetryPeriodTime","30");
		try{
			int retryPeriod = Integer.parseInt(tmp);	
			m.setRetryPeriod(retryPeriod);
		} catch(Exception e){
			// A malformed retry period falls back to 30, the same value used when the key is
			// missing.
			int retryPeriod = Integer.parseInt("30");				
			m.setRetryPeriod(retryPeriod);
		}
		
		String prefixSubject=getAttributeOrDefault(attr, "PrefixSubjectMessage", "");
		m.setSubjectPrefix(prefixSubject);
		
		return m;
	}
	
}
