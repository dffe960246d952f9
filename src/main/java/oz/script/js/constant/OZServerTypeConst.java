package oz.script.js.constant;

/**
 * Script constants for This_DataModule.GetServerType().
 */
public class OZServerTypeConst {
	/**
	 * OTHER is -1 so it never equals one of the positive types.
	 */
	public final int STANDALONE = 1;
	public final int SERVLET = 2;
	public final int OTHER = -1;
}
