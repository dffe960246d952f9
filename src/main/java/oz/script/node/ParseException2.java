package oz.script.node;

/**
 * Parse error that can carry a fixed message or the expected token sequences at the failure point.
 */
public class ParseException2 extends Exception {

  /**
   * This form makes getMessage list what the parser was expecting.
   */
  public ParseException2(Token currentTokenVal, int[][] expectedTokenSequencesVal, String[] tokenImageVal) {
    super("");
    specialConstructor = true;
    currentToken = currentTokenVal;
    expectedTokenSequences = expectedTokenSequencesVal;
    tokenImage = tokenImageVal;
  }

  public ParseException2() {
    specialConstructor = false;
  }

  private boolean hasCustomMessage = false;
  private String customMessage;

  /**
   * A custom message takes priority over every other form in getMessage.
   */
  public ParseException2(String customMessage, Token t) {
    super(customMessage);
    specialConstructor = false;
    hasCustomMessage = true;
    currentToken = t;
    this.customMessage = customMessage;
  }

  /**
   * This is the last token that has been consumed successfully.  If
   * this object has been created due to a parse error, the token
   * after this token will (therefore) be the first error token.
   */
  public Token currentToken;

  /**
   * Each entry in this array is an array of integers.  Each array
   * of integers represents a sequence of tokens (by their ordinal
   * values) that is expected at this point of the parse.
   */
  public int[][] expectedTokenSequences;

  /**
   * This is a reference to the "tokenImage" array of the generated
   * parser within which the parse error occurred.
   */
  public String[] tokenImage;

  /**
   * This variable determines which constructor was used to create
   * this object and thereby affects the semantics of the
   * "getMessage" method (see below).
   */
  protected boolean specialConstructor;

  @Override
  public String getMessage() {
    if (hasCustomMessage) {
      return customMessage;

    } else if (!specialConstructor)
      return super.getMessage();
    else {
      String expected = "";
      int maxSize = 0;
      // maxSize, the longest expected sequence, sets how many found tokens are echoed.
      for (int i = 0; i < expectedTokenSequences.length; i++) {
        if (maxSize < expectedTokenSequences[i].length) {
          maxSize = expectedTokenSequences[i].length;
        }
        for (int j = 0; j < expectedTokenSequences[i].length; j++) {
          expected += tokenImage[expectedTokenSequences[i][j]] + " ";
        }
        // A sequence not ending with kind 0 has "..." added.
        if (expectedTokenSequences[i][expectedTokenSequences[i].length - 1] != 0) {
          expected += "...";
        }
        expected += eol + "    ";
      }
      String message = "Encountered \"";
      Token tok = currentToken.next;
      for (int i = 0; i < maxSize; i++) {
        if (i != 0) message += " ";
        // Stops at end of input, shown as its own image.
        if (tok.kind == 0) {
          message += tokenImage[0];
          break;
        }
        message += tok.image;
        tok = tok.next;
      }
      message += "\" at line " +
        currentToken.next.beginLine + ", column " +
        currentToken.next.beginColumn;
      message += "." + eol;
      if (expectedTokenSequences.length == 1) {
        message += "Was expecting:" + eol + "    ";
      } else {
        message += "Was expecting one of:" + eol + "    ";
      }
      message += expected;
      return message;
    }
  }

  /**
   * Uses the platform line separator, falling back to a line feed.
   */
  protected String eol = System.getProperty("line.separator", "\n");

  /**
   * Used to convert raw characters to their escaped version
   * when these raw version cannot be used as part of an ASCII
   * string literal.
   */
  protected String add_escapes(String str)
  {
    StringBuffer retval = new StringBuffer();
    char ch;
    for (int i = 0; i < str.length(); i++)
    {
      switch (str.charAt(i))
      {
        // NUL characters are dropped.
        case 0 :
          break;
        case '\b' :
          retval.append("\\b");
          break;
        case '\t' :
          retval.append("\\t");
          break;
        case '\n' :
          retval.append("\\n");
          break;
        case '\f' :
          retval.append("\\f");
          break;
        case '\r' :
          retval.append("\\r");
          break;
        case '\"' :
          retval.append("\\\"");
          break;
        case '\'' :
          retval.append("\\\'");
          break;
        case '\\' :
          retval.append("\\\\");
          break;
        default :
          if ((ch = str.charAt(i)) < 0x20 || ch > 0x7e)
          {
            String s = "0000" + Integer.toString(ch, 16);
            retval.append("\\u" + s.substring(s.length() - 4, s.length()));
          } else
          {
            retval.append(ch);
          }
          // Ends this pass of the loop after the default branch has written its output.
          continue;
      }
    }
    return retval.toString();
  }

}
