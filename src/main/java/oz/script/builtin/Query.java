/*
 * Wraps an Environment2 parser for one script. The constructor unpacks text that starts with '!',
 * pads it with spaces, and configures the parser with the data module, dataset, source id, fresh
 * locals and an operand stack; any failure becomes a RuntimeException naming the id. setParameters
 * supplies the field arrays, parse builds the tree, and evaluate executes the root of the parser's
 * expression stack. Results are read back through getResult, getValue and getText.
 */
package oz.script.builtin;

import java.io.StringReader;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import oz.dm.hc.HCDataSet;
import oz.dm.meta.OZDataModule;

public class Query {
	
	public Environment2 parser;

	public static byte initialState = -2;

	public Query(
			OZDataModule odm,
			HCDataSet hds,
			String id,
			String text) {
		try {
			if (text.length() > 0 && text.indexOf('!') == 0) {
				text = unpackLines(text);
			}
			text += "   ";
			parser = new Environment2(
					new StringReader(text),
					odm.getParameterFlag().charAt(0));

			// The cache is static on Environment2 and shared by every Query, and it is created
			// only while it is still null.
			if (null == Environment2.cache)
				Environment2.cache = new Hashtable();

			parser.dataModule = odm;
			parser.hcDataSet = hds;
			parser.globalPrefix = "";
			parser.sourceName = id;
			parser.strict = false;
			parser.locals = new Hashtable();
			parser.stack = new Stack();
			parser.globals = null;
			parser.lenient = false;
			parser.checkTypes = true;
			// This is true only when the id starts with "CalculatedField".
			parser.calculated =
				(id.indexOf("CalculatedField") == 0);         	   
			parser.trace = true;
		} catch (Exception ex) {
			throw new RuntimeException("Could not build the parser for " + id, ex);
		}
	}

	public Query() {}

	public void setParameters(
			String[] sourceFields,
			String[] sourceValues,
			String[] destinationFields,
			String[] destinationValues,
			String extValue) {
		parser.sourceFields = sourceFields;
		parser.sourceValues = sourceValues;
		parser.destinationFields = destinationFields;
		parser.destinationValues = destinationValues;
		parser.extValue = extValue;
	}

	public String getText() {
		return parser.queryString;
	}

	public Object getResult() {
		return parser.result;
	}

	public Object getValue(String key) {
		// A key missing from locals makes get return null, and this line then throws a
		// NullPointerException.
		return ((SymbolNode)parser.locals.get(key)).value;
	}

	public void parse() throws QueryException {
		parser.parse(); 
	}

	public void evaluate() throws ScriptException {
		parser.exprStack.root().execute();
	}

	/**
	 * Collects only numbers followed by a comma: "3,10," gives [3, 10] and "3,10" gives [3]. Any
	 * parse failure returns null.
	 */
	static Vector parseIndexList(String s) {
		try {
			int j = 0;
			int i = 0;
			Vector result = new Vector();
			for (; j < s.length(); j++) {
				if (s.startsWith(",", j)) {
					result.addElement(new Integer(Integer.parseInt(new String(s.getBytes(), i, j - i))));
					i = j + 1;
				}
			}
			return result;
		} catch (Exception ex) {}
		return null;
	}

	/**
	 * The packed form is "!offsets!body": "!3,!abcXdef" gives "abc\ndef" by writing a newline at
	 * byte 3 of the body. Offsets past the end are skipped, and any exception returns null.
	 */
	public static String unpackLines(String packed) {
		try {
			if (packed.indexOf("!") != 0) {
				//packed isn't packed
				if (packed.equals("null")) {
					return "";
				}
				return decodeTokens(packed);
			}
			Vector indexList = null;
			byte[] raw = null;
			int i = packed.indexOf('!', 1);
			indexList = parseIndexList(new String(packed.getBytes(), 1, i));
			raw = new String(packed.getBytes(), i + 1, packed.getBytes().length - (i + 1)).getBytes();
			// restore the line breaks at the listed byte offsets
			for (int k = 0; k < indexList.size(); k++) {
				if (((Integer)indexList.elementAt(k)).intValue() < raw.length)
					raw[((Integer)indexList.elementAt(k)).intValue()] = '\n';
			}
			return new String(raw);
		} catch (Exception ex) {}
		return null;
	}

	public static String decodeTokens(String s) {
		s = StrReplace.replaceAll(s, "~OZ#TAB", "\t");
		s = StrReplace.replaceAll(s, "~OZ#CRLF", "\n");
		return s;
	}

}
