package oz.dm.meta;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import oz.dm.meta.cq.OZClearQuestDataSet;
import oz.dm.meta.cq.OZClearQuestFilter;
import oz.dm.meta.cq.OZClearQuestSortOption;
import oz.dm.meta.cq.OZClearQuestStore;
import oz.server.ResourceManager;

/**
 * Makes the component of each element of a data module definition (.odi). The tags are those
 * of the 2.5 data modules that the 2.5 to 3.0 converter carries over (OZDATAMODULE, OZQUERY,
 * DATAFIELD, PARAMFIELD, CALCULATEFIELD, OZUDSTORE, OZFILESTORE, OZCSVSET...) and OZDBSTORE; the
 * kinds it doesn't know are named after their class the same way.
 */
public final class OZComponentFactory {

	/** Class id of a store that reads a DTD; OZDTDStore reads an XML schema for any other. */
	private static final int DTD_STORE = 106;
	/**
	 * Class id of a schema store, passed by the OZSCHEMASTORE case.
	 */
	private static final int SCHEMA_STORE = 107;

	/**
	 * Every tag here needs a case in getComponent. A listed tag without one makes getComponent
	 * return null although isDataModuleComponentTag accepts it.
	 */
	private static final String[] TAGS = {
		"OZDATAMODULE",
		// stores
		"OZDBSTORE", "OZUDSTORE", "OZFILESTORE", "OZHTTPSTORE", "OZSHADOWDATAGROUP", "OZDTDSTORE",
		"OZSCHEMASTORE", "OZSAPSTORE", "OZXMLSTORE", "OZMSISTORE", "OZWSSTORE", "OZSOAPSTORE",
		"OZPARAMETERSTORE", "OZINCLUDESTORE", "OZCLEARQUESTSTORE",
		// statements of file and HTTP stores
		"OZFILESTATEMENT", "OZHTTPSTATEMENT",
		// sets
		"OZQUERY", "OZUDSET", "OZCSVSET", "OZXMLSET", "OZSDMSET", "OZPIVOTINGSET", "OZINCLUDESET",
		"OZSHADOWDATASET", "OZSAPSET", "OZXMLEXSET", "OZMSISET", "OZDTDSET", "OZWSSET", "OZMULTISET",
		"OZPROCEDURESET", "OZADOSET", "OZPARAMETERSET", "OZTRANSACTIONSET", "OZCLEARQUESTSET",
		// fields
		"DATAFIELD", "CSVDATAFIELD", "PARAMFIELD", "CALCULATEFIELD", "FORMCALCULATEFIELD",
		"INCLUDEFIELD", "OZDTDFIELD", "XMLEXFIELD", "WSDATAFIELD",
		// the rest
		"OZWSDAC", "WSINPUTFIELD", "OZPROCEDUREPARAMETER", "OZTRANSACTION", "OZTRANSACTIONPARAMETER",
		"OZPREQUERY", "OZPOSTQUERY", "OZSQLACTION", "OZSCRIPTEVENT", "OZCLEARQUESTFILTER",
		"OZCLEARQUESTSORTOPTION",
	};

	/**
	 * Made once from TAGS. Lookups are exact and case-sensitive, so "ozquery" is not found.
	 */
	private static final Set TAG_SET = new HashSet(Arrays.asList(TAGS));

	private OZComponentFactory() {
	}

	/** Whether the element is one of a data module's components. */
	public static boolean isDataModuleComponentTag(String tag) {
		// null is never a component. Vendor names are checked only when no fixed tag matches,
		// because that lookup goes through the resource manager.
		return tag != null && (TAG_SET.contains(tag) || isVendorTag(tag));
	}

	/** A DB store of the older form is named after its vendor (dbconfig.xml), which OZDBMS takes. */
	private static boolean isVendorTag(String tag) {
		// Fetched on each call and not cached here.
		ResourceManager rm = ResourceManager.getInstance();
		// Without a resource manager or a DB config manager no vendor tag is known, so an element
		// of the older DB store form then gives no component.
		return rm != null && rm.getOZDBConfigManager() != null && rm.getOZDBConfigManager().getVendors().containsKey(tag);
	}

