package oz.script.node;

/**
 * Implementations are picked once per JVM in EscapedStringNode.
 */
interface Translator{
	/**
	 * Translate the specified character sequence to another string.
	 * @param c the character sequence.
	 * @return the another character sequence.
	 */
	String translate(String c);
}
