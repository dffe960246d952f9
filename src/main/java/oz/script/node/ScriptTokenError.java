package oz.script.node;

/**
 * Thrown by the token manager at a character that starts no token of the script language (or a
 * field reference opened by another character than the parameter flag). It keeps the place of the
 * fault; the message of the last one is kept in errorMessage.
 */
public class ScriptTokenError extends Error {

  private static final long serialVersionUID = 1L;

  public static final int LEXICAL_ERROR = 0;
  public static final int INVALID_LEXICAL_STATE = 2;

  /** Message of the last error thrown. */
  public static String errorMessage;

  /** One of the reasons above. */
  int errorCode;
  public int beginLine;
  public int beginColumn;
  /** Offset of the fault in the script (set by ScriptParser.parse). */
  public int errorPos;

  public ScriptTokenError(String message, int reason) {
    super(message);
    // Static, so it holds only the latest message across all instances and threads.
    errorMessage = message;
    errorCode = reason;
  }

  public ScriptTokenError(boolean EOFSeen, int lexState, int errorLine, int errorColumn,
      String errorAfter, int curChar, int reason) {
    // The message is built before the position is set, since this() must come first.
    this(LexicalErr(EOFSeen, lexState, errorLine, errorColumn, errorAfter, curChar), reason);
    beginLine = errorLine;
    beginColumn = errorColumn;
  }

  protected static String LexicalErr(boolean EOFSeen, int lexState, int errorLine,
      int errorColumn, String errorAfter, int curChar) {
    return "Lexical error at line " + errorLine + ", column " + errorColumn + ".  Encountered: "
        + (EOFSeen ? "<EOF>" : ("'" + addEscapes(String.valueOf((char) curChar)) + "' ("
            + curChar + "),"))
        + (errorAfter == null || errorAfter.length() == 0 ? ""
            : " after prefix \"" + addEscapes(errorAfter) + "\"");
  }

  /** Writes unprintable characters as escapes. */
  protected static String addEscapes(String str) {
    StringBuffer retval = new StringBuffer();
    for (int i = 0; i < str.length(); i++) {
      char ch = str.charAt(i);
      switch (ch) {
        case '\b': retval.append("\\b"); break;
        case '\t': retval.append("\\t"); break;
        case '\n': retval.append("\\n"); break;
        case '\f': retval.append("\\f"); break;
        case '\r': retval.append("\\r"); break;
        case '\"': retval.append("\\\""); break;
        case '\'': retval.append("\\\'"); break;
        case '\\': retval.append("\\\\"); break;
        default:
          if (ch < 0x20 || ch > 0x7e) {
            String s = "0000" + Integer.toString(ch, 16);
            retval.append("\\u" + s.substring(s.length() - 4));
          } else {
            retval.append(ch);
          }
      }
    }
    return retval.toString();
  }
}
