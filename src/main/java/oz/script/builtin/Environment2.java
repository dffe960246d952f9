package oz.script.builtin;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import oz.dm.hc.HCDataSet;
import oz.dm.meta.OZDataModule;

/**
 * The builtin script language: its parser, which builds the Expression tree in exprStack, and the
 * run state that the nodes work on (the data stack, the symbol tables, the data module and the
 * current data set, the DAC arguments, the query string and the result).
 *
 * <p>The language, as its nodes define it:
 * <pre>
 * script     := (declaration | statement)*
 * declaration:= ["global"] type IDENTIFIER ["=" expr] ("," IDENTIFIER ["=" expr])* ";"
 *               type is boolean | int | double | string | Date
 * statement  := ";" | "{" (declaration | statement)* "}"
 *             | "if" "(" expr ")" statement ["else" statement]
 *             | "while" "(" expr ")" statement
 *             | ["::"] IDENTIFIER "=" expr ";"
 *             | "read" "(" IDENTIFIER ")" ";" | "write" "(" expr ("," expr)* ")" ";"
 *             | "setQueryString" "(" expr ")" ";" | "setFieldData" "(" expr ")" ";"
 *             | expr ";"
 * expr       := the C operators || &amp;&amp; == != &lt; &gt; &lt;= &gt;= + - * / % ! and unary -,
 *               literals (int, double, "string", true, false, null), variables, ::global,
 *               field and argument references written between two parameter flags
 *               (#set.field#, #field#, #@ARG_SV1#), and the builtin functions
 * </pre>
 * Functions of the report viewer (msgBox, setattr, setLink...) have no meaning on the server:
 * called as statements they do nothing.
 */
public class Environment2 {

	/** strings kept by setglobal for getglobal, shared by every script of the server */
	public static Hashtable cache;

	/** the data stack: each expression node pushes its value and its parent pops it */
	public Stack stack = new Stack();
	/** the name of the script's owner, put in front of run-time error messages */
	public String sourceName = "";
	/** declared variables: name to SymbolNode (type code and value) */
	public Hashtable locals = new Hashtable();
	/** variables declared with "global", made on the first such declaration */
	public Hashtable globals;
	/** put in front of the keys of setglobal and getglobal */
	public String globalPrefix = "";

	public OZDataModule dataModule;
	/** the data set whose current row the field references read */
	public HCDataSet hcDataSet;
	public String currentDataSetName;

	public boolean strict;
	public boolean lenient;
	public boolean checkTypes;
	public boolean calculated;
	public boolean trace;

	/** DAC arguments read through #@ARG_SF1#, #@ARG_SV1#, #@ARG_DF1#, #@ARG_DV1#, #@ARG_EXT# */
	public String[] sourceFields;
	public String[] sourceValues;
	public String[] destinationFields;
	public String[] destinationValues;
	public String extValue;

	/** set by setQueryString */
	public String queryString;
	/** set by setFieldData */
	public Object result;

	/** the tree: after parse its root is the whole script */
	public ExprStack exprStack = new ExprStack();

	// ---- parser ----

	static final int EOF = 0, IDENTIFIER = 1, INTEGER = 2, FLOAT = 3, STRING = 4, FIDENTIFIER = 5,
			KEYWORD = 6, OPERATOR = 7;

	/**
	 * One scanned token; line and column are 1-based and point at its first character.
	 */
	static final class Token {
		int kind;
		String image;
		int line;
		int column;

		Token(int kind, String image, int line, int column) {
			this.kind = kind;
			this.image = image;
			this.line = line;
			this.column = column;
		}
	}

	private static final String[] TYPES = { "boolean", "int", "double", "string", "Date" };

	/**
	 * Every word here scans as KEYWORD, so none of them can name a variable.
	 */
	private static final Set KEYWORDS = new HashSet();

	/** viewer functions, which do nothing on the server */
	private static final Set CLIENT_FUNCTIONS = new HashSet();

