package oz.script.js.constant;

import oz.dm.meta.OZProcedureParameter;

/**
 * Script constants for the Direction of an OZProcedureParameter.
 */
public class ProcedureDirectionConst {
	/**
	 * Mirrors the parameter class's own constants, so a Direction set from a script needs no
	 * mapping.
	 */
	public final int Input = OZProcedureParameter.Input;
	public final int Output = OZProcedureParameter.Output;
	public final int InputOutput = OZProcedureParameter.InputOutput;
	public final int ReturnValue = OZProcedureParameter.ReturnValue;
}
