package parser.server;

import oz.parser.runtime.Scanner;
import oz.parser.runtime.Symbol;

/**
 * Splits a calculated-field expression into the tokens of ServerParser (numbers of ServerSym).
 * Numbers become Double values, quoted text ("..." or '...') and names become String values;
 * the left and right of each token are its start and end offsets in the expression.
 */
class ExpressionScanner implements Scanner {

  private final String text;
  private int pos = 0;

  ExpressionScanner(String text) {
    // A null expression scans as empty, so the first token is EOF.
    this.text = (text == null) ? "" : text;
  }

  @Override
  public Symbol next_token() throws Exception {
    while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
      pos++;
    }
    int start = pos;
    if (pos >= text.length()) {
      // EOF repeats on every later call, with start and end at the text's length.
      return new Symbol(ServerSym.EOF, start, start, null);
    }
    char c = text.charAt(pos);
    // A leading '.' starts a number only before a digit, so ".5" is 0.5. There is no sign: "-2" is
    // MINUS then NUMBER.
    if (Character.isDigit(c) || (c == '.' && pos + 1 < text.length()
        && Character.isDigit(text.charAt(pos + 1)))) {
      return number();
    }
    // IF and ELSE match in any case; every other word, GETDATA included, is a NAME with its case
    // kept.
    if (Character.isJavaIdentifierStart(c)) {
      while (pos < text.length() && Character.isJavaIdentifierPart(text.charAt(pos))) {
        pos++;
      }
      String word = text.substring(start, pos);
      if (word.equalsIgnoreCase("IF")) {
        return new Symbol(ServerSym.IF, start, pos, word);
      }
      if (word.equalsIgnoreCase("ELSE")) {
        return new Symbol(ServerSym.ELSE, start, pos, word);
      }
      return new Symbol(ServerSym.NAME, start, pos, word);
    }
    if (c == '"' || c == '\'') {
      // There are no escapes: text runs to the next quote of the same kind, so 'it''s' gives the
      // two texts "it" and "s".
      int end = text.indexOf(c, pos + 1);
      if (end < 0) {
        throw new Exception("Unterminated text at " + start + " in: " + text);
      }
      pos = end + 1;
      // The value drops the quotes, but left and right include them.
      return new Symbol(ServerSym.TEXT, start, pos, text.substring(start + 1, end));
    }
    pos++;
    // A '\0' past the end lets a one-character operator end the text.
    char next = (pos < text.length()) ? text.charAt(pos) : '\0';
    switch (c) {
      case '+': return token(ServerSym.PLUS, start);
      case '-': return token(ServerSym.MINUS, start);
      case '*': return token(ServerSym.TIMES, start);
      case '/': return token(ServerSym.DIVIDE, start);
      case '(': return token(ServerSym.LPAREN, start);
      case ')': return token(ServerSym.RPAREN, start);
      case '{': return token(ServerSym.LBRACE, start);
      case '}': return token(ServerSym.RBRACE, start);
      case ',': return token(ServerSym.COMMA, start);
      case '=':
        // Both = and == give EQ.
        if (next == '=') pos++;
        return token(ServerSym.EQ, start);
      case '!':
        if (next == '=') {
          pos++;
          return token(ServerSym.NE, start);
        }
        // A '!' not followed by '=' reaches the error below.
        break;
      case '<':
        if (next == '=') {
          pos++;
          return token(ServerSym.LE, start);
        }
        // <> is a second spelling of NE.
        if (next == '>') {
          pos++;
          return token(ServerSym.NE, start);
        }
        return token(ServerSym.LT, start);
      case '>':
        if (next == '=') {
          pos++;
          return token(ServerSym.GE, start);
        }
        return token(ServerSym.GT, start);
      default:
        break;
    }
    throw new Exception("Illegal character '" + c + "' at " + start + " in: " + text);
  }

  private Symbol token(int kind, int start) {
    return new Symbol(kind, start, pos, text.substring(start, pos));
  }

  /** Digits with an optional fraction and exponent, as a Double. */
  private Symbol number() {
    int start = pos;
    while (pos < text.length() && Character.isDigit(text.charAt(pos))) pos++;
    if (pos < text.length() && text.charAt(pos) == '.') {
      pos++;
      while (pos < text.length() && Character.isDigit(text.charAt(pos))) pos++;
    }
    if (pos < text.length() && (text.charAt(pos) == 'e' || text.charAt(pos) == 'E')) {
      // The mark sits on the 'e'. With no digit after it the exponent is dropped, so "2e" stops at
      // 2 and "e" becomes the next NAME.
      int mark = pos++;
      if (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) pos++;
      if (pos < text.length() && Character.isDigit(text.charAt(pos))) {
        while (pos < text.length() && Character.isDigit(text.charAt(pos))) pos++;
      } else {
        pos = mark;
      }
    }
    // The span always holds a digit, so Double.valueOf cannot fail; "1." reads as 1.0.
    return new Symbol(ServerSym.NUMBER, start, pos, Double.valueOf(text.substring(start, pos)));
  }
}
