/*
 * Describes one data set of a DTD-based store: setParent registers it with both the data module
 * and its OZDTDStore, setAttr reads the MASTERSET attribute into masterName, and getResultSet asks
 * the store's OZDTDImplement for rows.
 */
package oz.dm.meta;

import org.xml.sax.AttributeList;

import oz.uds.OZMSIResultSet;

public class OZDTDSet extends OZMSIDataSet
{
	private String masterName;

	public String getMasterName()
	{
		return masterName;
	}

	public void setMasterName(String value)
	{
		masterName = value;
	}

	private OZDTDImplement dtdImplement;
  public OZMSIResultSet getResultSet(String MasterName)
  {
		// The implementation is looked up on each call from dataStore, which setParent set to the
		// owning OZDTDStore.
		dtdImplement = ((OZDTDStore)dataStore).getDTDImplement();
    return dtdImplement.getResultSet(MasterName);
  }

	public OZDTDSet[] getDTDDetailSets()
	{
		OZDTDSet[] array = new OZDTDSet[detailSets.size()];
		detailSets.copyInto(array);
		return array;
	}

	/**
	 * @see oz.dm.meta.OZComponent#setParent(OZComponent)
	 */
	public void setParent(OZComponent parent)
	{
		dataStore = (OZDataStore)parent;

		getDataModule().addDataSet(this);
		((OZDTDStore)parent).addDataSet(this);
	}

	/**
	 * @see oz.dm.meta.OZDataSet#setAttr(AttributeList)
	 */
	public void setAttr(AttributeList atts)
	{
		super.setAttr(atts);

		masterName = atts.getValue("MASTERSET");
	}

	/**
	 * @see oz.dm.meta.OZComponent#getJavaScriptEventID()
	 */
	public int getJavaScriptEventID()
	{
		return 0;
	}
}
