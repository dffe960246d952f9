package oz.script.node;

import java.io.StringReader;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

public class ScriptCompiler {

  public static byte startState = -2;

  public static void compile(String expr, String[] fieldNames,
      String owner, Hashtable symbols, boolean runtimeTypeCheck,
      boolean shift_firing, boolean parse_debug, boolean set_field_data,
      boolean global_names, boolean compile_check, String globalVariables)
      throws ParseException2
  {
    // The literal text "null" means there is no script to compile.
    if (expr.equals("null")) {
      return;
    }
    expr = decodeLineBreaks(expr);

    // Guard against problems with an empty or zero-length expression
    if (expr.length() == 0) {
      return;
    }

    /* If last char is not a LF, append one. */
    if (expr.charAt(expr.length() - 1) != '\n') {
      // The grammar is fed input that always ends with a line feed.
      expr += "\n";
    }
    // Throws if globalVariables is empty.
    ScriptParser p = new ScriptParser(new StringReader(expr), globalVariables.charAt(0));
    p.parseDebug = parse_debug;
    p.requireFieldData = set_field_data;
    p.ownerName = owner;
    p.globalNames = global_names;
    p.symbolTable = symbols;
    p.variableTable = new Hashtable();
    p.functionTable = new Hashtable();
    p.scopeStack = new Stack();
    p.fieldNames = fieldNames;
    p.strictMode = runtimeTypeCheck;
    p.quietMode = shift_firing;
    p.checkTypes = compile_check;
    p.parse();
    // With set_field_data, the script must call setFieldData or set at least one value, or
    // compilation fails.
    if (set_field_data && (p.fieldDataCount == 0) && (p.settingCount == 0)) {
      Token token = new Token();
      token.beginLine = -1;
      token.beginColumn = -1;
      token.endLine = -1;
      token.endColumn = -1;
      // All positions are -1 because this error has no place in the source.
      token.value = -1;
      throw new ParseException2("You must call setFieldData() at least once.",
          token);
    }
  }

  /**
   * Parses comma-separated integers; only items followed by a comma are kept, so "3,7," gives [3,
   * 7] and "3,7" gives [3].
   */
  static Vector parseIndexList(String byteList) {
    int lastCommaLocation = 0;
    Vector indices = new Vector();

    // delimit around commas
    for (int i = 0; i < byteList.length(); i++) {
      if (byteList.startsWith(",", i)) { // see if we have a comma
        indices.addElement(new Integer(Integer.parseInt(
          new String(byteList.getBytes(), lastCommaLocation, i - lastCommaLocation))));
        lastCommaLocation = i + 1; // skip down to the next real character after the comma
      }
    }
    return indices;
  }

  /**
   * Text of the form !i,j,!body has the bytes of body at offsets i and j replaced by line feeds;
   * other text only gets its escape markers decoded.
   */
  public static String decodeLineBreaks(String encodedText) {
    // no leading bang: only the escape markers are decoded
    if (encodedText.indexOf('!') != 0) {
      if (encodedText.equals("null")) {
        return "";
      }
      return decodeEscapes(encodedText);
    }

    // skip past bang at the beginning of the string
    int currentIndex = 1;
    int errorCode = 0;
    
    // find all of the indexes to change to LFs
    int nextBang = encodedText.indexOf('!', currentIndex);
    // Throws if the second bang is missing.
    Vector indices = parseIndexList(
        new String(encodedText.getBytes(), 1, nextBang));

    currentIndex = nextBang + 1; // skip past the bang to the beginning of the real text

    String actualText = null;
    byte[] realAsBytes = new String(encodedText.getBytes(), currentIndex, encodedText.getBytes().length-currentIndex).getBytes();

    // assign a byte for each LF
    for (int i = 0; i < indices.size(); i++) {
      // Offsets past the end of the body are ignored.
      if ((Integer) indices.elementAt(i) < realAsBytes.length) {
        realAsBytes[((Integer) indices.elementAt(i)).intValue()] = (byte) 10;
      }
    }
    return new String(realAsBytes);
  }


  /**
   * Each CR and each lone LF becomes the CRLF marker, so CRLF yields one marker.
   */
  public static String encodeEscapes(String s) {
    char[] byt = s.toCharArray();
    StringBuffer buf = new StringBuffer();
    for (int i=0; i<byt.length; i++) {
      if (byt[i]=='\r') {
        buf.append("~OZ#CRLF");
      } else if (byt[i]=='\t') {
        buf.append("~OZ#TAB");
      } else if (byt[i]=='\n') {
        // An LF right after a CR was already written as a marker.
        if ((i>0) && (byt[i-1]=='\r')) {
          // do nothing, we are already in CRLF mode
        } else {
          buf.append("~OZ#CRLF");
        }
      } else {
        buf.append(byt[i]);
      }
    }
    return buf.toString();
  }

  /**
   * The CRLF marker decodes to a single LF, so CR characters do not survive a round trip.
   */
  public static String decodeEscapes(String s) {
    String modified = s;
    modified = StringLiteralNode.replaceAll(modified, "~OZ#TAB" , "\t");
    modified = StringLiteralNode.replaceAll(modified, "~OZ#CRLF", "\n");
    return modified;
  }
}
