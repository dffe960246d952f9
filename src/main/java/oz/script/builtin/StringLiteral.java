/*
 * Pushes its stored text when executed. The unescape transform is chosen once, at class load: the
 * byte-level one when the default locale equals Locale.JAPANESE or Locale.JAPAN, and the
 * char-level one otherwise.
 */
package oz.script.builtin;

import java.util.Locale;

public class StringLiteral extends Expression {

	String value;
	static StringTransform unescaper = null;
	static {
		Locale l = Locale.getDefault();
		if (l.equals(Locale.JAPANESE) || l.equals(Locale.JAPAN)) {
			unescaper = new ByteStringUnescaper();
		} else {
			unescaper = new CharStringUnescaper();
		}
	}

	public StringLiteral(Environment2 env, int kind) {
		super(env, kind);
	}

	@Override
	public void execute() {
		parser.stack.push(value);
	}

	public static String unescape(String src) {
		return unescaper.apply(src);
	}
}
