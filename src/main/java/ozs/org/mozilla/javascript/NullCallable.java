package ozs.org.mozilla.javascript;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * A JSON reviver that keeps every value as parsed: NativeJSON.parse calls it with (name, value)
 * for each member and it hands the value back unchanged.
 */
public class NullCallable implements Callable {

	@Override
	public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
		// args[1] is the member's value; with fewer arguments the member becomes null.
		return args.length > 1 ? args[1] : null;
	}
}
