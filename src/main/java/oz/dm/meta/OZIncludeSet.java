/*
 * Groups the include fields of a data model's include set and carries metadata only. setParent
 * stores the owning data store and registers this set with the data module. Once loading ends,
 * endLoading copies the collected fields into a typed array for getIncludeFields. bind does
 * nothing, and bindORGRealTimeForShadow always throws.
 */
package oz.dm.meta;

import com.ralreto.jdbc.OZResultSet;

import java.io.PrintStream;

import org.xml.sax.AttributeList;

import oz.dm.OZBindException;
import oz.dm.hc.HCDataSet;
import oz.dm.intermediate.IDataModule;
import oz.framework.policy.ExceptionFactory;

/*------------------------------------------------------------------------------
    DataSet class for "<OZINCLUDESET>" tag at animator data model (ODI file).
------------------------------------------------------------------------------*/

public class OZIncludeSet extends OZAbstractDataSet {
	
	private OZIncludeField[] includeFields;
	
	@Override
	public void setAttr(AttributeList atlist) {
		super.setAttr(atlist);
	}

	@Override
	public void _write(PrintStream ps)
	{
		ps.println("  <OZIncludeSet> [NAME:"+getName()+"]");
		for(int i=0; i<dataFields.length; i++)
			dataFields[i]._write(ps);
		ps.println("  </OZIncludeSet>");
	}


	@Override
	public final String getName() {
		return "includeSet";
	}

	@Override
	public void bind(IDataModule dm) throws OZBindException {
		return;		
	}

	@Override
	public void setParent(OZComponent parent) {
		// Throws ClassCastException if the parent is not an OZDataStore.
		dataStore = (OZDataStore) parent;
		getDataModule().setIncludeSet(this);
	}

	public HCDataSet bindORGRealTimeForShadow(OZResultSet orgRs)
		throws OZBindException {
		throw ExceptionFactory.createBindException("unsupported");
	}

	@Override
	public int getODI_ClassID() {
		return 208;
	}
	
		@Override
		public void endLoading() {
			// getIncludeFields returns null until this has run.
			includeFields = new OZIncludeField[_dataFlds.size()];
			_dataFlds.copyInto(includeFields);
		}
		
		public OZIncludeField[] getIncludeFields() {
			return includeFields;		
		}
	
}
