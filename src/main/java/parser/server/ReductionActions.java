/*
 * Evaluates expressions while an LR parser recognises them: each reduce call runs the action for
 * one grammar rule, reads the matched symbols' values off the parse stack, and returns a new
 * Symbol holding the computed value and the source span of the whole rule. Values travel as
 * Strings, numbers included, which are parsed with Double.valueOf and turned back into text by
 * string concatenation. Comparison rules produce Boolean values that the conditional rules
 * consume. The two-argument GETDATA function reads a shared Hashtable that setVariables must
 * supply first, and reducing the start rule calls doneParsing on the parser.
 */
package parser.server;

import java.util.Hashtable;
import java.util.Stack;

import oz.parser.runtime.LrParser;
import oz.parser.runtime.Symbol;

class ReductionActions {

  /**
   * Key/value store read only by the two-argument GETDATA function, keyed as first argument, a
   * dot, then the second; it stays null until setVariables is called.
   */
  private Hashtable variables;
  /**
   * Stores the reference itself, so later changes to the passed table are seen by subsequent
   * lookups.
   */
  public void setVariables(Hashtable vars){
    variables = vars;
  }

  /**
   * Parser instance this action set was built for; assigned once by the constructor.
   */
  private ServerParser parser = null;

  ReductionActions(ServerParser p) {
    parser = p;
  }

