package oz.parser.runtime;

import java.util.Stack;

import java_cup.runtime.SymbolFactory;
import java_cup.runtime.lr_parser;

/**
 * Table-driven LALR(1) parser. A subclass supplies the tables that the CUP generator made for its
 * grammar and the actions run on each reduction; the parse itself is CUP's runtime
 * (java_cup.runtime.lr_parser), reached here under the names that the parsers of this code use.
 * Every symbol that the parser pushes is a Symbol of this package, since the actions cast the
 * stack entries to it.
 */
public abstract class LrParser extends lr_parser {

  public LrParser() {
    // The parser's own start, end and error symbols come from LocalSymbols, so they are this
    // package's Symbol, which the actions cast to.
    super(new LocalSymbols());
  }

  public LrParser(Scanner s) {
    super(s, new LocalSymbols());
  }

  /**
   * The tables a subclass returns must have been generated for the same grammar as its
   * executeAction.
   */
  public abstract short[][] getProductionTable();

  public abstract short[][] getActionTable();

  public abstract short[][] getReduceTable();

  public abstract int getStartState();

  public abstract int getStartProduction();

  public abstract int getEofSymbol();

  public abstract int getErrorSymbol();

  /** Runs the action of production actNum; top is the stack index of the rule's last symbol. */
  public abstract Symbol executeAction(int actNum, LrParser parser, Stack stack, int top)
      throws Exception;

  /** Called once before the first token is read. */
  public void runUserInit() throws Exception {
  }

  /** Stops the parse once the current reduction is done. */
  public void doneParsing() {
    // This only sets the flag in the CUP runtime; the parse loop ends after the current action
    // returns.
    done_parsing();
  }

  @Override
  public short[][] production_table() {
    return getProductionTable();
  }

  @Override
  public short[][] action_table() {
    return getActionTable();
  }

  @Override
  public short[][] reduce_table() {
    return getReduceTable();
  }

  @Override
  public int start_state() {
    return getStartState();
  }

  @Override
  public int start_production() {
    return getStartProduction();
  }

  @Override
  public int EOF_sym() {
    return getEofSymbol();
  }

  @Override
  public int error_sym() {
    return getErrorSymbol();
  }

  @Override
  public java_cup.runtime.Symbol do_action(int actNum, lr_parser parser, Stack stack, int top)
      throws Exception {
    // Passes this as an LrParser, so actions get the subclass type rather than lr_parser.
    return executeAction(actNum, this, stack, top);
  }

  @Override
  public void user_init() throws Exception {
    runUserInit();
  }

  /** Reports a syntax error at the token where it was found (no symbol names are known here). */
  @Override
  public void syntax_error(java_cup.runtime.Symbol token) {
    // Only reports the error. Recovery, or failure, is then left to the CUP runtime.
    report_error("Syntax error", token);
  }

  /** Makes the symbols that the parser creates itself (start, end of input, error). */
  static class LocalSymbols implements SymbolFactory {

    private static Symbol make(int id, java_cup.runtime.Symbol l, java_cup.runtime.Symbol r,
        Object value) {
      // A missing neighbour gives -1 for that end of the span.
      return new Symbol(id, l == null ? -1 : l.left, r == null ? -1 : r.right, value);
    }

    @Override
    public java_cup.runtime.Symbol newSymbol(String name, int id, java_cup.runtime.Symbol left,
        java_cup.runtime.Symbol right, Object value) {
      return make(id, left, right, value);
    }

    @Override
    public java_cup.runtime.Symbol newSymbol(String name, int id, java_cup.runtime.Symbol left,
        java_cup.runtime.Symbol right) {
      return make(id, left, right, null);
    }

    @Override
    public java_cup.runtime.Symbol newSymbol(String name, int id, java_cup.runtime.Symbol left,
        Object value) {
      // With only one neighbour, its span supplies both ends.
      return make(id, left, left, value);
    }

    @Override
    public java_cup.runtime.Symbol newSymbol(String name, int id, Object value) {
      return make(id, null, null, value);
    }

    @Override
    public java_cup.runtime.Symbol newSymbol(String name, int id) {
      return make(id, null, null, null);
    }

    @Override
    public java_cup.runtime.Symbol startSymbol(String name, int id, int state) {
      // lr_parser reads the state from the start symbol when it seeds its stack.
      Symbol s = make(id, null, null, null);
      s.parse_state = state;
      return s;
    }
  }
}
