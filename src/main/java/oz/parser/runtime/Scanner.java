package oz.parser.runtime;

/**
 * Token source of an LrParser: each call returns the next token, and the end of input as a
 * symbol of the parser's end-of-input number.
 */
public interface Scanner extends java_cup.runtime.Scanner {

  /**
   * Narrowed so the parser always gets this package's Symbol.
   */
  @Override
  Symbol next_token() throws Exception;
}
