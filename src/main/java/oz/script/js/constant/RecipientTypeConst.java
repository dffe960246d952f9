package oz.script.js.constant;

/**
 * Script constants for OZMail.SetRecipients(type, recipient).
 */
public class RecipientTypeConst {
	/**
	 * Numbered 1 to 3; SetRecipients takes one of these as its first argument.
	 */
	public final int TO = 1;
	public final int CC = 2;
	public final int BCC = 3;
}
