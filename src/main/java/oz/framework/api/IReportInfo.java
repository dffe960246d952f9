package oz.framework.api;

/**
 * A report added to a report bundle (OZDMaker / Module.addReport): its parameters, ODI parameters,
 * properties and links are given through this view.
 */
public interface IReportInfo {
	/** Adds a URL of the report. */
	void addURL(String url);

	/** Adds URLs of the report. */
	void addURL(String[] urls);

	/** Adds a form parameter of the report. */
	void addParameter(String name, String value);

	/** Adds a parameter of the named data module (ODI) of the report. */
	void addODIParameter(String odiName, String paramName, String paramValue);

	/** Adds a report property. */
	void addProperties(String key, String value);

	/** Links a data module of the report to a framework URL, shown under dispName. */
	void addFrameworkURL(String key, String link, String dispName);
}
