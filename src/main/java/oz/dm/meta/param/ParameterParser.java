/*
 * Splits a parameter expression on a start delimiter into constant text and delimited function
 * tokens, and returns ParseResult entries in source order. Both parse and parseLenient tokenize
 * the source, sort each token into delimiter or text, and drive a fresh ParsingState with it. When
 * the state reaches the function closer, the body token stored one step earlier is split at the
 * one-character function delimiter into a name and an argument. A constant state yields a constant
 * result. The fields column, oldToken and currentToken are reset or overwritten on each call and
 * supply the position details of ParameterParserException.
 */
package oz.dm.meta.param;

import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;

import oz.util.StringSplitter;

public final class ParameterParser {

    /**
     * Token classes fed to ParsingState.transition, which matches on the literal values 0, 1 and
     * 2.
     */
    public static final int TOKEN_EOF = 0;//end
    public static final int TOKEN_DELIM = 1;
    public static final int TOKEN_NOT_DELIM = 2;
    private String startDelimiter;
    private String functionDelimiter;
    /**
     * Sum of the lengths of the tokens already consumed in the current call, so it is the start
     * offset of the token being handled; it is reported in exceptions.
     */
    private int column;
    /**
     * Token read just before currentToken; pushToken shifts the pair so that errors show both the
     * offending token and the one before it.
     */
    private String oldToken;
    private String currentToken;

    /**
     *
     * @param startDelimiter
     * @param functionDelimiter
     */
    public ParameterParser(String startDelimiter, String functionDelimiter) {
        // The null checks come first, so a null function delimiter is reported as null rather than
        // failing later on length().
        if (startDelimiter == null) {
            throw new IllegalArgumentException("[OZ Internal Error] Start delimeter is null");
        }
        if (functionDelimiter == null) {
            throw new IllegalArgumentException("[OZ Internal Error] Function delimeter is null");
        }
        this.startDelimiter = startDelimiter;
        this.functionDelimiter = functionDelimiter;

        // The function delimiter must be exactly one character, because functionArgument skips
        // index + 1 past it; for example ("#", "::") is rejected here.
        if (this.functionDelimiter.length() != 1) {
            throw new IllegalArgumentException("[OZ Internal Error] Length of function delimeter must be 1");
        }

        // Whole-string comparison: ("#", "#") is rejected, while ("#", ".") is accepted.
        if (startDelimiter.equals(this.functionDelimiter) == true) {
            throw new IllegalArgumentException("[OZ Internal Error] Delimeter and function-delimeter is equal");
        }
    }

    /**
     *
     * @param source
     * @return
     * @throws ParameterParserException
     */
    public ParseResult[] parse(String source) throws ParameterParserException {
        if (source == null) {
            throw new ParameterParserException("[OZ Internal Error] Source string is null");
        }
        // A new state machine for each call, so state or errors from an earlier parse do not carry
        // over.
        ParsingState state = new ParsingState();

        String token = null;
        column = 0;
        Vector result = new Vector();

        String functionToken = null;
        // Splitting drops the delimiters, so addDelim puts one back between consecutive pieces;
        // the array then alternates text pieces and delimiter tokens for classifyToken.
        String tokens[] = addDelim(StringSplitter.split(source, startDelimiter), startDelimiter);

        for (int i = 0; i < tokens.length; i++) {
            token = tokens[i];
            // pushToken runs before transition, so an error raised for this token reports it as
            // currentToken and its predecessor as oldToken.
            pushToken(token);
            state.transition(classifyToken(token));
            switch (state.getState()) {
                case -1: // error
                    throw new ParameterParserException(
                            state.getErrorMessage(), column, oldToken, currentToken);
                // State 2 is reachable only from state 3, so functionToken already holds the body
                // read just before this closing delimiter. Example: tokens "#", "Master.ACCT_CD",
                // "#" pass through states 1, 3, 2 and yield the name Master with the argument
                // ACCT_CD.
                case 2: // function closer
                    result.addElement(new ParseResult(
                            functionName(functionToken), functionArgument(functionToken)));
                    break;
                case 3: // function body
                    functionToken = token;
                    break;
                // State 4 follows a text token outside a function; ParsingState rejects two text
                // tokens in a row, so each constant is one whole piece of text.
                case 4: // constant
                    result.addElement(new ParseResult(token));
                    break;
                default:
                    break;

            }// end of switch()
            // column advances only after the token is handled, so during handling it is that
            // token's start offset.
            column += token.length();
        }// end of for()
        // End of input yields 5 only from states 0, 2 and 4; an unclosed function such as "#A.B"
        // stops in state 3 and fails with "Unexpected end. Function closer required".
        state.transition(TOKEN_EOF);
        pushToken("EOF");
        if (state.getState() == -1) {
            throw new ParameterParserException(
                    state.getErrorMessage(), column, oldToken, currentToken);
        }
        // With the current transitions, EOF leaves the state at either -1 or 5, so this branch is
        // reached only if those transitions yield another state.
        if (state.getState() != 5) {
            throw new ParameterParserException("Not complete expression", column, oldToken, currentToken);
        }

        // The Vector holds results in source order, and copyInto keeps that order in the array.
        ParseResult results[] = new ParseResult[result.size()];
        result.copyInto(results);

        return results;
    }// end of parse()

