package oz.script.node;

/**
 * Display text for each token kind, indexed by kind number.
 */
public interface ScriptParserConstants {

  /**
   * Order must match the kind numbers the parser uses; entry 0 is end of input, and
   * ParseException2 uses these entries when building its message.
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
