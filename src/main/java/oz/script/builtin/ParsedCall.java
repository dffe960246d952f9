/*
 * Holds a Query together with an argument array, both initially null.
 */
package oz.script.builtin;

class ParsedCall {
	Query query = null;
	Object[] args = null;
}
