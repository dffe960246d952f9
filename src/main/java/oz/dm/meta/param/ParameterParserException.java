package oz.dm.meta.param;

/** A parameter expression that can't be parsed, with where the parser stood. */
public class ParameterParserException extends Exception {

	/**
	 * -1 marks an exception made with the message-only constructor; oldToken and currentToken then
	 * stay null.
	 */
	private int column = -1;
	private String oldToken;
	private String currentToken;

	public ParameterParserException(String message) {
		super(message);
	}

	/**
	 * @param column characters read before the token that failed
	 * @param oldToken the token before it
	 * @param currentToken the token that failed
	 */
	public ParameterParserException(String message, int column, String oldToken, String currentToken) {
		super(message);
		this.column = column;
		this.oldToken = oldToken;
		this.currentToken = currentToken;
	}

	public int getColumn() {
		return column;
	}

	public String getOldToken() {
		return oldToken;
	}

	public String getCurrentToken() {
		return currentToken;
	}
}
