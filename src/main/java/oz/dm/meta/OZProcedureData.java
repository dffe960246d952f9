package oz.dm.meta;

/** One output parameter of a stored procedure call: its name, java.sql.Types code and value. */
public class OZProcedureData {

	private String name;
	private int type;
	private Object data;
	/**
	 * Starts as true, and setData alone doesn't clear it, so a value needs setNull(false) as well.
	 */
	private boolean isNull = true;

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public void setData(Object data) {
		this.data = data;
	}

	/** The value as the driver gave it (String, Long, byte[], Blob...). */
	public Object getData() {
		return data;
	}

	public void setNull(boolean isNull) {
		this.isNull = isNull;
	}

	public boolean isNull() {
		return isNull;
	}
}
