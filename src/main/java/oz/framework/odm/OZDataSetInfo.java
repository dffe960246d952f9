/*
 * Holds the settings of one data set: its name, service type, use and exportable flags, field list
 * and maximum row count. All of these are fixed by the constructor, and the class has no setters.
 */
package oz.framework.odm;

import oz.util.OZAttributeList;

public class OZDataSetInfo {
	private String dataSetName = null;
	private boolean use = false;
	private OZAttributeList dataSetFields = null;

	public static final String OZODIITEM = "ODI";
	public static final String OZDATASERVICE = "DataService";
	public static final String OZFXITEM = "FXData";

	private int maxRowCount = 0;
	private boolean exportable = true;
	private String dataSetServiceType = null;

	/**
	 * Stores the arguments as given, without checks, so the field list object is the one the
	 * caller passed in.
	 */
	public OZDataSetInfo(String name, String dataSetServiceType, boolean use, boolean exportable,
			OZAttributeList dataSetFields, int maxRowCount) {
		this.dataSetName = name;
		this.use = use;
		this.dataSetFields = dataSetFields;
		this.dataSetServiceType = dataSetServiceType;
		this.exportable = exportable;
		this.maxRowCount = maxRowCount;
	}
	
	public boolean getUse() {
		return use;
	}

	public String getDataSetName() {
		return dataSetName;
	}
	

	public OZAttributeList getDataSetFields() {
		return dataSetFields;
	}

	public int getMaxRowCount() {
		return maxRowCount;
	}

	public String getDataSetServiceType() {
		return dataSetServiceType;
	}

	public boolean getExportable() {
		return exportable;
	}

	
	
}
