/*
 * Exposes an OZCalculatedFieldEx to Rhino scripts. After jsConstructor stores the field, each
 * function forwards to it. A script can read the field's name and type name, and a data set's
 * name, current row index, value and null state. SetFieldData writes the field's value.
 */
package oz.script.js.wrapper;

import oz.dm.meta.OZCalculatedFieldEx;
import oz.dm.meta.OZDataModule;
import oz.dm.meta.OZScriptModule;
import oz.uds.ResultSetMetaSkeleton;

import org.mozilla.javascript.ScriptableObject;

/**
 * This_CalculatedFieldEx
 */

public class This_CalculatedFieldEx extends ScriptableObject {
	/**
	 * Null until jsConstructor runs. A non-OZCalculatedFieldEx argument makes that cast throw
	 * ClassCastException.
	 */
	private OZCalculatedFieldEx calculatedFieldEx = null;

	/**
	 * 获取类的名称
	 * 
	 * @return 类名
	 */
	public String getClassName() {
		return "This_CalculatedFieldEx";
	}

	public void jsConstructor(Object field) {
		this.calculatedFieldEx = (OZCalculatedFieldEx) field;
	}

	/**
	 * 返回字段名
	 * 
	 * @return 字段名
	 */
	public String jsFunction_GetFieldName() {
		return calculatedFieldEx.getFieldName();
	}

	/**
	 * 返回字段类型
	 * 
	 * @return 字段类型
	 */
	public String jsFunction_GetFieldType() {
		// The numeric type code is reported as a type name rather than the raw number.
		return ResultSetMetaSkeleton.typeName(calculatedFieldEx.getFieldType());
	}

	/**
	 * 返回数据集名称
	 * 
	 * @return 数据集名称
	 */
	public String jsFunction_GetDataSetName() {
		return calculatedFieldEx.getDataSetName();
	}

	/**
	 * 返回数据集当前记录索引
	 * 
	 * @return 当前记录索引
	 */
	public int jsFunction_GetDataSetRowIndex() {
		return calculatedFieldEx.getDataSetRowIndex();
	}

	/**
	 * 返回数据集字段值
	 * 
	 * @return 数据集字段值
	 */
	public Object jsFunction_GetDataSetValue(String dataSetName) {
		return calculatedFieldEx.getDataSetValue(dataSetName);
	}

	/**
	 * 设置字段值
	 * 
	 * @param data
	 *            设置的值
	 */
	public void jsFunction_SetFieldData(Object data) {
		calculatedFieldEx.setFieldData(data);
	}

	/**
	 * 返回数据集字段是否空值
	 * 
	 * @return 返回数据集字段是否空值
	 */
	public boolean jsFunction_IsDataSetValueNull(String dataSetName) {
		return calculatedFieldEx.IsDataSetValueNull(dataSetName);
	}

	/**
	 * 返回字段值是否需要解密
	 * 
	 * @return 返回字段值是否需要解密
	 */
	public boolean jsFunction_IsDecrypt() {
		return calculatedFieldEx.IsDecrypt();
	}

	/**
	 * Creates a new script wrapper for the owning data module through the script module's Event,
	 * keyed by the module's JavaScript event ID. Any exception along the way returns null.
	 */
	public Object jsFunction_GetDataModule() {
		try {
			OZScriptModule script = calculatedFieldEx.getDataModule().getScriptModule();
			OZDataModule module = calculatedFieldEx.getDataModule();
			return script.getEvent().createWrapperClass(module.getJavaScriptEventID(), module, script.getContext(), script.getScriptableObject());
		} catch (Exception e) {
			return null;
		}
	}

}