	/** A new component for the element, or null when it is none. */
	public static OZComponent getComponent(String tag) {
		// An unknown tag gives null rather than an exception, so callers have to handle null.
		if (!isDataModuleComponentTag(tag))
			return null;
		// Outside TAGS only vendor tags get this far; OZDBMS is given the vendor name as its tag.
		if (!TAG_SET.contains(tag))
			return new OZDBMS(tag);
		// A string switch compares with equals, so it is case-sensitive like TAG_SET.
		switch (tag) {
		case "OZDATAMODULE": return new OZDataModuleImpl();
		// The newer DB store form also goes to OZDBMS, which is given its tag just like the vendor
		// form.
		case "OZDBSTORE": return new OZDBMS(tag);
		case "OZUDSTORE": return new OZUDStore();
		case "OZFILESTORE": return new OZFileStore();
		case "OZHTTPSTORE": return new OZHTTPStore();
		case "OZSHADOWDATAGROUP": return new OZShadowDataStore();
		case "OZDTDSTORE": return new OZDTDStore(DTD_STORE);
		// DTD and schema stores share OZDTDStore; only the class id passed, 106 or 107, tells them
		// apart.
		case "OZSCHEMASTORE": return new OZDTDStore(SCHEMA_STORE);
		case "OZSAPSTORE": return new OZSAPDataStore();
		case "OZXMLSTORE": return new OZXMLExDataStore();
		case "OZMSISTORE": return new OZMSIDataStore();
		case "OZWSSTORE": return new OZWSStore();
		case "OZSOAPSTORE": return new OZSOAPStore();
		case "OZPARAMETERSTORE": return new OZParameterStore();
		case "OZINCLUDESTORE": return new OZIncludeStore();
		case "OZCLEARQUESTSTORE": return new OZClearQuestStore();
		case "OZFILESTATEMENT": return new OZFileStatement();
		case "OZHTTPSTATEMENT": return new OZHTTPStatement();
		case "OZQUERY": return new OZDBQuerySet();
		case "OZUDSET": return new OZUDSet();
		case "OZCSVSET": return new OZCSVSet();
		case "OZXMLSET": return new OZXMLSet();
		case "OZSDMSET": return new OZSDMSet();
		case "OZPIVOTINGSET": return new OZPivotingSet();
		case "OZINCLUDESET": return new OZIncludeSet();
		case "OZSHADOWDATASET": return new OZShadowDataSet();
		case "OZSAPSET": return new OZSAPDataSet();
		case "OZXMLEXSET": return new OZXMLExDataSet();
		case "OZMSISET": return new OZMSIDataSet();
		case "OZDTDSET": return new OZDTDSet();
		case "OZWSSET": return new OZWSSet();
		case "OZMULTISET": return new OZRDBMultiDataSet();
		case "OZPROCEDURESET": return new OZProcedureDataSet();
		case "OZADOSET": return new OZADODataSet();
		case "OZPARAMETERSET": return new OZParameterSet();
		case "OZTRANSACTIONSET": return new OZTransactionSet();
		case "OZCLEARQUESTSET": return new OZClearQuestDataSet();
		// CSV data fields share the plain data field class.
		case "DATAFIELD":
		case "CSVDATAFIELD": return new OZBasicDataField();
		case "PARAMFIELD": return new OZParameterField();
		case "CALCULATEFIELD": return new OZCalculatedField();
		case "FORMCALCULATEFIELD": return new OZCalculatedFieldEx();
		case "INCLUDEFIELD": return new OZIncludeField();
		case "OZDTDFIELD": return new OZDTDField();
		case "XMLEXFIELD": return new OZXMLExField();
		case "WSDATAFIELD": return new OZWSDataField();
		case "OZWSDAC": return new OZWSDAC();
		case "WSINPUTFIELD": return new OZWSInputField();
		case "OZPROCEDUREPARAMETER": return new OZProcedureParameter();
		case "OZTRANSACTION": return new OZTransaction();
		case "OZTRANSACTIONPARAMETER": return new OZTransactionParameter();
		case "OZPREQUERY": return new OZPreQuery();
		case "OZPOSTQUERY": return new OZPostQuery();
		case "OZSQLACTION": return new OZSQLAction();
		case "OZSCRIPTEVENT": return new OZScriptEvent();
		case "OZCLEARQUESTFILTER": return new OZClearQuestFilter();
		case "OZCLEARQUESTSORTOPTION": return new OZClearQuestSortOption();
		// Reached only by a tag in TAGS that has no case here.
		default: return null;
		}
	}
}
