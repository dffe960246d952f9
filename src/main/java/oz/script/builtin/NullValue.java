/*
 * Marker type for the script null value; it prints as null.
 */
package oz.script.builtin;

public class NullValue {
	@Override
	public String toString() { return "null"; }
}
