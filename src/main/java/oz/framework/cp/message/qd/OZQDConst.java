package oz.framework.cp.message.qd;

/**
 * Type codes of the query designer's requests (OZQDRequest, OZQDResponse). The names serve
 * OZCPMessageAbstract.getQDTypeName, which logs a type by the name of the field that holds it.
 */
public interface OZQDConst {

  /**
   * These values are on the wire, so changing one breaks existing clients. The names appear in
   * logs through getQDTypeName, so each value must stay distinct or the lookup becomes ambiguous.
   */
  public final static int GET_FUNCTIONS = 1390;
  public final static int GET_FUNCTION_PARAMETERS = 1400;
  public final static int GET_FUNCTION_PARAMETERS_EX = 1401;
  public final static int GET_TABLE_PARAMETERS = 1410;
  public final static int ANALYZE_LIBRARY = 1430;

  public final static int CHECK_CONNECTION = 2010;
  public final static int GET_ALL_TABLE_INFO = 2020;
  public final static int GET_PARTIAL_TABLE_INFO = 2021;
  public final static int GET_PROCEDURE_INFO = 2022;
  public final static int GET_PROCEDURE_INFO_EX = 2023;
  public final static int GET_PREVIEW_DATA = 2030;
  public final static int GET_MULTI_DATASET_META = 2031;
  public final static int GET_MULTI_DATASET_PREVIEW = 2032;
  public final static int GET_MULTI_DATASET_META_OLD = 2033;
  public final static int GET_MULTI_DATASET_PREVIEW_OLD = 2034;
  public final static int GET_MULTI_DATASET_META_PREVIEW = 2035;
  public final static int GET_MULTI_DATASET_META_PREVIEW_EX = 2036;
  public final static int GET_PROCEDURE_OUTPUT = 2037;
  public final static int GET_DAMO_META_INFO = 2038;
  public final static int GET_DAMO_FUNCTIONS = 2039;
  public final static int GET_TABLE_INFO = 2040;
  public final static int GET_FIELD_INFO = 2050;
  public final static int GET_NODE_ENTRIES = 2060;
  public final static int GET_XML_PREVIEW = 2070;
  public final static int GET_TRANSACTION_SET = 2080;

  public final static int GET_DATAMODULE = 3010;
}