	static {
		// Type names, literals and statement words are keywords too; typeCode, statement() and
		// function() tell them apart.
		String[] words = { "else", "if", "while", "read", "write", "setDate", "parseDate",
				"formatDate", "formatNumber", "dateInterval", "dateRollAndGet", "dateAdd", "getglobal",
				"setglobal", "setFieldData", "setQueryString", "getchar", "setchar", "strcmp", "stricmp",
				"strstr", "strlen", "strlenb", "strtrim", "substr", "substrb", "strreplace", "strlower",
				"strupper", "strleft", "strright", "strshift", "strdouble", "abs", "acos", "asin", "atan",
				"atan2", "ceil", "cos", "exp", "floor", "log", "max", "min", "pow", "random", "sin",
				"sqrt", "tan", "true", "false", "global", "int", "boolean", "string", "double", "Date",
				"null" };
		// Also added to KEYWORDS. As a statement they parse their arguments into a NoOp; inside an
		// expression function() rejects them.
		String[] client = { "msgBox", "getsystem", "totalRowCount", "currentRowIndex", "getDate",
				"encodeURI", "dbsum", "dbavg", "dbmax", "dbmin", "dbfreq", "dbstatistics", "getattr",
				"getcompattr", "getuserattr", "getusercompattr", "getChartLabel", "getColPivot",
				"getRowPivot", "getSummary", "getUSLServerParam", "Pivot", "removePivot", "setmyself",
				"setattr", "setcompattr", "setuserattr", "setusercompattr", "setChartLabel",
				"setLinkServer", "setLinkURL", "setLinkPostURL", "setLinkServlet", "setLinkParam",
				"setLinkOption", "setLinkRepository", "setLinkExecute", "setLinkToc", "isSpaceRemained",
				"setReportOption", "setBrowserOption", "setLinkEvent", "getdata", "getparam",
				"convertCharCode" };
		for (int i = 0; i < words.length; i++)
			KEYWORDS.add(words[i]);
		for (int i = 0; i < client.length; i++) {
			KEYWORDS.add(client[i]);
			CLIENT_FUNCTIONS.add(client[i]);
		}
	}

	/**
	 * Matched in this order and the first hit wins, so two-character operators must stay ahead of
	 * their one-character prefixes: "<=" before "<", "::" before ":", "&&" before "&".
	 */
	private static final String[] OPERATORS = { "::", "==", "!=", "<=", ">=", "&&", "||", ";", ",",
			"(", ")", ":", "{", "}", "=", "+", "-", "*", "/", "%", "!", "&", "|", "^", "~", "<", ">" };

	private final Reader reader;
	/** the parameter flag that encloses field and argument references */
	private final char flag;

	private List tokens;
	private int pos;
	/** the token the parser stands on */
	Token current;

	public Environment2(Reader reader, char flag) {
		this.reader = reader;
		this.flag = flag;
	}

	/**
	 * Reads and parses the whole script; afterwards exprStack.root() runs it.
	 */
	public void parse() throws QueryException {
		StringBuffer text = new StringBuffer();
		try {
			char[] buf = new char[4096];
			int n;
			// Reader.read blocks until it has at least one char or returns -1 at the end, so the
			// loop stops only at the end.
			while ((n = reader.read(buf)) > 0)
				text.append(buf, 0, n);
		} catch (IOException e) {
			throw new QueryException(sourceName + ": cannot read the script: " + e, 0, 0);
		}
		// The list always ends with an EOF token, so tokens.get(0) exists even for an empty
		// script.
		tokens = tokenize(text.toString());
		pos = 0;
		current = (Token)tokens.get(0);

		// The root node gathers every top-level item as its children.
		Expression script = new Expression(this, current.line);
		exprStack.enter(script);
		while (current.kind != EOF)
			blockItem();
		exprStack.completeScope(script, true);
	}

	// ---- scanner ----

