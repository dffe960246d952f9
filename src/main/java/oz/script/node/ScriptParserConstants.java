/*
 * Shared numbering for the script lexer and parser, covering token kind ids, lexical state ids and
 * tokenImage, the printable form of each token kind. Token kinds and lexical states are separate
 * number spaces, so EOF and DEFAULT both being 0 is not a clash.
 */
package oz.script.node;

public interface ScriptParserConstants {

  /** End of File. */
  int EOF = 0;
  /** RegularExpression Id. */
  int SINGLE_LINE_COMMENT = 9;
  /** RegularExpression Id. */
  int LETTER = 144;
  /** RegularExpression Id. */
  int DIGIT = 145;
  /** RegularExpression Id. */
  int IDENTIFIER = 146;
  /** RegularExpression Id. */
  int INTEGER_LITERAL = 147;
  /** RegularExpression Id. */
  int FLOATING_POINT_LITERAL = 148;
  /** RegularExpression Id. */
  int STRING_LITERAL = 149;
  /** RegularExpression Id. */
  int FIDENTIFIER = 150;
  /** RegularExpression Id. */
  int EXPONENT = 151;

  /** Lexical state. */
  int DEFAULT = 0;
  /** Lexical state. */
  int IN_SINGLE_LINE_COMMENT = 1;
  /** Lexical state. */
  int IN_FORMAL_COMMENT = 2;
  /** Lexical state. */
  int IN_MULTI_LINE_COMMENT = 3;

  /**
   * Indexed by token kind: entry 0 is "<EOF>" for EOF and entry 9 is "<SINGLE_LINE_COMMENT>" for
   * SINGLE_LINE_COMMENT, so the array order must stay in step with the constants. Fixed tokens
   * carry their own quotes, and pattern tokens appear in angle brackets.
   * ParseException2.getMessage joins these images to list what was expected and prints entry 0
   * when the input ends.
   */
  public static String [] tokenImage = {
    "<EOF>","\" \"","\"\\t\"","\"\\r\"","\"\\f\"","\"\\n\"","\"//\"",
        "<token of kind 7>","\"/*\"","<SINGLE_LINE_COMMENT>","\"*/\"","\"*/\"",
        "<token of kind 12>","\";\"","\",\"","\"(\"","\")\"","\"::\"",
        "\":\"","\"{\"","\"}\"","\"else\"","\"if\"","\"while\"","\"read\"",
        "\"write\"","\"msgBox\"","\"getsystem\"","\"totalRowCount\"",
        "\"currentRowIndex\"","\"getDate\"","\"setDate\"","\"parseDate\"",
        "\"formatDate\"","\"formatNumber\"","\"dateInterval\"",
        "\"dateRollAndGet\"","\"dateAdd\"","\"encodeURI\"","\"dbsum\"",
        "\"dbavg\"","\"dbmax\"","\"dbmin\"","\"dbfreq\"","\"dbstatistics\"",
        "\"getattr\"","\"getcompattr\"","\"getuserattr\"","\"getusercompattr\"",
        "\"getChartLabel\"","\"getColPivot\"","\"getRowPivot\"","\"getSummary\"",
        "\"getUSLServerParam\"","\"Pivot\"","\"removePivot\"","\"setmyself\"",
        "\"setattr\"","\"setcompattr\"","\"setuserattr\"","\"setusercompattr\"",
        "\"setChartLabel\"","\"getglobal\"","\"setglobal\"","\"setLinkServer\"",
        "\"setLinkURL\"","\"setLinkPostURL\"","\"setLinkServlet\"",
        "\"setLinkParam\"","\"setLinkOption\"","\"setLinkRepository\"",
        "\"setLinkExecute\"","\"setLinkToc\"","\"setFieldData\"",
        "\"setQueryString\"","\"isSpaceRemained\"","\"setReportOption\"",
        "\"setBrowserOption\"","\"setLinkEvent\"","\"getdata\"","\"getparam\"",
        "\"getchar\"","\"setchar\"","\"strcmp\"","\"stricmp\"","\"strstr\"",
        "\"strlen\"","\"strlenb\"","\"strtrim\"","\"substr\"","\"substrb\"",
        "\"strreplace\"","\"strlower\"","\"strupper\"","\"strleft\"",
        "\"strright\"","\"strshift\"","\"strdouble\"","\"convertCharCode\"",
        "\"abs\"","\"acos\"","\"asin\"","\"atan\"","\"atan2\"","\"ceil\"",
        "\"cos\"","\"exp\"","\"floor\"","\"log\"","\"max\"","\"min\"","\"pow\"",
        "\"random\"","\"sin\"","\"sqrt\"","\"tan\"","\"true\"","\"false\"",
        "\"=\"","\"+\"","\"-\"","\"*\"","\"/\"","\"%\"","\"&&\"","\"||\"",
        "\"!\"","\"&\"","\"|\"","\"^\"","\"~\"","\"==\"","\"!=\"","\"<\"",
        "\">\"","\"<=\"","\">=\"","\"global\"","\"int\"","\"boolean\"",
        "\"string\"","\"double\"","\"Date\"","\"null\"","<LETTER>","<DIGIT>",
        "<IDENTIFIER>","<INTEGER_LITERAL>","<FLOATING_POINT_LITERAL>",
        "<STRING_LITERAL>","<FIDENTIFIER>","<EXPONENT>",
  };
}
