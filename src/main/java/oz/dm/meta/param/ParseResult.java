package oz.dm.meta.param;

/**
 * One piece of a parsed parameter expression: a constant (kind 1), or a reference
 * "name.argument" between the start delimiters (kind 2). A reference written inside a LIKE
 * pattern keeps the '%' that stood before or after it.
 */
public class ParseResult {

	/**
	 * The value of kind; which constructor was used decides it, and it never changes.
	 */
	public static final int CONST = 1;
	public static final int FUNCTION = 2;

	private final int kind;
	private String constant;
	private String functionName;
	private String functionArgument;
	/**
	 * The empty string, never null, until a setter stores the '%' found next to the reference.
	 */
	private String prevCharPercent = "";
	private String nextCharPercent = "";

	/**
	 * Constant kind: the function name and argument stay null.
	 */
	public ParseResult(String constant) {
		this.kind = CONST;
		this.constant = constant;
	}

	/**
	 * Reference kind: getConst returns null.
	 */
	public ParseResult(String functionName, String functionArgument) {
		this.kind = FUNCTION;
		this.functionName = functionName;
		this.functionArgument = functionArgument;
	}

	public int getKind() {
		return kind;
	}

	public String getConst() {
		return constant;
	}

	public String getFunctionName() {
		return functionName;
	}

	public String getFunctionArgument() {
		return functionArgument;
	}

	public String getPrevCharPercent() {
		return prevCharPercent;
	}

	public void setPrevCharPercent(String s) {
		prevCharPercent = s;
	}

	public String getNextCharPercent() {
		return nextCharPercent;
	}

	public void setNextCahrPercent(String s) {
		nextCharPercent = s;
	}
}
