/*
 * Table of display names for script node kinds, looked up by position.
 */
package oz.script.node;

public interface NodeTypeNames {

  /**
   * Each name's index is its key, so inserting, removing or reordering an entry shifts every name
   * after it. The trailing comma adds no element. The order runs from the root through operators,
   * casts, identifiers, constants and statements to the built-in functions.
   */
  public static String [] nodeNames = {
    "CompilationUnit","void","Assignment","OrNode","AndNode","BitwiseOrNode",
        "BitwiseXorNode","BitwiseAndNode","EQNode","NENode","LTNode","GTNode",
        "LENode","GENode","AddNode","SubtractNode","MulNode","DivNode",
        "ModNode","BitwiseComplNode","NotNode","MinusNode","Cast2IntNode",
        "Cast2BooleanNode","Cast2StringNode","Cast2DoubleNode","Id","GlobalId",
        "IntConstNode","DoubleConstNode","StringConstNode","TrueNode",
        "FalseNode","NullNode","Block","StatementExpression","IfStatement",
        "WhileStatement","ReadStatement","WriteStatement","MsgBox",
        "SetMySelfStatement","SetAttrStatement","SetUserAttrStatement",
        "SetReportOptionStatement","SetBrowserOption","SetLinkEvent",
        "SetCompAttrStatement","SetUserCompAttrStatement","SetChartLabel",
        "SetGlobalStatement","SetLinkServer","SetLinkPostURL","SetLinkURL",
        "SetLinkServlet","SetLinkParam","SetLinkOption","SetLinkRepository",
        "SetLinkExecute","SetLinkToc","Setfielddata","SetQueryString",
        "IsSpaceRemained","GetSystem","TotalRowCount","CurrentRowIndex",
        "SetDate","GetDate","ParseDate","FormatDate","FormatNumber",
        "DateInterval","DateAdd","DateRollAndGet","GFsum","GFavg","GFmax",
        "GFmin","GFfreq","GFstatistics","DBgetdata","EncodeURI","GetGlobal",
        "GetAttr","GetCompAttr","GetUserCompAttr","GetUserAttr","GetChartLabel",
        "GetColPivot","GetRowPivot","GetSummary","GetUSLServerParam","Pivot",
        "RemovePivot","SOgetchar","SOsetchar","SOstrcmp","SOstricmp",
        "SOstrstr","SOstrlen","SOstrlenb","SOstrtrim","SOsubstr","SOsubstrb",
        "SOstrreplace","SOstrlower","SOstrupper","SOstrleft","SOstrright",
        "SOstrshift","SOstrdouble","SOconvertCharCode","MFabs","MFacos",
        "MFasin","MFatan","MFatan2","MFceil","MFcos","MFexp","MFfloor","MFlog",
        "MFmax","MFmin","MFpow","MFrandom","MFsin","MFsqrt","MFtan",
  };
}
