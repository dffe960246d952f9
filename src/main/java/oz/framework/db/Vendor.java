/*
 * Holds one database vendor's settings, which loadPools looks up by uppercased name and passes to
 * ConnectionPoolLoader: formats for the driver, URL and key, a map of PoolKey items, string maps
 * for field-type conversion and extra info, a handler class name, a parameter marker, and paired
 * expression maps. Every map is made in the constructor and returned as the live object, so
 * callers' changes go into the vendor.
 */
package oz.framework.db;

import java.util.HashMap;

public class Vendor {
	//property
	private String name;

	private String driverFormat;

	private String urlFormat;

	private String keyFormat;

	private HashMap items;

	public Vendor() {
		this.items = new HashMap();
		this.fieldTypeConv = new HashMap();
		this.addInfo = new HashMap();
		this.expression = new HashMap[2];
		this.expression[0] = new HashMap();
		this.expression[1] = new HashMap();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDriverFormat() {
		return driverFormat;
	}

	public void setDriverFormat(String driverFormat) {
		this.driverFormat = driverFormat;
	}

	public String getURLFormat() {
		return urlFormat;
	}

	public void setURLFormat(String urlFormat) {
		this.urlFormat = urlFormat;
	}

	public String getKeyFormat() {
		return keyFormat;
	}

	public void setKeyFormat(String keyFormat) {
		this.keyFormat = keyFormat;
	}

	public HashMap getItems() {
		return items;
	}

	public PoolKey getItem(String name) {
		return (PoolKey) items.get(name);
	}

	public void addItem(PoolKey item) {
		// Items are stored under their own key, so adding one whose key is already present
		// replaces the old one.
		items.put(item.getKey(), item);
	}

	private String handlerClass = "com.ralreto.db.OZGeneralHandler";

	public String getHandlerClass() {
		return handlerClass;
	}

	public void setHandlerClass(String str) {
		handlerClass = str;
	}

	/**
	 * Defaults to "?" until set.
	 */
	private String paramFlag = "?";

	public String getParamFlag() {
		return paramFlag;
	}

	public void setParamFlag(String str) {
		paramFlag = str;
	}

	private HashMap fieldTypeConv;

	public HashMap getFieldTypeConv() {
		return fieldTypeConv;
	}

	public void addFieldTypeConv(String aKey, String aValue) {
		fieldTypeConv.put(aKey, aValue);
	}

	public String getFieldTypeConv(String aKey) {
		Object ob = fieldTypeConv.get(aKey);
		// A missing key gives an empty string instead of null; getAddInfo works the same way.
		return (ob == null ? "" : ob.toString());
	}

	private HashMap addInfo;

	public HashMap getAddInfo() {
		return addInfo;
	}

	public void addAddInfo(String aKey, String aValue) {
		addInfo.put(aKey, aValue);
	}

	public String getAddInfo(String aKey) {
		Object ob = addInfo.get(aKey);
		return (ob == null ? "" : ob.toString());
	}

	private boolean supportFunction = false;

	// expression[0], expression[1]은 같은 "KeyN" 키로 값을 짝지어 저장한다.
	private HashMap[] expression;

	public void setSupportFunction(boolean val) {
		this.supportFunction = val;
	}

	public boolean getSupportfunction() {
		return this.supportFunction;
	}

	public HashMap[] getExpression() {
		return expression;
	}

	public void addExpression(String aKey, String aValue) {
		// The index comes from the current size of the first map. Example: the first call stores
		// under "Key0" and the second under "Key1" in both maps.
		String tempKey = "Key" + expression[0].size();
		expression[0].put(tempKey, aKey); //이스케이핑
		expression[1].put(tempKey, aValue); //치완문자
	}

	@Override
	public String toString() {
		// Lists the fields one per line with the platform line separator. The URL format and
		// expressions are not included, and any exception leaves whatever text was built so far.
		StringBuffer sb = new StringBuffer();
		try {
			String NL = System.getProperty("line.separator");
			sb.append(NL);
			sb.append("          Vendor Name          : " + name + NL);
			sb.append("                 Driver Format : " + driverFormat + NL);
			sb.append("                 Key Format    : " + keyFormat + NL);
			sb.append("                 HandlerClass  : " + handlerClass + NL);
			sb.append("                 ParamFlag     : " + paramFlag + NL);
			sb.append("                 ITEMS         : " + this.items.toString() + NL);
			sb.append("                 FieldTypeConv : " + this.fieldTypeConv.toString() + NL);
			sb.append("                 Support Fun.  : " + this.supportFunction + NL);
			sb.append("                 AddInfo       : " + this.addInfo.toString() + NL);
		} catch (Exception e) {
		}
		return sb.toString();
	}

}
