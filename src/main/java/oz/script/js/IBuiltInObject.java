package oz.script.js;

/**
 * An object that ObjectCreator makes for a script (OZDBConnection, OZRepository, OZBinary,
 * OZMail); Release frees what it holds when the script ends.
 */
public interface IBuiltInObject {
	/**
	 * Runs when the script ends, after the script's last use of the object.
	 */
	void Release();
}
