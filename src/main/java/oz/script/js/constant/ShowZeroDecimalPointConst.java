package oz.script.js.constant;

/**
 * Script constants for This_DataModule.ShowZeroDecimalPoint (the module's DISPLAYZERO attribute).
 */
public class ShowZeroDecimalPointConst {
	/**
	 * 0 means the attribute is left unset, which is why TRUE is 1, not 0.
	 */
	public final int NOT_SET = 0;
	public final int TRUE = 1;
	public final int FALSE = 2;
}