    /**
     * Shifts the two-token window used in error reports; after the loop it is shifted once more
     * with the literal "EOF".
     */
    private void pushToken(String newToken) {
        oldToken = currentToken;
        currentToken = newToken;
    }

    /**
     * @param ary
     * @param delim
     */
    public static String[] addDelim(String[] ary, String delim) {
        // Places delim between elements, never before the first or after the last. Example: ["a",
        // "b", "c"] with "#" gives ["a", "#", "b", "#", "c"]; an empty or one-element array comes
        // back with the same elements.
        ArrayList list = new ArrayList();
        for (int i = 0; i < ary.length; i++) {
            list.add(ary[i]);
            if (i != ary.length - 1) {
                list.add(delim);
            }
        }
        return (String[]) list.toArray(new String[0]);
    }

    /**
     * delimeter or not
     */
    private int classifyToken(String token) {
        // Only a token identical to startDelimiter counts as a delimiter; anything else, including
        // an empty string, counts as text.
        if (token.equals(startDelimiter)) {
            return TOKEN_DELIM;
        } else {
            return TOKEN_NOT_DELIM;
        }
    }

    /**
     * 
     * @param functionToken
     * @return
     */
    private String functionName(String functionToken) throws ParameterParserException {
        // The name is everything before the first function delimiter: "Master.ACCT_CD" gives
        // "Master" and "a.b.c" gives "a". A body without the delimiter fails here at the closer,
        // with column pointing at the closing token.
        int index = functionToken.indexOf(functionDelimiter);
        if (index >= 0) {
            return functionToken.substring(0, index);
        } else {
            // A body without the function delimiter is a syntax error here; parseLenient accepts it
            // instead.
            throw new ParameterParserException("Function, " + functionToken + ", must have '" + functionDelimiter + "'",
                    column, oldToken, currentToken);
        }
    }

    /**
     * 
     * @param functionToken
     * @return
     */
    private String functionArgument(String functionToken) throws ParameterParserException {
        // The argument is everything after the first delimiter, so "a.b.c" gives "b.c" and "a."
        // gives an empty argument.
        int index = functionToken.indexOf(functionDelimiter);
        if (index >= 0) {
            return functionToken.substring(index + 1, functionToken.length());
        } else {
            throw new ParameterParserException("Function, " + functionToken + ", must have '" + functionDelimiter + "'",
                    column, oldToken, currentToken);
        }
    }

