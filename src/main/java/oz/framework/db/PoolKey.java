/*
 * Holds a pool key string and a useProperty flag, with plain accessors and a toString such as
 * "[key=k1,useProperty=true]".
 */
package oz.framework.db;

public class PoolKey {

	private String key;

	private boolean useProperty;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public boolean getUseProperty() {
		return useProperty;
	}

	public void setUseProperty(boolean useProperty) {
		this.useProperty = useProperty;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("[key="+key);
		sb.append(",useProperty="+useProperty+"]");
		return sb.toString();
	}
}
