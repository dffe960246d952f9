package oz.script.js.constant;

/**
 * Script constants for This_DataModule.GetFetchUnit(): a data module fetched for a report or for
 * an application.
 */
public class ODIFetchUnitConst {
	/**
	 * Fixed codes; GetFetchUnit results are compared against exactly these.
	 */
	public final int REPORT = 380;
	public final int APPLICATION = 383;
}
