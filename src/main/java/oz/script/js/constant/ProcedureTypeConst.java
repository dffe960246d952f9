package oz.script.js.constant;

/**
 * Script constants for This_OZDBProcedureDataSet.ProcedureType: 1 calls "{ call P(?) }", 2 calls
 * "{ ? = call P(?) }".
 */
public class ProcedureTypeConst {
	/**
	 * FUNCTION adds the leading "? =" return placeholder to the call.
	 */
	public final int PROCEDURE = 1;
	public final int FUNCTION = 2;
}
