package oz.script.builtin;

/**
 * A syntax error found while parsing a builtin script.
 */
public class QueryException extends Exception {

	public QueryException(String message, int line, int column) {
		super(message + " (line " + line + ", column " + column + ")");
	}
}
