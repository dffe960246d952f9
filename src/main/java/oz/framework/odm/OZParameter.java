package oz.framework.odm;

import oz.dm.Parameter;

/**
 * A form or ODI parameter of a report: name, SQL type, value and description, in the order that
 * the report and ODI readers of this package give them.
 */
public class OZParameter extends Parameter {
	public OZParameter(String name, int type, String value, String description) {
		// Parameter takes the value before the type, so the arguments are reordered here.
		super(name, value, type, description);
	}
}
