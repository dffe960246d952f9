package oz.script.builtin;

/**
 * A run-time error of a builtin script, with the position of the node that raised it and an error
 * code (2: script error, 3: data error).
 */
public class ScriptException extends Exception {

	public ScriptException(int line, int column, int code, String message) {
		super("[" + code + "] " + message + " (line " + line + ", column " + column + ")");
	}

	/**
	 * The message is followed by the operands and the operator that failed, e.g. "1", " + ",
	 * "abc"; null parts are left out.
	 */
	public ScriptException(int line, int column, int code, String message, Object op1, Object op, Object op2) {
		this(line, column, code, message + (op1 == null ? "" : String.valueOf(op1)) + (op == null ? "" : String.valueOf(op))
				+ (op2 == null ? "" : String.valueOf(op2)));
	}
}