    /**
     * Lenient form used by parseLenient: with no delimiter the whole token is the argument.
     */
    private String argumentOrWhole(String functionToken) {
        // Same split as functionArgument, but a body such as "ACCT_CD" is returned unchanged.
        int index = functionToken.indexOf(functionDelimiter);
        if (index >= 0) {
            return functionToken.substring(index + 1, functionToken.length());
        } else {
            return functionToken;
        }
    }

    /**
     * Lenient form used by parseLenient: with no delimiter the name is null instead of an error.
     */
    private String nameBeforeDelimiter(String functionToken) {
        // Same split as functionName, but returns null instead of throwing; together with
        // argumentOrWhole, "ACCT_CD" becomes name null and argument ACCT_CD.
        int index = functionToken.indexOf(functionDelimiter);
        if (index >= 0) {
            return functionToken.substring(0, index);
        } else {
            return null;
        }
    }

    /**
     * @param source
     * @throws ParameterParserException
     */
    public ParseResult[] parseLenient(String source) throws ParameterParserException {
        if (source == null) {
            throw new ParameterParserException("[OZ Internal Error] Source string is null");
        }

        // With returnDelims set to true, each delimiter is returned as a token of its own, and no
        // empty text appears between adjacent delimiters.
        StringTokenizer tokenizer = new StringTokenizer(source, startDelimiter, true);
        ParsingState state = new ParsingState();

        String token = null;
        column = 0;
        Vector result = new Vector();

        String functionToken = null;
        // Same state handling as parse, except for how the body is split at state 2. An empty
        // source yields no tokens, so EOF from state 0 succeeds with an empty result.
        while (tokenizer.hasMoreTokens()) {
            token = tokenizer.nextToken();
            pushToken(token);
            state.transition(classifyToken(token));
            switch (state.getState()) {
                case -1: // error
                    throw new ParameterParserException(
                            state.getErrorMessage(), column, oldToken, currentToken);
                case 2: // function closer
                    String functionName = nameBeforeDelimiter(functionToken);
                    String functionArg = argumentOrWhole(functionToken);
                    result.addElement(new ParseResult(functionName, functionArg));
                    break;
                case 3: // function body
                    functionToken = token;
                    break;
                case 4: // constant
                    result.addElement(new ParseResult(token));
                    break;
                default:
                    break;
            }// end of switch()
            column += token.length();
        }// end of while()
        state.transition(TOKEN_EOF);
        pushToken("EOF");
        if (state.getState() == -1) {
            throw new ParameterParserException(
                    state.getErrorMessage(), column, oldToken, currentToken);
        }
        if (state.getState() != 5) {
            throw new ParameterParserException("Not complete expression", column, oldToken, currentToken);
        }
        ParseResult results[] = new ParseResult[result.size()];
        result.copyInto(results);

        return results;
    }// end of parseLenient()

    /**
     * Demo entry point: parses args[0], or a built-in sample, with "#" and "." and prints each
     * result by kind (1 constant, 2 function), or prints the error position and tokens if parsing
     * fails.
     */
    public static void main(String args[]) {
        String src = "";

        if (args.length == 0) {
            src = "#ACCT_CD#==#Master.ACCT_CD#&&#year_month#==#Master.year_month#";
        } else {
            src = args[0];
        }

        try {
            ParameterParser parser = new ParameterParser("#", ".");
            ParseResult[] results = parser.parse(src);

            for (int i = 0; i < results.length; i++) {
                if (results[i].getKind() == 1) {
                    System.out.println("Const : " + results[i].getConst());
                } else if (results[i].getKind() == 2) {
                    System.out.println("Func  : [Name=" + results[i].getFunctionName()
                            + "]  [Argument=" + results[i].getFunctionArgument() + "]");
                } else {
                    System.out.println("ERROR");
                }


            }

        } catch (ParameterParserException e) {
            System.out.println("Column = " + e.getColumn());
            System.out.println("CurrentToken = " + e.getCurrentToken());
            System.out.println("Old Token = " + e.getOldToken());
            e.printStackTrace();
        }
    }// end of main()
}// end of class