	private List tokenize(String s) throws QueryException {
		List list = new ArrayList();
		int i = 0, line = 1, lineStart = 0, n = s.length();
		while (true) {
			// white space and comments
			while (i < n) {
				char c = s.charAt(i);
				if (c == '\n') {
					line++;
					lineStart = ++i;
				} else if (c == ' ' || c == '\t' || c == '\r' || c == '\f') {
					i++;
				} else if (s.startsWith("//", i)) {
					while (i < n && s.charAt(i) != '\n')
						i++;
				} else if (s.startsWith("/*", i)) {
					int end = s.indexOf("*/", i + 2);
					if (end < 0)
						throw new QueryException(sourceName + ": comment is not closed", line, i - lineStart + 1);
					// Newlines inside the comment must still advance line and lineStart, or later
					// positions would be off.
					for (int k = i; k < end; k++) {
						if (s.charAt(k) == '\n') {
							line++;
							lineStart = k + 1;
						}
					}
					i = end + 2;
				} else {
					break;
				}
			}
			int column = i - lineStart + 1;
			if (i >= n) {
				list.add(new Token(EOF, "<EOF>", line, column));
				return list;
			}
			char c = s.charAt(i);
			int start = i;
			// A reference runs to the next flag on the same line; the image keeps both flags, as
			// in #set.field#.
			if (c == flag) {
				int end = i + 1;
				while (end < n && s.charAt(end) != flag && s.charAt(end) != '\n')
					end++;
				if (end >= n || s.charAt(end) != flag)
					throw new QueryException(sourceName + ": reference is not closed by '" + flag + "'", line, column);
				i = end + 1;
				list.add(new Token(FIDENTIFIER, s.substring(start, i), line, column));
			} else if (Character.isJavaIdentifierStart(c)) {
				// Stops at the flag even where Java allows it in identifiers, so a name can sit
				// directly before a reference.
				while (i < n && Character.isJavaIdentifierPart(s.charAt(i)) && s.charAt(i) != flag)
					i++;
				String word = s.substring(start, i);
				list.add(new Token(KEYWORDS.contains(word) ? KEYWORD : IDENTIFIER, word, line, column));
			} else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1)))) {
				boolean real = false;
				while (i < n && Character.isDigit(s.charAt(i)))
					i++;
				if (i < n && s.charAt(i) == '.') {
					real = true;
					i++;
					while (i < n && Character.isDigit(s.charAt(i)))
						i++;
				}
				// The exponent counts only with digits after it: "1e5" and "2.5E-3" are FLOAT,
				// while "1e" gives INTEGER 1 then identifier e.
				if (i < n && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
					int k = i + 1;
					if (k < n && (s.charAt(k) == '+' || s.charAt(k) == '-'))
						k++;
					if (k < n && Character.isDigit(s.charAt(k))) {
						real = true;
						i = k;
						while (i < n && Character.isDigit(s.charAt(i)))
							i++;
					}
				}
				list.add(new Token(real ? FLOAT : INTEGER, s.substring(start, i), line, column));
			} else if (c == '"') {
				i++;
				while (i < n && s.charAt(i) != '"' && s.charAt(i) != '\n') {
					// A backslash skips the next character, so an escaped quote does not end the
					// string.
					if (s.charAt(i) == '\\')
						i++;
					i++;
				}
				if (i >= n || s.charAt(i) != '"')
					throw new QueryException(sourceName + ": string is not closed", line, column);
				// the image is the text between the quotes, escapes still in place
				list.add(new Token(STRING, s.substring(start + 1, i), line, column));
				i++;
			} else {
				String op = null;
				for (int k = 0; k < OPERATORS.length && op == null; k++) {
					if (s.startsWith(OPERATORS[k], i))
						op = OPERATORS[k];
				}
				if (op == null)
					throw new QueryException(sourceName + ": unexpected character '" + c + "'", line, column);
				i += op.length();
				list.add(new Token(OPERATOR, op, line, column));
			}
		}
	}

	// ---- token helpers ----

	private Token advance() {
		Token t = current;
		// Never moves past EOF, so callers may advance at the end without a bounds check.
		if (current.kind != EOF)
			current = (Token)tokens.get(++pos);
		return t;
	}

	private Token peek() {
		// Clamped to the last token, so looking ahead at the end yields EOF.
		return (Token)tokens.get(Math.min(pos + 1, tokens.size() - 1));
	}

	private boolean isOp(String op) {
		return current.kind == OPERATOR && current.image.equals(op);
	}

	private boolean isWord(String word) {
		return current.kind == KEYWORD && current.image.equals(word);
	}

	private Token expect(String op) throws QueryException {
		if (!isOp(op))
			throw error("'" + op + "' expected");
		return advance();
	}

	private Token expectIdentifier() throws QueryException {
		if (current.kind != IDENTIFIER)
			throw error("identifier expected");
		return advance();
	}

	private String expectString() throws QueryException {
		if (current.kind != STRING)
			throw error("string literal expected");
		// The token image keeps its escapes, so they are undone here.
		return StringLiteral.unescape(advance().image);
	}

	private QueryException error(String message) {
		return new QueryException(sourceName + ": " + message + " at '" + current.image + "'", current.line,
				current.column);
	}

	/** Opens a node whose children are all the nodes pushed until its scope is closed. */
	private Expression open(Expression node, Token at) {
		exprStack.enter(node);
		node.line = at.line;
		node.column = at.column;
		return node;
	}

	/** Makes a node of the top count nodes and pushes it. */
	private void close(Expression node, int count, Token at) {
		exprStack.enter(node);
		node.line = at.line;
		node.column = at.column;
		exprStack.runRepeated(node, count);
	}

	private void leaf(Expression node, Token at) {
		close(node, 0, at);
	}

	// ---- statements ----

	private void blockItem() throws QueryException {
		if (current.kind == KEYWORD && (isWord("global") || typeCode(current.image) > 0))
			declaration();
		else
			statement();
	}

	/**
	 * A 1-based index into TYPES, 0 for a word that is not a type; reordering TYPES changes the
	 * codes that declaration and initialValue rely on.
	 */
	private static int typeCode(String word) {
		for (int i = 0; i < TYPES.length; i++) {
			if (TYPES[i].equals(word))
				return i + 1;
		}
		return 0;
	}

	/**
	 * Declares variables: type codes 1 boolean, 2 int, 3 double, 4 string, 5 Date, plus 50 for
	 * globals. An initializer becomes an assignment.
	 */
	private void declaration() throws QueryException {
		boolean global = false;
		if (isWord("global")) {
			advance();
			global = true;
		}
		int type = current.kind == KEYWORD ? typeCode(current.image) : 0;
		if (type == 0)
			throw error("type expected");
		advance();
		while (true) {
			Token name = expectIdentifier();
			// Locals and globals share one namespace and blocks open no new one, so a name can be
			// declared only once per script.
			if (locals.containsKey(name.image) || (globals != null && globals.containsKey(name.image)))
				throw new QueryException(sourceName + ": '" + name.image + "' is already declared", name.line,
						name.column);
			SymbolNode symbol;
			// Global codes are 50 plus the base code, e.g. a global int is 52; initialValue still
			// gets the base code.
			if (global) {
				if (globals == null)
					globals = new Hashtable();
				symbol = new GlobalSymbolNode(name.line, name.image);
				symbol.typeCode = 50 + type;
				globals.put(name.image, symbol);
			} else {
				symbol = new SymbolNode(name.line, name.image);
				symbol.typeCode = type;
				locals.put(name.image, symbol);
			}
			symbol.identifier = name.image;
			// The symbol is entered before its initializer is parsed, so the initializer may name
			// the variable being declared.
			symbol.value = initialValue(type);
			if (isOp("=")) {
				Token at = advance();
				// Target first, then value: AssignOperation is built from these two pushed nodes.
				variable(name);
				expression();
				close(new AssignOperation(this, at.line), 2, at);
			}
			if (!isOp(","))
				break;
			advance();
		}
		expect(";");
	}

	private static Object initialValue(int type) {
		switch (type) {
			case 1:
				return Boolean.FALSE;
			case 2:
				return new Integer(0);
			case 3:
				return new Double(0);
			case 4:
				return "";
			// Date (5) starts as NullValue, like any code not listed.
			default:
				return new NullValue();
		}
	}

	private void statement() throws QueryException {
		Token t = current;
		if (isOp(";")) {
			advance();
			leaf(new NopNode(this, t.line), t);
		} else if (isOp("{")) {
			Expression block = open(new Expression(this, t.line), t);
			advance();
			while (!isOp("}")) {
				if (current.kind == EOF)
					throw error("'}' expected");
				blockItem();
			}
			advance();
			exprStack.completeScope(block, true);
		} else if (isWord("if")) {
			Expression node = open(new IfNode(this, t.line), t);
			advance();
			expect("(");
			expression();
			expect(")");
			statement();
			// The innermost if takes the else, since the nested statement() sees it first.
			if (isWord("else")) {
				advance();
				statement();
			}
			exprStack.completeScope(node, true);
		} else if (isWord("while")) {
			Expression node = open(new WhileOperation(this, t.line), t);
			advance();
			expect("(");
			expression();
			expect(")");
			statement();
			exprStack.completeScope(node, true);
		} else if (isWord("read")) {
			advance();
			expect("(");
			Token name = expectIdentifier();
			// Only locals: a global cannot be the target of read.
			if (!locals.containsKey(name.image))
				throw new QueryException(sourceName + ": undefined variable '" + name.image + "'", name.line,
						name.column);
			expect(")");
			expect(";");
			ReadInput node = new ReadInput(this, t.line);
			node.variableName = name.image;
			leaf(node, t);
		} else if (isWord("write")) {
			Expression node = open(new PrintOperation(this, t.line), t);
			advance();
			if (arguments() == 0)
				throw error("write needs an argument");
			exprStack.completeScope(node, true);
			expect(";");
		} else if (isWord("setQueryString")) {
			advance();
			fixedArguments("setQueryString", 1);
			close(new SetQueryStringOperation(this, t.line), 1, t);
			expect(";");
		} else if (isWord("setFieldData")) {
			advance();
			fixedArguments("setFieldData", 1);
			close(new SetResultOperation(this, t.line), 1, t);
			expect(";");
		} else if (current.kind == KEYWORD && CLIENT_FUNCTIONS.contains(current.image)) {
			// The arguments are still parsed, so they must be valid expressions, but the node does
			// nothing.
			Expression node = open(new NoOp(this, t.line), t);
			advance();
			arguments();
			exprStack.completeScope(node, true);
			expect(";");
		} else if ((current.kind == IDENTIFIER && peek().kind == OPERATOR && peek().image.equals("="))
				|| isOp("::")) {
			// A leading "::" always means a global assignment, so "::x;" alone fails with "'='
			// expected".
			Token name = isOp("::") ? null : advance();
			if (name == null) {
				advance();
				name = expectIdentifier();
				globalVariable(name);
			} else {
				variable(name);
			}
			Token at = expect("=");
			expression();
			close(new AssignOperation(this, at.line), 2, at);
			expect(";");
		} else {
			expression();
			close(new EvaluateOperation(this, t.line), 1, t);
			expect(";");
		}
	}

	/** Parses "(" [expr ("," expr)*] ")", pushing one node per argument; gives their count. */
	private int arguments() throws QueryException {
		expect("(");
		int count = 0;
		// "f()" gives 0 arguments.
		if (!isOp(")")) {
			expression();
			count++;
			while (isOp(",")) {
				advance();
				expression();
				count++;
			}
		}
		expect(")");
		return count;
	}

	private int fixedArguments(String function, int count) throws QueryException {
		// Errors point at the opening parenthesis.
		Token at = current;
		int n = arguments();
		if (n != count)
			throw new QueryException(sourceName + ": " + function + " takes " + count + " argument(s), not " + n,
					at.line, at.column);
		return n;
	}

	/** Pushes the node that reads a declared variable: a global one when declared global. */
	private void variable(Token name) throws QueryException {
		// A declared local is used first; otherwise a declared global is used.
		if (!locals.containsKey(name.image) && globals != null && globals.containsKey(name.image)) {
			globalVariable(name);
			return;
		}
		if (!locals.containsKey(name.image))
			throw new QueryException(sourceName + ": undefined symbol '" + name.image + "'", name.line, name.column);
		SymbolNode node = new SymbolNode(this, name.line, String.valueOf(flag));
		node.identifier = name.image;
		leaf(node, name);
	}

	private void globalVariable(Token name) throws QueryException {
		if (globals == null || !globals.containsKey(name.image))
			throw new QueryException(sourceName + ": undefined global symbol '" + name.image + "'", name.line,
					name.column);
		GlobalSymbolNode node = new GlobalSymbolNode(this, name.line, String.valueOf(flag));
		node.identifier = name.image;
		leaf(node, name);
	}

	// ---- expressions ----

	private void expression() throws QueryException {
		// Precedence from lowest: ||, &&, equality, relational, additive, multiplicative, unary.
		// Each loop folds left, so a - b - c is (a - b) - c.
		logicalAnd();
		while (isOp("||")) {
			Token at = advance();
			logicalAnd();
			close(new Or(this, at.line), 2, at);
		}
	}

	private void logicalAnd() throws QueryException {
		equality();
		while (isOp("&&")) {
			Token at = advance();
			equality();
			close(new LogicalAnd(this, at.line), 2, at);
		}
	}

	private void equality() throws QueryException {
		relational();
		while (isOp("==") || isOp("!=")) {
			Token at = advance();
			relational();
			close(at.image.equals("==") ? (Expression)new EqualityTest(this, at.line) : new NotEqual(this, at.line), 2,
					at);
		}
	}

	private void relational() throws QueryException {
		additive();
		// Comparisons chain left too: a < b < c compares the result of a < b with c.
		while (isOp("<") || isOp(">") || isOp("<=") || isOp(">=")) {
			Token at = advance();
			additive();
			Expression node;
			if (at.image.equals("<"))
				node = new LessThanNode(this, at.line);
			else if (at.image.equals(">"))
				node = new GreaterThanNode(this, at.line);
			else if (at.image.equals("<="))
				node = new LessEqualNode(this, at.line);
			else
				node = new GreaterOrEqual(this, at.line);
			close(node, 2, at);
		}
	}

	private void additive() throws QueryException {
		multiplicative();
		while (isOp("+") || isOp("-")) {
			Token at = advance();
			multiplicative();
			close(at.image.equals("+") ? (Expression)new AddNode(this, at.line) : new SubtractOperation(this, at.line),
					2, at);
		}
	}

	private void multiplicative() throws QueryException {
		unary();
		while (isOp("*") || isOp("/") || isOp("%")) {
			Token at = advance();
			unary();
			Expression node;
			if (at.image.equals("*"))
				node = new Multiply(this, at.line);
			else if (at.image.equals("/"))
				node = new Division(this, at.line);
			else
				node = new Modulus(this, at.line);
			close(node, 2, at);
		}
	}

	private void unary() throws QueryException {
		Token at = current;
		if (isOp("-")) {
			advance();
			unary();
			close(new Negate(this, at.line), 1, at);
		} else if (isOp("!")) {
			advance();
			unary();
			close(new Not(this, at.line), 1, at);
		} else if (isOp("+")) {
			advance();
			unary();
		} else {
			primary();
		}
	}

	private void primary() throws QueryException {
		Token t = current;
		switch (t.kind) {
			case INTEGER: {
				advance();
				IntLiteralNode node = new IntLiteralNode(this, t.line);
				try {
					// The literal carries no sign, so 2147483648 fails here even when written
					// after a minus.
					node.value = Integer.parseInt(t.image);
				} catch (NumberFormatException e) {
					throw new QueryException(sourceName + ": integer out of range: " + t.image, t.line, t.column);
				}
				leaf(node, t);
				return;
			}
			case FLOAT: {
				advance();
				DoubleLiteral node = new DoubleLiteral(this, t.line);
				// Cannot fail on the scanner's images; a value too large becomes Infinity.
				node.value = Double.parseDouble(t.image);
				leaf(node, t);
				return;
			}
			case STRING: {
				advance();
				StringLiteral node = new StringLiteral(this, t.line);
				node.value = StringLiteral.unescape(t.image);
				leaf(node, t);
				return;
			}
			case FIDENTIFIER: {
				advance();
				SymbolNode node = new SymbolNode(this, t.line, String.valueOf(flag));
				node.identifier = t.image;
				node.lookupGlobal = true;
				// Strips the two flags: "#set.field#" is passed on as "set.field".
				String[] names = FieldReference.splitQualifiedName(t.image.substring(1, t.image.length() - 1));
				node.dataSetName = names[0];
				node.fieldName = names[1];
				leaf(node, t);
				return;
			}
			case IDENTIFIER:
				advance();
				variable(t);
				return;
			// Statement words and type names reach function() too and are rejected there.
			case KEYWORD:
				function(t);
				return;
			default:
				if (isOp("(")) {
					advance();
					expression();
					expect(")");
				} else if (isOp("::")) {
					advance();
					globalVariable(expectIdentifier());
				} else {
					throw error("expression expected");
				}
		}
	}

	/** The builtin functions that give a value. */
	private void function(Token t) throws QueryException {
		String name = t.image;
		if (name.equals("true") || name.equals("false") || name.equals("null")) {
			advance();
			leaf(name.equals("true") ? (Expression)new TrueLiteral(this, t.line)
					: name.equals("false") ? (Expression)new FalseLiteral(this, t.line) : new NullLiteral(this, t.line),
					t);
			return;
		}
		advance();
		int l = t.line;
		// parseDate, formatDate and formatNumber push one expression; their pattern and zone are
		// string literals fixed at parse time.
		int n = 1;
		Expression node;
		if (name.equals("abs")) {
			n = fixedArguments(name, 1);
			node = new AbsNode(this, l);
		} else if (name.equals("acos")) {
			n = fixedArguments(name, 1);
			node = new AcosNode(this, l);
		} else if (name.equals("asin")) {
			n = fixedArguments(name, 1);
			node = new AsinNode(this, l);
		} else if (name.equals("atan")) {
			n = fixedArguments(name, 1);
			node = new Atan(this, l);
		} else if (name.equals("atan2")) {
			n = fixedArguments(name, 2);
			node = new Atan2(this, l);
		} else if (name.equals("ceil")) {
			n = fixedArguments(name, 1);
			node = new Ceil(this, l);
		} else if (name.equals("cos")) {
			n = fixedArguments(name, 1);
			node = new Cos(this, l);
		} else if (name.equals("exp")) {
			n = fixedArguments(name, 1);
			node = new Exp(this, l);
		} else if (name.equals("floor")) {
			n = fixedArguments(name, 1);
			node = new Floor(this, l);
		} else if (name.equals("log")) {
			n = fixedArguments(name, 1);
			node = new Log(this, l);
		} else if (name.equals("pow")) {
			n = fixedArguments(name, 2);
			node = new Pow(this, l);
		} else if (name.equals("random")) {
			n = fixedArguments(name, 1);
			node = new Random2(this, l);
		} else if (name.equals("sin")) {
			n = fixedArguments(name, 1);
			node = new Sin(this, l);
		} else if (name.equals("sqrt")) {
			n = fixedArguments(name, 1);
			node = new Sqrt(this, l);
		} else if (name.equals("tan")) {
			n = fixedArguments(name, 1);
			node = new Tan(this, l);
		} else if (name.equals("max") || name.equals("min")) {
			// Any count, zero included.
			n = arguments();
			node = name.equals("max") ? (Expression)new Max(this, l) : new Min(this, l);
			close(node, n, t);
			return;
		} else if (name.equals("getchar")) {
			n = fixedArguments(name, 2);
			node = new GetChar(this, l);
		} else if (name.equals("setchar")) {
			n = fixedArguments(name, 3);
			node = new SetChar(this, l);
		} else if (name.equals("strcmp")) {
			n = fixedArguments(name, 2);
			node = new StrCompare(this, l);
		} else if (name.equals("stricmp")) {
			n = fixedArguments(name, 2);
			node = new StrCompareIgnoreCase(this, l);
		} else if (name.equals("strstr")) {
			n = fixedArguments(name, 2);
			node = new StrIndexOf(this, l);
		} else if (name.equals("strlen")) {
			n = fixedArguments(name, 1);
			node = new StrLength(this, l);
		} else if (name.equals("strlenb")) {
			n = fixedArguments(name, 1);
			node = new StrByteLength(this, l);
		} else if (name.equals("strtrim")) {
			n = fixedArguments(name, 1);
			node = new StrTrim(this, l);
		} else if (name.equals("substr")) {
			n = fixedArguments(name, 3);
			node = new SubStr(this, l);
		} else if (name.equals("substrb")) {
			n = fixedArguments(name, 3);
			node = new SubStrBytes(this, l);
		} else if (name.equals("strreplace")) {
			n = fixedArguments(name, 3);
			node = new StrReplace(this, l);
		} else if (name.equals("strlower")) {
			n = fixedArguments(name, 1);
			node = new StrToLower(this, l);
		} else if (name.equals("strupper")) {
			n = fixedArguments(name, 1);
			node = new StrToUpper(this, l);
		} else if (name.equals("strleft")) {
			n = fixedArguments(name, 2);
			node = new StrLeft(this, l);
		} else if (name.equals("strright")) {
			n = fixedArguments(name, 2);
			node = new StrRight(this, l);
		} else if (name.equals("strshift")) {
			n = fixedArguments(name, 2);
			node = new StrChop(this, l);
		} else if (name.equals("strdouble")) {
			n = fixedArguments(name, 2);
			node = new StrDouble(this, l);
		} else if (name.equals("getglobal")) {
			n = fixedArguments(name, 1);
			node = new GetGlobalNode(this, l);
		} else if (name.equals("setglobal")) {
			n = fixedArguments(name, 2);
			node = new SetGlobal(this, l);
		} else if (name.equals("dateAdd")) {
			n = fixedArguments(name, 2);
			node = new DateAdd(this, l);
		} else if (name.equals("dateInterval")) {
			n = fixedArguments(name, 2);
			node = new DateInterval(this, l);
		} else if (name.equals("dateRollAndGet")) {
			// dateRollAndGet("year"|"month"|"day"|"dayofweek", year, month, day, days to add)
			expect("(");
			DatePart part = new DatePart(this, l);
			part.part = expectString();
			for (int i = 0; i < 4; i++) {
				expect(",");
				expression();
			}
			expect(")");
			// The part name is a literal, not a child; only the four expressions are children.
			close(part, 4, t);
			return;
		} else if (name.equals("setDate")) {
			// setDate(date, "year"|"month"|"day"|"hour"|"minute"|"second", value)
			expect("(");
			SetDate set = new SetDate(this, l);
			expression();
			expect(",");
			// The field name must be a literal; only the date and the value are children.
			set.calendarField = calendarField(expectString());
			expect(",");
			expression();
			expect(")");
			close(set, 2, t);
			return;
		} else if (name.equals("parseDate") || name.equals("formatDate")) {
			// parseDate(text [, pattern [, time zone]]), formatDate(date [, pattern [, time zone]])
			expect("(");
			expression();
			String pattern = null, zone = null;
			if (isOp(",")) {
				advance();
				pattern = expectString();
				if (isOp(",")) {
					advance();
					zone = expectString();
				}
			}
			expect(")");
			if (name.equals("parseDate")) {
				ParseDate p = new ParseDate(this, l);
				p.pattern = pattern;
				p.timeZoneId = zone;
				node = p;
			} else {
				FormatDate f = new FormatDate(this, l);
				f.pattern = pattern;
				f.timeZoneId = zone;
				node = f;
			}
		} else if (name.equals("formatNumber")) {
			// formatNumber(number, pattern)
			expect("(");
			expression();
			expect(",");
			FormatNumber f = new FormatNumber(this, l);
			f.pattern = expectString();
			expect(")");
			node = f;
		} else {
			throw new QueryException(sourceName + ": '" + name + "' cannot be used here", t.line, t.column);
		}
		close(node, n, t);
	}

	private int calendarField(String name) throws QueryException {
		// Case-insensitive; "day" and "date" name the same field, and hour uses the 24-hour clock.
		String n = name.toLowerCase();
		if (n.equals("year"))
			return Calendar.YEAR;
		if (n.equals("month"))
			return Calendar.MONTH;
		if (n.equals("day") || n.equals("date"))
			return Calendar.DATE;
		if (n.equals("dayofweek"))
			return Calendar.DAY_OF_WEEK;
		if (n.equals("hour"))
			return Calendar.HOUR_OF_DAY;
		if (n.equals("minute"))
			return Calendar.MINUTE;
		if (n.equals("second"))
			return Calendar.SECOND;
		// Reported at the token after the string, since expectString has already moved past it.
		throw error("unknown date field \"" + name + "\"");
	}
}
