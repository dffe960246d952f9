package oz.framework.cp.client;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import oz.framework.api.IReportInfo;
import oz.util.StringUtil2;

/**
 * Collects report name, parameters, properties and URLs for a report request. All collections are
 * created in the constructor, so they are never null.
 */
public class OZReportInfo implements IReportInfo {
	private String itemName;
	private String categoryName;
	private String displayName;

	private Hashtable formParameters;

	private Hashtable odiParameters;

	private Hashtable properties;

	private Hashtable frameworkUrls;

	private List urls;

	private boolean sdmSave = true;

	private Hashtable resultXml = null;

	protected OZReportInfo(String categoryName, String itemName) {
		this.categoryName = categoryName;
		this.itemName = itemName;
		// Drops one trailing slash so that, for example, "sales/" and "sales" name the same
		// category. Only one slash is removed, and setCategoryName does not normalize at all.
		if (this.categoryName != null && this.categoryName.endsWith("/")) {
			this.categoryName = this.categoryName.substring(0, this.categoryName.length() - 1);
		}
		this.formParameters = new Hashtable();
		this.odiParameters = new Hashtable();
		this.properties = new Hashtable();
		this.urls = new Vector();
		this.frameworkUrls = new Hashtable();
	}

	protected boolean isSDMSave() {
		return sdmSave;
	}

	protected void setSDMSave(boolean save) {
		sdmSave = save;
	}

	protected void setResultXML(Hashtable xml) {
		resultXml = xml;
	}

	protected Hashtable getResultXML() {
		return resultXml;
	}

	/**
	 * @return Returns the itemName.
	 */
	public String getItemName() {
		return itemName;
	}

	/**
	 * @param itemName
	 *            The itemName to set.
	 */
	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	/**
	 * @return Returns the categoryName.
	 */
	public String getCategoryName() {
		return categoryName;
	}

	/**
	 * @param categoryName
	 *            The categoryName to set.
	 */
	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	/**
	 * @return Returns the displayName.
	 */
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * @param displayName
	 *            The displayName to set.
	 */
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * add URL paramete to display
	 */
	public void addURL(String[] urls) {
		// A null array adds nothing instead of throwing.
		int count = null == urls ? 0 : urls.length;

		for (int i = 0; i < count; i++) {
			this.urls.add(urls[i]);
		}
	}

	/**
	 * add URL paramete to display
	 */
	public void addURL(String url) {
		urls.add(url);
	}

	/**
	 * add form parameter to report
	 */
	public void addParameter(String name, String value) {
		// Names are checked, but values may be null. Hashtable throws NullPointerException on a
		// null value.
		if (StringUtil2.isNullOrEmpty(name)) {
			throw new IllegalArgumentException("Parameter name should not be null. ");
		}
		formParameters.put(name, value);
	}

	/**
	 * add parameter to a single odi report
	 */
	public void addODIParameter(String odiName, String paramName, String paramValue) {
		if (StringUtil2.isNullOrEmpty(odiName)) {
			throw new IllegalArgumentException("ODI name should not be null. ");
		}
		if (StringUtil2.isNullOrEmpty(paramName)) {
			throw new IllegalArgumentException("Parameter name should not be null. ");
		}
		// Strips ".odi" so that "a.odi" and "a" share one parameter table.
		// getODIParameters(String) does not strip the suffix, so it must be called with the bare
		// name.
		odiName = StringUtil2.removeSuffix(odiName, ".odi");
		Map innerTable = null;
		// The inner table is created on first use. Later calls for the same ODI add to it, and a
		// repeated parameter name overwrites the earlier value.
		if (!odiParameters.containsKey(odiName)) {
			odiParameters.put(odiName, new Hashtable());
		}
		innerTable = (Map) odiParameters.get(odiName);
		innerTable.put(paramName, paramValue);
	}

	/**
	 * add extra properties to report server
	 */
	public void addProperties(String key, String value) {
		if (StringUtil2.isNullOrEmpty(key)) {
			throw new IllegalArgumentException("Properties key should not be null. ");
		}
		properties.put(key, value);
	}

	/**
	 * @return Returns the parameters.
	 */
	protected Hashtable getFormParameters() {
		return formParameters;
	}

	protected List getURLs() {
		return urls;
	}

	/**
	 * @return Returns the parameters.
	 */
	protected Hashtable getODIParameters() {
		return odiParameters;
	}

	/**
	 * @return Returns the parameters of the given odi.
	 */
	protected Hashtable getODIParameters(String odiName) {
		return (Hashtable) odiParameters.get(odiName);
	}

	/**
	 * @return Returns the value of the given property.
	 */
	protected String getPropertiesValue(String propKey) {
		return (String) properties.get(propKey);
	}

	/**
	 * Each key maps to a pair: index 0 holds the link and index 1 the display name. Calling again
	 * with the same key overwrites both entries in the existing pair.
	 */
	public void addFrameworkURL(String key, String link, String dispName) {
		if (!frameworkUrls.containsKey(key))
			frameworkUrls.put(key, new String[2]);
		((String[]) frameworkUrls.get(key))[0] = link;
		((String[]) frameworkUrls.get(key))[1] = dispName;

	}

	/**
	 * Returns the live table, so changes made by the caller affect this object.
	 */
	public Hashtable getFrameworkURL() {
		return frameworkUrls;
	}

}
