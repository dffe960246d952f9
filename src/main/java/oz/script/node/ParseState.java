/*
 * Linked record of a token with its kind and column, where next chains the records together.
 */
package oz.script.node;

final class ParseState {
  int kind;
  Token token;
  int column;
  ParseState next;
}
