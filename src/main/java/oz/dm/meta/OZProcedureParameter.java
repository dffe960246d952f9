/*
 * Holds one stored-procedure parameter read from loader attributes: its JDBC type code, type name,
 * direction, value, and its null and selected flags. setAttr parses these with fallbacks for bad
 * numbers. setParent attaches the parameter to an OZProcedureDataSet, which then also supplies its
 * data module.
 */
package oz.dm.meta;

import java.sql.Types;

import org.xml.sax.AttributeList;

/**
 * OZ+ Procedure Parameter Class
 */
public class OZProcedureParameter extends OZAbstractComponent {

	/**
	 * Direction codes kept by setDirection; the DIRECTION attribute must hold one of these
	 * numbers.
	 */
	public final static int	Input		= 1;
	public final static int	Output		= 2;
	public final static int	InputOutput	= 3;
	public final static int	ReturnValue	= 4;

	private int		dataType;
	private String	dataTypeName;
	private int		direction;
	private boolean	nullValue;
	private String	value;
	/**
	 * Stays -1 until setRegisterIndex assigns a position.
	 */
	private int		registerIndex		= -1;
	private boolean	validParam			= false;
	private boolean	selected			= false;

	private OZProcedureDataSet procedureDataSet;

	public OZProcedureParameter() {

	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}

	public int getDataType() {
		return dataType;
	}

	public void setDataTypeName(String dataTypeName) {
		this.dataTypeName = dataTypeName;
	}

	public String getDataTypeName() {
		return dataTypeName;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public int getDirection() {
		return direction;
	}

	public void setIsNull(boolean isNull) {
		this.nullValue = isNull;
	}

	public boolean isNull() {
		return nullValue;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public void setRegisterIndex(int index) {
		this.registerIndex = index;
	}

	public int getRegisterIndex() {
		return this.registerIndex;
	}

	public void setValidParam(boolean validParam) {
		this.validParam = validParam;
	}

	public boolean isValidParam() {
		return validParam;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isSelected() {
		return this.selected;
	}

	public OZDataModule getDataModule() {
		// Needs setParent with an OZProcedureDataSet first; otherwise procedureDataSet is null and
		// this call throws NullPointerException.
		return procedureDataSet.getDataModule();
	}

	public void setAttr(AttributeList attList) {
		super.setAttr(attList);

		String data_type = attList.getValue("TYPE");
		try {
			// A missing or non-numeric TYPE is logged and becomes Types.OTHER.
			this.setDataType(Integer.parseInt(data_type));
		} catch (Exception e) {
			cat.error("Invalid data type - " + data_type);
			this.setDataType(Types.OTHER);
		}

		this.setDataTypeName(attList.getValue("TYPENAME"));

		String direction = attList.getValue("DIRECTION");
		try {
			// A missing or non-numeric DIRECTION is logged and becomes Input.
			this.setDirection(Integer.parseInt(direction));
		} catch (Exception e) {
			cat.error("Invalid direction - " + direction);
			this.setDirection(OZProcedureParameter.Input);
		}

		this.setValue(attList.getValue("VALUE"));
		// These flags are set only by a case-insensitive "true"; absent attributes give false.
		this.setIsNull("true".equalsIgnoreCase(attList.getValue("ISNULL")));
		this.setSelected("true".equalsIgnoreCase(attList.getValue("ISSELECTED")));
	}

	public void setParent(OZComponent oz) {
		if (null == oz) {
			// A null parent is rejected outright.
			throw new NullPointerException("Procedure parameter should be a child of procedure data set. ");
		}

		// A parent of any other type is ignored, so nothing is stored or registered.
		if (oz instanceof OZProcedureDataSet) {
			this.procedureDataSet = (OZProcedureDataSet) oz;

			((OZProcedureDataSet) oz).addParameter(this);
		}
	}

	public void endLoading() {

	}

}
