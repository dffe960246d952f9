/*
 * Exposes an OZXMLExDataSet to Rhino scripts. Under Rhino's naming rules, the jsGet_/jsSet_ pairs
 * become script properties and the jsFunction_ methods become script functions, each forwarding to
 * the wrapped data set. jsConstructor stores that data set, so it must run before any member is
 * used. Methods that return related objects ask the data module's script module for its Event,
 * which builds a wrapper using that module's context and scope; if anything throws, they return
 * null.
 */
package oz.script.js.wrapper;

import oz.dm.meta.OZDataModule;
import oz.dm.meta.OZDataSet;
import oz.dm.meta.OZDataStore;
import oz.dm.meta.OZField;
import oz.dm.meta.OZScriptModule;
import oz.dm.meta.OZXMLExDataSet;
import oz.script.js.Event;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptableObject;

public class This_XMLExDataSet extends ScriptableObject
{
	private OZXMLExDataSet dataSet = null;
	public This_XMLExDataSet() {}
	public String getClassName() {return "This_XMLExDataSet";}
	/**
	 * A value that is not an OZXMLExDataSet makes this cast throw a ClassCastException.
	 */
	public void jsConstructor(Object obj)
	{
		dataSet = (OZXMLExDataSet)obj;
	}
	public int jsGet_ConcurrentFetchSize()
	{
		return dataSet.getConcurrentFetchSize();
	}
	public void jsSet_ConcurrentFetchSize(int value)
	{
		dataSet.setConcurrentFetchSize(value);
	}
	public int jsGet_ConcurrentFirstRow()
	{
		return dataSet.getConcurrentFirstRow();
	}
	public void jsSet_ConcurrentFirstRow(int value)
	{
		dataSet.setConcurrentFirstRow(value);
	}
	public boolean jsGet_Hidden()
	{
		return dataSet.getHidden();
	}
	public void jsSet_Hidden(boolean value)
	{
		dataSet.setHidden(value);
	}
	/**
	 * Script property names differ from the data set accessors: BaseXPath maps to BASEXPATH,
	 * UseOZScript to USESCRIPT, BaseXPathCondition to CONDITION, and the two flush flags to
	 * FlushOnStart and FlushOnEnd.
	 */
	public String jsGet_BaseXPath()
	{
		return dataSet.getBASEXPATH();
	}
	public void jsSet_BaseXPath(String value)
	{
		dataSet.setBASEXPATH(value);
	}
	public String jsGet_UseOZScript()
	{
		return dataSet.getUSESCRIPT();
	}
	public void jsSet_UseOZScript(String value)
	{
		dataSet.setUSESCRIPT(value);
	}
	public String jsGet_BaseXPathCondition()
	{
		return dataSet.getCONDITION();
	}
	public void jsSet_BaseXPathCondition(String value)
	{
		dataSet.setCONDITION(value);
	}
	public boolean jsGet_FlushDataBeforeBinding()
	{
		return dataSet.getFlushOnStart();
	}
	public void jsSet_FlushDataBeforeBinding(boolean value)
	{
		dataSet.setFlushOnStart(value);
	}
	public boolean jsGet_FlushDataAfterBinding()
	{
		return dataSet.getFlushOnEnd();
	}
	public void jsSet_FlushDataAfterBinding(boolean value)
	{
		dataSet.setFlushOnEnd(value);
	}
	//	Methods
	public Object jsFunction_GetDataModule()
	{
		try
		{
			OZDataModule dataModule = dataSet.getDataModule();
			OZScriptModule scriptModule = dataModule.getScriptModule();
			return scriptModule.getEvent().createWrapperClass(dataModule.getJavaScriptEventID(), dataModule, scriptModule.getContext(), scriptModule.getScriptableObject());
		}
		catch(Exception err) { return null; }
	}
	public String jsFunction_GetName()
	{
		return dataSet.getName();
	}
	public Object jsFunction_GetDataStore()
	{
		try
		{
			OZDataModule dataModule = dataSet.getDataModule();
			// The store comes from the data set, but the script module still comes from the data
			// set's data module.
			OZDataStore dataStore = dataSet.getDataStore();
			OZScriptModule scriptModule = dataModule.getScriptModule();
			return scriptModule.getEvent().createWrapperClass(dataStore.getJavaScriptEventID(), dataStore, scriptModule.getContext(), scriptModule.getScriptableObject());
		}
		catch(Exception err) { return null; }
	}
	public String jsFunction_GetMasterDataSetName()
	{
		return dataSet.getMasterSetName();
	}
	public boolean jsFunction_IsMasterDataSet()
	{
		return dataSet.isMaster();
	}
	public Object[] jsFunction_GetDetailDataSets()
	{
		try
		{
			OZScriptModule scriptModule = dataSet.getDataModule().getScriptModule();
			Event event = scriptModule.getEvent();
			OZDataSet[] rsDets = dataSet.getDetailSets();
			int len = rsDets.length;
			int len2 = 0;
			// The first pass counts detail sets with a non-zero script event ID, so the result has
			// no empty slots; sets with ID 0 get no wrapper.
			for(int i=0; i<len; i++) if(rsDets[i].getJavaScriptEventID() != 0) len2 += 1;
			int iPos = 0;
			Object[] arrWrapper = new Object[len2];
			// The second pass fills the array in order, with iPos as the next free slot; for
			// detail IDs 5, 0 and 7, len2 is 2 and the result holds the wrappers for 5 and 7.
			for(int i=0; i<len; i++)
			{
				if(rsDets[i].getJavaScriptEventID() == 0) continue;
				arrWrapper[iPos] = event.createWrapperClass(rsDets[i].getJavaScriptEventID(), rsDets[i], scriptModule.getContext(), scriptModule.getScriptableObject());
				iPos += 1;
			}
			return arrWrapper;
		}
		catch(Exception err) { return null; }
	}
	public NativeArray jsFunction_GetDataFieldNames()
	{
		// There is no try here, so exceptions reach the script; names keep field order, and an
		// empty field list gives an empty array.
		OZField[] fields = dataSet.getDataFields();
		int len = fields.length;
		String[] fieldNames = new String[len];
		for(int i=0; i<len; i++)
		{
			fieldNames[i] = fields[i].getFieldName();
		}
		return new NativeArray(fieldNames);
	}
	public Object jsFunction_GetField(String fieldName)
	{
		try
		{
			OZDataModule dataModule = dataSet.getDataModule();
			OZField field = dataSet.getField(fieldName);
			OZScriptModule scriptModule = dataModule.getScriptModule();
			Event event = scriptModule.getEvent();
			// the wrapper type depends on the field type
			if(field.getType() == 2)
			{
				return event.createWrapperClass(4001, field, scriptModule.getContext(), scriptModule.getScriptableObject());
			}
			else
			{
				return event.createWrapperClass(4003, field, scriptModule.getContext(), scriptModule.getScriptableObject());
			}
		}
		catch(Exception err) { return null; }
	}
}