  /**
   * Runs the action for actionNumber and returns the symbol that stands for the rule's right-hand
   * side. Operands are read with stack.elementAt(NT_OFF - k): the entry at NT_OFF is the rule's
   * rightmost symbol and larger k reaches further left, so a three-symbol rule reads its operands
   * at k = 2 and k = 0. Each result spans from the leftmost symbol's left position to the
   * rightmost symbol's right position. Exceptions thrown inside an action, such as number-format
   * errors, propagate out of this method.
   */
  public final Symbol reduce(int actionNumber, LrParser p, Stack stack,
                                  int NT_OFF) throws Exception {
    /* select the action based on the action number */
    switch (actionNumber) {
          case 0: { // start symbol: finishes parsing
            Symbol RESULT;
            String r=null;
            // The value comes from the entry one below NT_OFF; the entry at NT_OFF contributes
            // only the end position of the span.
            int left = ((Symbol)stack.elementAt(NT_OFF-1)).left, right = ((Symbol)stack.elementAt(NT_OFF-1)).right;
            String els = (String)((Symbol)stack.elementAt(NT_OFF-1)).value;
             RESULT = new Symbol(0,((Symbol)stack.elementAt(NT_OFF-1)).left, ((Symbol)stack.elementAt(NT_OFF-0)).right, els); 
            // Tells the parser the start rule has been reduced, then still returns the final
            // symbol.
            p.doneParsing(); return RESULT;
          }
          case 1: {
            Symbol RESULT;
            final String Node = null;
            int left = ((Symbol)stack.elementAt(NT_OFF-0)).left, right = ((Symbol)stack.elementAt(NT_OFF-0)).right;
            String Nodes = (String)((Symbol)stack.elementAt(NT_OFF-0)).value;
            // toString on a String returns the same text, so the value passes through unchanged
            // under symbol number 1; a null value would throw here.
            String q=Nodes.toString();
            RESULT = new Symbol(1,((Symbol)stack.elementAt(NT_OFF-0)).left, ((Symbol)stack.elementAt(NT_OFF-0)).right, q);
            return RESULT;
          }
          case 2: { // empty value
            Symbol RESULT;
            final String Node = null;
            // Both ends come from the right position of the entry at NT_OFF, giving a zero-width
            // span, and the value is null rather than an empty string.
            int left = ((Symbol)stack.elementAt(NT_OFF-0)).right, right = ((Symbol)stack.elementAt(NT_OFF-0)).right;
            String q=null;
            RESULT = new Symbol(1,((Symbol)stack.elementAt(NT_OFF-0)).right, ((Symbol)stack.elementAt(NT_OFF-0)).right, q);
            return RESULT;
          }
          case 3: { // addition
            Symbol RESULT;
            int left = ((Symbol)stack.elementAt(NT_OFF-2)).left, right = ((Symbol)stack.elementAt(NT_OFF-2)).right;
            String x = (String)((Symbol)stack.elementAt(NT_OFF-2)).value;
            int left1 = ((Symbol)stack.elementAt(NT_OFF-0)).left, right1 = ((Symbol)stack.elementAt(NT_OFF-0)).right;
            String y = (String)((Symbol)stack.elementAt(NT_OFF-0)).value;
            String r;
// Each operand is one of five names mapped to the matching Double constant, or else text for
// Double.valueOf, which throws NumberFormatException on anything else such as "abc".
double xNum;
double yNum;
if (x.equals("NaN"))
  xNum = Double.NaN;
else if (x.equals("POSITIVE_INFINITY"))
  xNum = Double.POSITIVE_INFINITY;
else if (x.equals("NEGATIVE_INFINITY"))
  xNum = Double.NEGATIVE_INFINITY;
else if (x.equals("MAX_VALUE"))
  xNum = Double.MAX_VALUE;
else if (x.equals("MIN_VALUE"))
  xNum = Double.MIN_VALUE;
else
  xNum = Double.valueOf(x);
if (y.equals("NaN"))
  yNum = Double.NaN;
else if (y.equals("POSITIVE_INFINITY"))
  yNum = Double.POSITIVE_INFINITY;
else if (y.equals("NEGATIVE_INFINITY"))
  yNum = Double.NEGATIVE_INFINITY;
else if (y.equals("MAX_VALUE"))
  yNum = Double.MAX_VALUE;
else if (y.equals("MIN_VALUE"))
  yNum = Double.MIN_VALUE;
else
  yNum = Double.valueOf(y);
// Concatenating with "" renders the sum in Double's string form: "1" + "2" gives "3.0", and
// "MAX_VALUE" + "MAX_VALUE" overflows to "Infinity", which Double.valueOf accepts if this result
// is used again.
r = (xNum + yNum + "");
             // Spans from the left operand to the right operand under symbol number 3, the number
             // rules 3 to 13 all give their results.
             RESULT = new Symbol(3,((Symbol)stack.elementAt(NT_OFF-2)).left, ((Symbol)stack.elementAt(NT_OFF-0)).right, r);
            return RESULT;
          }
          case 4: { // subtraction
            Symbol RESULT;
            int left = ((Symbol)stack.elementAt(NT_OFF-2)).left, right = ((Symbol)stack.elementAt(NT_OFF-2)).right;
            String x = (String)((Symbol)stack.elementAt(NT_OFF-2)).value;
            int left1 = ((Symbol)stack.elementAt(NT_OFF-0)).left, right1 = ((Symbol)stack.elementAt(NT_OFF-0)).right;
            String y = (String)((Symbol)stack.elementAt(NT_OFF-0)).value;
            String r;
double xNum;
double yNum;
// Operand parsing is the same as in the addition rule, so the same five names are accepted.
if (x.equals("NaN"))
  xNum = Double.NaN;
else if (x.equals("POSITIVE_INFINITY"))
  xNum = Double.POSITIVE_INFINITY;
else if (x.equals("NEGATIVE_INFINITY"))
  xNum = Double.NEGATIVE_INFINITY;
else if (x.equals("MAX_VALUE"))
  xNum = Double.MAX_VALUE;
else if (x.equals("MIN_VALUE"))
  xNum = Double.MIN_VALUE;
else
  xNum = Double.valueOf(x);
if (y.equals("NaN"))
  yNum = Double.NaN;
else if (y.equals("POSITIVE_INFINITY"))
  yNum = Double.POSITIVE_INFINITY;
else if (y.equals("NEGATIVE_INFINITY"))
  yNum = Double.NEGATIVE_INFINITY;
else if (y.equals("MAX_VALUE"))
  yNum = Double.MAX_VALUE;
else if (y.equals("MIN_VALUE"))
  yNum = Double.MIN_VALUE;
else
  yNum = Double.valueOf(y);
// Left minus right: "5" - "POSITIVE_INFINITY" gives "-Infinity".
r = (xNum - yNum + "");
             RESULT = new Symbol(3,((Symbol)stack.elementAt(NT_OFF-2)).left, ((Symbol)stack.elementAt(NT_OFF-0)).right, r);
            return RESULT;
          }
          case 5: { // multiplication
            Symbol RESULT;
            int left = ((Symbol)stack.elementAt(NT_OFF-2)).left, right = ((Symbol)stack.elementAt(NT_OFF-2)).right;
            String x = (String)((Symbol)stack.elementAt(NT_OFF-2)).value;
            int left1 = ((Symbol)stack.elementAt(NT_OFF-0)).left, right1 = ((Symbol)stack.elementAt(NT_OFF-0)).right;
            String y = (String)((Symbol)stack.elementAt(NT_OFF-0)).value;
            String r;
double xNum;
double yNum;
if (x.equals("NaN"))
  xNum = Double.NaN;
else if (x.equals("POSITIVE_INFINITY"))
  xNum = Double.POSITIVE_INFINITY;
else if (x.equals("NEGATIVE_INFINITY"))
  xNum = Double.NEGATIVE_INFINITY;
else if (x.equals("MAX_VALUE"))
  xNum = Double.MAX_VALUE;
else if (x.equals("MIN_VALUE"))
  xNum = Double.MIN_VALUE;
else
  xNum = Double.valueOf(x);
if (y.equals("NaN"))
  yNum = Double.NaN;
else if (y.equals("POSITIVE_INFINITY"))
  yNum = Double.POSITIVE_INFINITY;
else if (y.equals("NEGATIVE_INFINITY"))
  yNum = Double.NEGATIVE_INFINITY;
else if (y.equals("MAX_VALUE"))
  yNum = Double.MAX_VALUE;
else if (y.equals("MIN_VALUE"))
  yNum = Double.MIN_VALUE;
else
  yNum = Double.valueOf(y);
// "NaN" times anything gives "NaN"; "MIN_VALUE" times "0.1" underflows to "0.0".
r = (xNum * yNum + "");
             RESULT = new Symbol(3,((Symbol)stack.elementAt(NT_OFF-2)).left, ((Symbol)stack.elementAt(NT_OFF-0)).right, r);
            return RESULT;
          }
          case 6: { // division
            Symbol RESULT;
            int left = ((Symbol)stack.elementAt(NT_OFF-2)).left, right = ((Symbol)stack.elementAt(NT_OFF-2)).right;
            String x = (String)((Symbol)stack.elementAt(NT_OFF-2)).value;
            int left1 = ((Symbol)stack.elementAt(NT_OFF-0)).left, right1 = ((Symbol)stack.elementAt(NT_OFF-0)).right;
            String y = (String)((Symbol)stack.elementAt(NT_OFF-0)).value;
            String r;
double xNum;
double yNum;
if (x.equals("NaN"))
  xNum = Double.NaN;
else if (x.equals("POSITIVE_INFINITY"))
  xNum = Double.POSITIVE_INFINITY;
else if (x.equals("NEGATIVE_INFINITY"))
  xNum = Double.NEGATIVE_INFINITY;
else if (x.equals("MAX_VALUE"))
  xNum = Double.MAX_VALUE;
else if (x.equals("MIN_VALUE"))
  xNum = Double.MIN_VALUE;
else
  xNum = Double.valueOf(x);
if (y.equals("NaN"))
  yNum = Double.NaN;
else if (y.equals("POSITIVE_INFINITY"))
  yNum = Double.POSITIVE_INFINITY;
else if (y.equals("NEGATIVE_INFINITY"))
  yNum = Double.NEGATIVE_INFINITY;
else if (y.equals("MAX_VALUE"))
  yNum = Double.MAX_VALUE;
else if (y.equals("MIN_VALUE"))
  yNum = Double.MIN_VALUE;
else
  yNum = Double.valueOf(y);
// Floating-point division does not throw: "1" / "0" gives "Infinity", "0" / "0" gives "NaN", and
// "7" / "2" gives "3.5".
r = (xNum / yNum + "");
             RESULT = new Symbol(3,((Symbol)stack.elementAt(NT_OFF-2)).left, ((Symbol)stack.elementAt(NT_OFF-0)).right, r);
            return RESULT;
          }
          case 7: { // bracketed expression
            Symbol RESULT;
            int left = ((Symbol)stack.elementAt(NT_OFF-1)).left, right = ((Symbol)stack.elementAt(NT_OFF-1)).right;
            String e = (String)((Symbol)stack.elementAt(NT_OFF-1)).value;
             // Only the middle symbol's value is kept; the outer two symbols add only their
             // positions, so the span covers them as well.
             RESULT = new Symbol(3,((Symbol)stack.elementAt(NT_OFF-2)).left, ((Symbol)stack.elementAt(NT_OFF-0)).right, e);
            return RESULT;
          }
          case 8: { // bracketed expression
            Symbol RESULT;
            int left = ((Symbol)stack.elementAt(NT_OFF-1)).left, right = ((Symbol)stack.elementAt(NT_OFF-1)).right;
            String e = (String)((Symbol)stack.elementAt(NT_OFF-1)).value;
             // Same action as rule 7: the inner value is kept and the span widened to the outer
             // symbols.
             RESULT = new Symbol(3,((Symbol)stack.elementAt(NT_OFF-2)).left, ((Symbol)stack.elementAt(NT_OFF-0)).right, e);
            return RESULT;
          }
          case 9: { // negation
            Symbol RESULT;
            int left = ((Symbol)stack.elementAt(NT_OFF-0)).left, right = ((Symbol)stack.elementAt(NT_OFF-0)).right;
            String x = (String)((Symbol)stack.elementAt(NT_OFF-0)).value;
            // Uses Double.valueOf directly, so the operand must be text Double accepts: "2.5"
            // gives "-2.5", and since 0 - 0.0 is 0.0, negating "0" gives "0.0".
            String r = (0 - Double.valueOf(x).doubleValue() + "");
             // The span starts one symbol before the operand.
             RESULT = new Symbol(3,((Symbol)stack.elementAt(NT_OFF-1)).left, ((Symbol)stack.elementAt(NT_OFF-0)).right, r);
            return RESULT;
          }
          case 10: {
            Symbol RESULT;
            int left = ((Symbol)stack.elementAt(NT_OFF-0)).left, right = ((Symbol)stack.elementAt(NT_OFF-0)).right;
            // Number tokens carry a Double rather than a String; it becomes text here, e.g. 4.0
            // becomes "4.0", so later rules see text like every other value.
            Double num = (Double)((Symbol)stack.elementAt(NT_OFF-0)).value;
            String num1 = num + "";
// Echoes each number to standard output as it is reduced.
System.out.println("Num: " + num);
             RESULT = new Symbol(3,((Symbol)stack.elementAt(NT_OFF-0)).left, ((Symbol)stack.elementAt(NT_OFF-0)).right, num1); 
            return RESULT;
          }
          case 11: {
            Symbol RESULT;
            int left = ((Symbol)stack.elementAt(NT_OFF-0)).left, right = ((Symbol)stack.elementAt(NT_OFF-0)).right;
            String text = (String)((Symbol)stack.elementAt(NT_OFF-0)).value;
            String txt=text;
// Echoes each text token to standard output before passing it on unchanged.
System.out.println("TEXT: " + text);
             RESULT = new Symbol(3,((Symbol)stack.elementAt(NT_OFF-0)).left, ((Symbol)stack.elementAt(NT_OFF-0)).right, txt); 
            return RESULT;
          }
          case 12: {
            Symbol RESULT;
            int left = ((Symbol)stack.elementAt(NT_OFF-0)).left, right = ((Symbol)stack.elementAt(NT_OFF-0)).right;
            String ex = (String)((Symbol)stack.elementAt(NT_OFF-0)).value;
             // Passes the value and span through unchanged.
             RESULT = new Symbol(3,((Symbol)stack.elementAt(NT_OFF-0)).left, ((Symbol)stack.elementAt(NT_OFF-0)).right, ex); 
            return RESULT;
          }
          case 13: {
            Symbol RESULT;
            int left = ((Symbol)stack.elementAt(NT_OFF-0)).left, right = ((Symbol)stack.elementAt(NT_OFF-0)).right;
            String text = (String)((Symbol)stack.elementAt(NT_OFF-0)).value;
             // Passes the text and span through unchanged.
             RESULT = new Symbol(3,((Symbol)stack.elementAt(NT_OFF-0)).left, ((Symbol)stack.elementAt(NT_OFF-0)).right, text); 
            return RESULT;
          }
          case 14: { // conditional with two alternatives
            Symbol RESULT;
            int left = ((Symbol)stack.elementAt(NT_OFF-6)).left, right = ((Symbol)stack.elementAt(NT_OFF-6)).right;
            // The condition is a Boolean from a comparison rule; it is unboxed by the if below, so
            // a null value would throw NullPointerException.
            Boolean cond = (Boolean)((Symbol)stack.elementAt(NT_OFF-6)).value;
            int left1 = ((Symbol)stack.elementAt(NT_OFF-3)).left, right1 = ((Symbol)stack.elementAt(NT_OFF-3)).right;
            String a = (String)((Symbol)stack.elementAt(NT_OFF-3)).value;
            int left2 = ((Symbol)stack.elementAt(NT_OFF-0)).left, right2 = ((Symbol)stack.elementAt(NT_OFF-0)).right;
            String b = (String)((Symbol)stack.elementAt(NT_OFF-0)).value;
            String r;
// Only the chosen branch is returned, but both alternatives were already reduced and evaluated
// before this rule, so an error in either, such as a bad number, still fails the whole expression.
if (cond)
  r = a;
else
  r = b;
             // The span starts at the entry eight below NT_OFF and the result has symbol number 2.
             RESULT = new Symbol(2,((Symbol)stack.elementAt(NT_OFF-8)).left, ((Symbol)stack.elementAt(NT_OFF-0)).right, r);
            return RESULT;
          }
          case 15: { // conditional yielding "null" when false
            Symbol RESULT;
            int left = ((Symbol)stack.elementAt(NT_OFF-2)).left, right = ((Symbol)stack.elementAt(NT_OFF-2)).right;
            Boolean b = (Boolean)((Symbol)stack.elementAt(NT_OFF-2)).value;
            int left1 = ((Symbol)stack.elementAt(NT_OFF-0)).left, right1 = ((Symbol)stack.elementAt(NT_OFF-0)).right;
            String a = (String)((Symbol)stack.elementAt(NT_OFF-0)).value;
            String e;
// A false condition yields the four-character text "null", not a Java null, so later string
// functions still receive a value.
if (b)
  e = a;
else
  e = "null";
             RESULT = new Symbol(2,((Symbol)stack.elementAt(NT_OFF-4)).left, ((Symbol)stack.elementAt(NT_OFF-0)).right, e);
            return RESULT;
          }
          case 16: { // function without arguments
            Symbol RESULT;
            String r = null;
            int left = ((Symbol)stack.elementAt(NT_OFF-2)).left, right = ((Symbol)stack.elementAt(NT_OFF-2)).right;
            String fun = (String)((Symbol)stack.elementAt(NT_OFF-2)).value;
            // Only RANDOM is recognised, giving text for a value in [0, 1); any other name leaves
            // the value null.
            if (fun.equals("RANDOM"))
  r = Math.random() + "";
             RESULT = new Symbol(2,((Symbol)stack.elementAt(NT_OFF-2)).left, ((Symbol)stack.elementAt(NT_OFF-0)).right, r);
            return RESULT;
          }
          case 17: { // function with one argument
            Symbol RESULT;
            String r = null;
            int left = ((Symbol)stack.elementAt(NT_OFF-3)).left, right = ((Symbol)stack.elementAt(NT_OFF-3)).right;
            String fun = (String)((Symbol)stack.elementAt(NT_OFF-3)).value;
            int left1 = ((Symbol)stack.elementAt(NT_OFF-1)).left, right1 = ((Symbol)stack.elementAt(NT_OFF-1)).right;
            String x = (String)((Symbol)stack.elementAt(NT_OFF-1)).value;
            // Names match case-sensitively; the argument sits one below NT_OFF and the name three
            // below. STRLEN, TRIM, UPPERCASE and LOWERCASE work on the text itself, e.g. STRLEN of
            // "abc" gives "3"; the rest parse it with Double.valueOf first. ROUND returns a long,
            // so "2.5" gives "3" with no decimal part, while RINT rounds half to even and gives
            // "2.0". An unmatched name leaves the value null.
            if (fun.equals("STRLEN"))
  r = x.length() + "";
else if (fun.equals("TRIM"))
  r = x.trim();
else if (fun.equals("UPPERCASE"))
  r = x.toUpperCase();
else if (fun.equals("LOWERCASE"))
  r = x.toLowerCase();
else if (fun.equals("ABS"))
  r = Math.abs(Double.valueOf(x)) + "";
else if (fun.equals("SIN"))
  r = Math.sin(Double.valueOf(x)) + "";
else if (fun.equals("COS"))
  r = Math.cos(Double.valueOf(x)) + "";
else if (fun.equals("ROUND"))
  r = Math.round(Double.valueOf(x)) + "";
else if (fun.equals("SQRT"))
  r = Math.sqrt(Double.valueOf(x)) + "";
else if (fun.equals("TAN"))
  r = Math.tan(Double.valueOf(x)) + "";
else if (fun.equals("RINT"))
  r = Math.rint(Double.valueOf(x)) + "";
else if (fun.equals("EXP"))
  r = Math.exp(Double.valueOf(x)) + "";
else if (fun.equals("LOG"))
  r = Math.log(Double.valueOf(x)) + "";
else if (fun.equals("FLOOR"))
  r = Math.floor(Double.valueOf(x)) + "";
else if (fun.equals("CEIL"))
  r = Math.ceil(Double.valueOf(x)) + "";
else if (fun.equals("ACOS"))
  r = Math.acos(Double.valueOf(x)) + "";
else if (fun.equals("ASIN"))
  r = Math.asin(Double.valueOf(x)) + "";
else if (fun.equals("ATAN"))
  r = Math.atan(Double.valueOf(x)) + "";
             // Spans from the function name to the entry at NT_OFF.
             RESULT = new Symbol(2,((Symbol)stack.elementAt(NT_OFF-3)).left, ((Symbol)stack.elementAt(NT_OFF-0)).right, r);
            return RESULT;
          }
          case 18: { // function with two arguments
            Symbol RESULT;
            int left = ((Symbol)stack.elementAt(NT_OFF-5)).left, right = ((Symbol)stack.elementAt(NT_OFF-5)).right;
            String fun = (String)((Symbol)stack.elementAt(NT_OFF-5)).value;
            int left1 = ((Symbol)stack.elementAt(NT_OFF-3)).left, right1 = ((Symbol)stack.elementAt(NT_OFF-3)).right;
            String x1 = (String)((Symbol)stack.elementAt(NT_OFF-3)).value;
            int left2 = ((Symbol)stack.elementAt(NT_OFF-1)).left, right2 = ((Symbol)stack.elementAt(NT_OFF-1)).right;
            String x2 = (String)((Symbol)stack.elementAt(NT_OFF-1)).value;
            // LEFT and RIGHT truncate the count through intValue, so LEFT of "hello","2.9" gives
            // "he" and RIGHT of "hello","2" gives substring(3) = "lo". INDEXOF searches only for
            // the first character of the second argument, giving "-1" when absent; an empty second
            // argument throws. MAX, MIN and POW parse both arguments as numbers. Any unrecognised
            // name yields a message text instead of throwing.
            String r;
// GETDATA joins its arguments with a dot and looks the key up in variables, e.g. "order" and "id"
// read key "order.id"; a missing key gives null, and setVariables must have run first.
if (fun.equals("GETDATA")){
  String str = x1+"."+x2;  
  r = (String)variables.get(str);
}else if (fun.equals("INDEXOF"))
  r = x1.indexOf(x2.charAt(0)) + "";
else if (fun.equals("CAT"))
  r = x1 + x2;
else if (fun.equals("LEFT"))
  r = x1.substring(0, Double.valueOf(x2).intValue());
else if (fun.equals("RIGHT"))
  r = x1.substring(x1.length() - Double.valueOf(x2).intValue());
else if (fun.equals("MAX"))
  r = Math.max(Double.valueOf(x1), Double.valueOf(x2)) + "";
else if (fun.equals("MIN"))
  r = Math.min(Double.valueOf(x1), Double.valueOf(x2)) + "";
else if (fun.equals("POW"))
  r = Math.pow(Double.valueOf(x1), Double.valueOf(x2)) + "";
else
  r = fun + "is not a function";
             RESULT = new Symbol(2,((Symbol)stack.elementAt(NT_OFF-5)).left, ((Symbol)stack.elementAt(NT_OFF-0)).right, r);
            return RESULT;
          }
          case 19: { // function with three arguments
            Symbol RESULT;
            String r=null;
            int left = ((Symbol)stack.elementAt(NT_OFF-7)).left, right = ((Symbol)stack.elementAt(NT_OFF-7)).right;
            String fun = (String)((Symbol)stack.elementAt(NT_OFF-7)).value;
            int left1 = ((Symbol)stack.elementAt(NT_OFF-5)).left, right1 = ((Symbol)stack.elementAt(NT_OFF-5)).right;
            String x1 = (String)((Symbol)stack.elementAt(NT_OFF-5)).value;
            int left2 = ((Symbol)stack.elementAt(NT_OFF-3)).left, right2 = ((Symbol)stack.elementAt(NT_OFF-3)).right;
            String x2 = (String)((Symbol)stack.elementAt(NT_OFF-3)).value;
            int left3 = ((Symbol)stack.elementAt(NT_OFF-1)).left, right3 = ((Symbol)stack.elementAt(NT_OFF-1)).right;
            String x3 = (String)((Symbol)stack.elementAt(NT_OFF-1)).value;
          // SUBSTR takes a start and a length, not an end: "hello","1","3" gives substring(1, 4) =
          // "ell"; indices beyond the text throw StringIndexOutOfBoundsException.
          if(fun.equals("SUBSTR")){
                r = x1.substring(Double.valueOf(x2).intValue(),Double.valueOf(x2).intValue()+Double.valueOf(x3).intValue()) ;
          }else if(fun.equals("REPLACE")){
                // REPLACE swaps every occurrence of the first character of the second argument for
                // the first character of the third: "banana","a","o" gives "bonono". Any other
                // name leaves the value null.
                r = x1.replace(x2.charAt(0),x3.charAt(0)) ;
          }             RESULT = new Symbol(2,((Symbol)stack.elementAt(NT_OFF-7)).left, ((Symbol)stack.elementAt(NT_OFF-0)).right, r);
            return RESULT;
          }
          case 20: { // equality: numeric when both parse, textual otherwise
            Symbol RESULT;
            int left = ((Symbol)stack.elementAt(NT_OFF-2)).left, right = ((Symbol)stack.elementAt(NT_OFF-2)).right;
            String x = (String)((Symbol)stack.elementAt(NT_OFF-2)).value;
            int left1 = ((Symbol)stack.elementAt(NT_OFF-0)).left, right1 = ((Symbol)stack.elementAt(NT_OFF-0)).right;
            String y = (String)((Symbol)stack.elementAt(NT_OFF-0)).value;
            Boolean b; 
// Numeric comparison is tried first, so "1" equals "1.0"; if either side fails to parse, the
// exception is caught and the texts are compared exactly.
try{
// NaN is never numerically equal to itself, so "NaN" against "NaN" yields false even though both
// parse.
if (Double.valueOf(x).doubleValue() == Double.valueOf(y).doubleValue()) 
  b = new Boolean(true); 
else
  b = new Boolean(false);
}
catch (Exception e){
// Also reached for mixed input such as "1" against "one", which are then unequal as text.
if (x.equals(y)) 
  b = new Boolean(true); 
else
  b = new Boolean(false); 
}             RESULT = new Symbol(4,((Symbol)stack.elementAt(NT_OFF-2)).left, ((Symbol)stack.elementAt(NT_OFF-0)).right, b);
            return RESULT;
          }
          case 21: { // inequality: numeric when both parse, textual otherwise
            Symbol RESULT;
            int left = ((Symbol)stack.elementAt(NT_OFF-2)).left, right = ((Symbol)stack.elementAt(NT_OFF-2)).right;
            String x = (String)((Symbol)stack.elementAt(NT_OFF-2)).value;
            int left1 = ((Symbol)stack.elementAt(NT_OFF-0)).left, right1 = ((Symbol)stack.elementAt(NT_OFF-0)).right;
            String y = (String)((Symbol)stack.elementAt(NT_OFF-0)).value;
            Boolean b; 
// Exact negation of the equality rule with the same numeric-then-text fallback: "2" and "2.0" give
// false, "a" and "b" give true.
try{
if (Double.valueOf(x).doubleValue() == Double.valueOf(y).doubleValue()) 
  b = new Boolean(false); 
else
  b = new Boolean(true);
}
catch (Exception e){
if (x.equals(y)) 
  b = new Boolean(false); 
else
  b = new Boolean(true); 
}             RESULT = new Symbol(4,((Symbol)stack.elementAt(NT_OFF-2)).left, ((Symbol)stack.elementAt(NT_OFF-0)).right, b);
            return RESULT;
          }
          case 22: { // less than
            Symbol RESULT;
            int left = ((Symbol)stack.elementAt(NT_OFF-2)).left, right = ((Symbol)stack.elementAt(NT_OFF-2)).right;
            String x = (String)((Symbol)stack.elementAt(NT_OFF-2)).value;
            int left1 = ((Symbol)stack.elementAt(NT_OFF-0)).left, right1 = ((Symbol)stack.elementAt(NT_OFF-0)).right;
            String y = (String)((Symbol)stack.elementAt(NT_OFF-0)).value;
            Boolean b;
// Ordering is numeric only, with no text fallback: a side Double.valueOf rejects lets
// NumberFormatException escape from reduce; "10" < "9" is false because the values, not the texts,
// are compared.
if (Double.valueOf(x) < Double.valueOf(y))
  b = new Boolean(true);
else 
  b = new Boolean(false);    
             // Comparison results carry a Boolean under symbol number 4, the value type the
             // conditional rules cast to.
             RESULT = new Symbol(4,((Symbol)stack.elementAt(NT_OFF-2)).left, ((Symbol)stack.elementAt(NT_OFF-0)).right, b);
            return RESULT;
          }
          case 23: { // less than or equal
            Symbol RESULT;
            int left = ((Symbol)stack.elementAt(NT_OFF-2)).left, right = ((Symbol)stack.elementAt(NT_OFF-2)).right;
            String x = (String)((Symbol)stack.elementAt(NT_OFF-2)).value;
            int left1 = ((Symbol)stack.elementAt(NT_OFF-0)).left, right1 = ((Symbol)stack.elementAt(NT_OFF-0)).right;
            String y = (String)((Symbol)stack.elementAt(NT_OFF-0)).value;
            Boolean b;
// Includes equality, so "3" <= "3.0" is true; any comparison involving NaN is false.
if (Double.valueOf(x) <= Double.valueOf(y))
  b = new Boolean(true);
else 
  b = new Boolean(false);    
             RESULT = new Symbol(4,((Symbol)stack.elementAt(NT_OFF-2)).left, ((Symbol)stack.elementAt(NT_OFF-0)).right, b);
            return RESULT;
          }
          case 24: { // greater than
            Symbol RESULT;
            int left = ((Symbol)stack.elementAt(NT_OFF-2)).left, right = ((Symbol)stack.elementAt(NT_OFF-2)).right;
            String x = (String)((Symbol)stack.elementAt(NT_OFF-2)).value;
            int left1 = ((Symbol)stack.elementAt(NT_OFF-0)).left, right1 = ((Symbol)stack.elementAt(NT_OFF-0)).right;
            String y = (String)((Symbol)stack.elementAt(NT_OFF-0)).value;
            Boolean b;
// Strict: "3" > "3" is false.
if (Double.valueOf(x) > Double.valueOf(y))
  b = new Boolean(true);
else 
  b = new Boolean(false);    
             RESULT = new Symbol(4,((Symbol)stack.elementAt(NT_OFF-2)).left, ((Symbol)stack.elementAt(NT_OFF-0)).right, b);
            return RESULT;
          }
          case 25: { // greater than or equal
            Symbol RESULT;
            int left = ((Symbol)stack.elementAt(NT_OFF-2)).left, right = ((Symbol)stack.elementAt(NT_OFF-2)).right;
            String x = (String)((Symbol)stack.elementAt(NT_OFF-2)).value;
            int left1 = ((Symbol)stack.elementAt(NT_OFF-0)).left, right1 = ((Symbol)stack.elementAt(NT_OFF-0)).right;
            String y = (String)((Symbol)stack.elementAt(NT_OFF-0)).value;
            Boolean b;
// "-0" >= "0" is true, since the unboxed values -0.0 and 0.0 compare equal.
if (Double.valueOf(x) >= Double.valueOf(y))
  b = new Boolean(true);
else 
  b = new Boolean(false);    
             RESULT = new Symbol(4,((Symbol)stack.elementAt(NT_OFF-2)).left, ((Symbol)stack.elementAt(NT_OFF-0)).right, b);
            return RESULT;
          }
          case 26: {
            Symbol RESULT;
            String num;
int left = ((Symbol)stack.elementAt(NT_OFF-0)).left, right = ((Symbol)stack.elementAt(NT_OFF-0)).right;
String Y = (String)((Symbol)stack.elementAt(NT_OFF-0)).value;
num = Y;
             // Passes the value through unchanged under symbol number 5, which no other action
             // here produces.
             RESULT = new Symbol(5,((Symbol)stack.elementAt(NT_OFF-0)).left, ((Symbol)stack.elementAt(NT_OFF-0)).right, num);
            return RESULT;
          }
          default:
            // Action numbers outside 0 to 26 are rejected with a checked Exception.
            throw new Exception("Invalid action number found in " +
                                "internal parse table");

        }
    }
}
