package oz.parser.runtime;

/**
 * A grammar symbol on the stack of an LrParser: a token handed over by the Scanner or the result
 * of a reduction, with its symbol number, its value and the left and right ends of its span.
 * It is CUP's runtime symbol under the name the parsers of this code use.
 */
public class Symbol extends java_cup.runtime.Symbol {

  /**
   * left and right are the ends of the span. LocalSymbols puts -1 where an end is unknown.
   */
  public Symbol(int id, int left, int right, Object value) {
    super(id, left, right, value);
  }
}
