package oz.script.js.constant;

/**
 * Script constants (OZBuiltInObject): the names that OZCreator.GetBuiltInObject takes.
 */
public class OZJSBuiltInObjectConst {
	/**
	 * Each value equals its name, the string GetBuiltInObject is given.
	 */
	public final String OZDBConnection = "OZDBConnection";
	public final String OZRepository = "OZRepository";
	public final String OZBinary = "OZBinary";
	public final String OZMail = "OZMail";
}
