/*
 * Sends one error mail through the sender held by OZLogManager; run only delegates to send, so it
 * can be handed to a thread or executor. send sets the subject and body, plus an optional
 * attachment named server.log, then sends. The result is logged, and on failure the shared sender
 * is deactivated if the task was asked to do so.
 */
package oz.framework.log;

import com.ralreto.log4oz.OZLog;

import java.io.ByteArrayInputStream;

import oz.framework.mail.MailSender;
import oz.version.OZSERVERFRAMEWORKVER;

public class MailSendTask implements Runnable {
  /** log */
    public static final OZLog LOG =  OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".OZSendMail");
  /** deactivate the mail sender when sending fails. */
  private boolean deactivateOnFailure = false;

  /** mail attachment */
  private byte[] attachment = null;

  /** mail subject */
  private String subject = null;

  /** mail body text */
  private String recipient = null;

  /**
   * The recipient argument is used as the mail body text, not as an address.
   */
  public MailSendTask(byte[] attachment, String subject, String recipient, boolean deactivateOnFailure)
  {
    this.deactivateOnFailure = deactivateOnFailure;
    this.subject = subject;
    this.recipient = recipient;
    this.attachment = attachment;
  }

  public void send()
  {
    MailSender mailSender = OZLogManager.getMailSender();
    try
    {
      // These calls change the sender that OZLogManager holds, not a copy. Any setup error is
      // logged and the method returns without sending.
      mailSender.setSubject(subject);
      mailSender.addBodyText(this.recipient, false);
      if (null != this.attachment) {
        mailSender.attachStream (new ByteArrayInputStream(this.attachment), "server.log");
      }
    }
    catch (Throwable t) {
      LOG.error("Failed to set up error mail contents. ", t);
      return;
    }

    boolean okay = mailSender.send();

    // Only with deactivateOnFailure set does a failed send deactivate the shared sender; the
    // outcome is logged at debug level either way.
    if (this.deactivateOnFailure == true && false == okay) {
        OZLogManager.deactivateMailSender();
    }
    if (true == okay) {
        LOG.debug("Success to send mail.");
    }
    else {
      LOG.debug("Failed to send mail.");
    }

  }

  /**
   * @see java.lang.Runnable#run()
   */
  public void run()
  {
    this.send();
  }
}
