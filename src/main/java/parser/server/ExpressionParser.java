package parser.server;

import java.util.Hashtable;
import java.util.Vector;

import oz.parser.runtime.Symbol;

/**
 * Evaluates the expression of a calculated field with ServerParser. The values of other fields
 * enter through GETDATA(dataSet, field): getParamRefs lists the "dataSet.field" references that
 * the expression makes that way, and setParams hands in their values under the same keys.
 */
public class ExpressionParser {

  private String expression;
  /**
   * Stays empty until setParams, so evaluate works without it.
   */
  private Hashtable params = new Hashtable();

  public void setExpression(String expression) {
    this.expression = expression;
  }

  /**
   * The "dataSet.field" keys of the GETDATA calls whose two arguments are written as text or
   * names, each once, in the order they appear.
   */
  public String[] getParamRefs() throws Exception {
    Vector tokens = new Vector();
    ExpressionScanner scanner = new ExpressionScanner(expression);
    // Scans the whole expression first, so a scanning error is thrown before any reference is
    // returned.
    for (Symbol s = scanner.next_token(); s.sym != ServerSym.EOF; s = scanner.next_token()) {
      tokens.addElement(s);
    }
    Vector refs = new Vector();
    // The six tokens GETDATA ( a , b ) must fit. For example, GETDATA(sales, 'amount') gives
    // "sales.amount".
    for (int i = 0; i + 5 < tokens.size(); i++) {
      Symbol fun = (Symbol) tokens.elementAt(i);
      // GETDATA must be upper case here, unlike IF and ELSE; a nested or computed argument is
      // skipped.
      if (fun.sym != ServerSym.NAME || !"GETDATA".equals(fun.value)
          || kind(tokens, i + 1) != ServerSym.LPAREN || !isWord(kind(tokens, i + 2))
          || kind(tokens, i + 3) != ServerSym.COMMA || !isWord(kind(tokens, i + 4))
          || kind(tokens, i + 5) != ServerSym.RPAREN) {
        continue;
      }
      String ref = ((Symbol) tokens.elementAt(i + 2)).value + "."
          + ((Symbol) tokens.elementAt(i + 4)).value;
      // Keeps only the first occurrence of a reference, at its first position.
      if (!refs.contains(ref)) {
        refs.addElement(ref);
      }
    }
    String[] result = new String[refs.size()];
    refs.copyInto(result);
    return result;
  }

  private static int kind(Vector tokens, int i) {
    return ((Symbol) tokens.elementAt(i)).sym;
  }

  private static boolean isWord(int kind) {
    return kind == ServerSym.TEXT || kind == ServerSym.NAME;
  }

  /** Values of the references, keyed as getParamRefs gave them. */
  public void setParams(Hashtable params) {
    this.params = params;
  }

  /** Parses and evaluates the expression; the result is its value as text, null if empty. */
  public Object evaluate() throws Exception {
    // Scans again with a new scanner; the tokens from getParamRefs are not reused.
    ServerParser parser = new ServerParser(new ExpressionScanner(expression));
    parser.setAttributes(params);
    return parser.parse().value;
  }
}
