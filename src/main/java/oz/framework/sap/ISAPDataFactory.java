package oz.framework.sap;

import java.util.Hashtable;
import java.util.List;

import oz.dm.meta.OZDataModule;
import oz.util.OZAttributeList;

/**
 * Reads function meta data from a SAP system for the designer (OZDataFactory).
 */
public interface ISAPDataFactory {
	/** Returns the names of the functions of the destination that match functionName. */
	List getFunctions(OZDataModule dataModule, String destName, String functionName) throws Exception;

	/** Fills parameterLists and parameterMetaData with the parameters of the function. */
	void getFunctionParameters(OZDataModule dataModule, String destName, String functionName,
			OZAttributeList[] parameterLists, Hashtable[] parameterMetaData) throws Exception;

	/** Returns the fields of a TABLES parameter of the function. */
	OZAttributeList getTableParameters(OZDataModule dataModule, String destName, String functionName,
			String parameterName) throws Exception;
}
