package oz.script.js;

import org.mozilla.javascript.ScriptableObject;

/**
 * Script class OZProcedureParameter: a parameter of a procedure data set. A script makes one with
 * new OZProcedureParameter() and hands it to AddProcedureParameter or SetProcedureParameter,
 * which store a clone; GetProcedureParameter wraps a data set's own parameter.
 */
public class OZProcedureParameter extends ScriptableObject {
	/**
	 * Owned by this wrapper after a script's new, but shared with the data set when wrapped by
	 * GetProcedureParameter, so setters then change the data set's own parameter.
	 */
	private oz.dm.meta.OZProcedureParameter parameter;

	public OZProcedureParameter() {
		parameter = new oz.dm.meta.OZProcedureParameter();
	}

	public OZProcedureParameter(oz.dm.meta.OZProcedureParameter parameter) {
		this.parameter = parameter;
	}

	@Override
	public String getClassName() {
		return "OZProcedureParameter";
	}

	/**
	 * Takes the parameter of a wrapper handed in by the server; a script's own call passes nothing
	 * and keeps the new, empty parameter.
	 */
	public void jsConstructor(Object wrapper) {
		// Any other argument, undefined included, keeps the parameter from the no-argument
		// constructor; a matched wrapper's parameter is shared, not copied.
		if (wrapper instanceof OZProcedureParameter)
			parameter = ((OZProcedureParameter) wrapper).parameter;
	}

	/**
	 * A copy of the parameter, so that later changes through the script do not reach the data set.
	 */
	public oz.dm.meta.OZProcedureParameter getClone() {
		// Copies field by field, so a field added to the parameter class must be added here too or
		// the clone loses it.
		oz.dm.meta.OZProcedureParameter p = new oz.dm.meta.OZProcedureParameter();
		p.setName(parameter.getName());
		p.setDataType(parameter.getDataType());
		p.setDataTypeName(parameter.getDataTypeName());
		p.setDirection(parameter.getDirection());
		p.setIsNull(parameter.isNull());
		p.setValue(parameter.getValue());
		return p;
	}

	public String jsGet_Name() {
		return parameter.getName();
	}

	public void jsSet_Name(String name) {
		parameter.setName(name);
	}

	public int jsGet_DataType() {
		return parameter.getDataType();
	}

	public void jsSet_DataType(int dataType) {
		parameter.setDataType(dataType);
	}

	public String jsGet_DataTypeName() {
		return parameter.getDataTypeName();
	}

	public void jsSet_DataTypeName(String dataTypeName) {
		parameter.setDataTypeName(dataTypeName);
	}

	public int jsGet_Direction() {
		return parameter.getDirection();
	}

	public void jsSet_Direction(int direction) {
		parameter.setDirection(direction);
	}

	public String jsGet_Value() {
		return parameter.getValue();
	}

	public void jsSet_Value(String value) {
		parameter.setValue(value);
	}

	public boolean jsGet_IsNull() {
		return parameter.isNull();
	}

	public void jsSet_IsNull(boolean isNull) {
		parameter.setIsNull(isNull);
	}
}
