/*
 * Exposes an OZShadowDataSet to Rhino scripts, following Rhino's naming rule that jsGet_/jsSet_
 * pairs become script properties and jsFunction_ methods become script functions. Property
 * accessors pass straight through to the wrapped data set. Functions that hand back related
 * objects (data module, data store, detail sets, fields) build them with the Event of the data
 * module's script module, passing that module's context and scope. jsConstructor must run before
 * any other member, since every call goes through the wrapped field.
 */
package oz.script.js.wrapper;

import oz.dm.meta.OZDataModule;
import oz.dm.meta.OZDataSet;
import oz.dm.meta.OZDataStore;
import oz.dm.meta.OZField;
import oz.dm.meta.OZScriptModule;
import oz.dm.meta.OZShadowDataSet;
import oz.script.js.Event;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptableObject;

/**
 * JavaScript This Wrapper Class of Shadow Data Set
 */
public class This_ShadowDataSet extends ScriptableObject
{
	/**
	 * Assigned only in jsConstructor; any accessor called before that dereferences null.
	 */
	private OZShadowDataSet shadowDataSet = null;
	
	public String getClassName()
	{
		return "This_ShadowDataSet";
	}
	
	public void jsConstructor(Object object)
	{
		// The cast throws ClassCastException if the script engine passes anything other than an
		// OZShadowDataSet.
		shadowDataSet = (OZShadowDataSet) object;
	}
	
	// Get Concurrent Fetch Size
	public int jsGet_ConcurrentFetchSize()
	{
		return shadowDataSet.getConcurrentFetchSize();
	}
	
	// Set Concurrent Fetch Size
	public void jsSet_ConcurrentFetchSize(int size)
	{
		shadowDataSet.setConcurrentFetchSize(size);
	}

	// Get Concurrent First Row
	public int jsGet_ConcurrentFirstRow()
	{
		return shadowDataSet.getConcurrentFirstRow();
	}

	// Set Concurrent First Row
	public void jsSet_ConcurrentFirstRow(int firstRow)
	{
		shadowDataSet.setConcurrentFirstRow(firstRow);
	}
	
	// Get Hidden
	public boolean jsGet_Hidden()
	{
		return shadowDataSet.getHidden();
	}
	
	// Set Hidden
	public void jsSet_Hidden(boolean hidden)
	{
		shadowDataSet.setHidden(hidden);
	}

	// Get Max Row Count
	public int jsGet_MaxRowCount()
	{
		return shadowDataSet.getMaxRow();
	}

	// Set Max Row Count
	public void jsSet_MaxRowCount(int maxRow)
	{
		shadowDataSet.setMaxRow(maxRow);
	}
	
	// Get Command
	public String jsGet_Command()
	{
		// The property is read through GetText but written through setQuery, so the getter and
		// setter are two different calls on the data set.
		return shadowDataSet.GetText();
	}

	// Set Command
	public void jsSet_Command(String command)
	{
		shadowDataSet.setQuery(command);
	}

	// Get Flush Data Before Binding
	public boolean jsGet_FlushDataBeforeBinding()
	{
		return shadowDataSet.getFlushOnStart();
	}
	
	// Set Flush Data Before Binding
	public void jsSet_FlushDataBeforeBinding(boolean flush)
	{
		shadowDataSet.setFlushOnStart(flush);
	}

	// Get Flush Data After Binding
	public boolean jsGet_FlushDataAfterBinding()
	{
		return shadowDataSet.getFlushOnEnd();
	}

	// Set Flush Data After Binding
	public void jsSet_FlushDataAfterBinding(boolean flush)
	{
		shadowDataSet.setFlushOnEnd(flush);
	}

	// Get DataModule Object
	public Object jsFunction_GetDataModule()
	{
		// Any exception along the chain, such as a null data module or script module, becomes a
		// null result for the script instead of a thrown error.
		try
		{
			OZDataModule dataModule = shadowDataSet.getDataModule();
			OZScriptModule scriptModule = dataModule.getScriptModule();
			Event event = scriptModule.getEvent();

			return event.createWrapperClass(dataModule.getJavaScriptEventID(), dataModule, scriptModule.getContext(), scriptModule.getScriptableObject());
		}
		catch(Exception e)
		{
			return null;
		}
	}

	// Get Name
	public String jsFunction_GetName()
	{
		return shadowDataSet.getName();
	}

	// Get DataStore Object
	public Object jsFunction_GetDataStore()
	{
		try
		{
			OZDataModule dataModule = shadowDataSet.getDataModule();
			// The store is wrapped under its own event ID but with the data module's script
			// context and scope.
			OZDataStore dataStore = shadowDataSet.getDataStore();
			OZScriptModule scriptModule = dataModule.getScriptModule();
			Event event = scriptModule.getEvent();

			return event.createWrapperClass(dataStore.getJavaScriptEventID(), dataStore, scriptModule.getContext(), scriptModule.getScriptableObject());
		}
		catch(Exception e)
		{
			return null;
		}
	}

	// Get Master DataSet Name
	public String jsFunction_GetMasterDataSetName()
	{
		return shadowDataSet.getMasterSetName();
	}
	
	// Is Master DataSet?
	public boolean jsFunction_IsMasterDataSet()
	{
		return shadowDataSet.isMaster();
	}
	
	// Get Detail DataSet Objects
	public Object[] jsFunction_GetDetailDataSets()
	{
		try
		{
			OZDataModule dataModule = shadowDataSet.getDataModule();
			OZScriptModule scriptModule = dataModule.getScriptModule();
			Event event = scriptModule.getEvent();

			OZDataSet[] dataSets = shadowDataSet.getDetailSets();
			
			// The first pass counts only detail sets whose event ID is non-zero, so the result
			// array has exactly that length.
			int size = dataSets.length;
			int count = 0;
			for(int i=0; i<size; i++)
				if(dataSets[i].getJavaScriptEventID() != 0)
					count++;
			
			Object[] retObject = new Object[count];
			// j moves forward only for kept sets, so the output stays dense; with IDs {5, 0, 7},
			// count is 2 and slots 0 and 1 hold the wrappers for the first and third sets.
			for(int i=0, j=0; i<size; i++)
			{
				if(dataSets[i].getJavaScriptEventID() != 0)
				{
					retObject[j] = event.createWrapperClass(dataSets[i].getJavaScriptEventID(), dataSets[i], scriptModule.getContext(), scriptModule.getScriptableObject());
					j++;
				}
			}
			return retObject;
		}
		catch(Exception e)
		{
			// Scripts get null on failure, for example when getDetailSets returns null; they get
			// an empty array when no detail set has a non-zero ID.
			return null;
		}
	}
	
	// Get Data Field Names
	public NativeArray jsFunction_GetDataFieldNames()
	{
		OZField[] fields = shadowDataSet.getDataFields();
		// Names keep the order of getDataFields; an empty field list gives an empty script array.
		String str[] = new String[fields.length];
		for(int i=0; i<str.length; i++)
			str[i] = fields[i].getFieldName();

		return new NativeArray(str);
	}
	
	// Get Field Object
	// Fields of type 2 are wrapped with ID 4001, all others with ID 4002.
	public Object jsFunction_GetField(String fieldName)
	{
		try
		{
			OZDataModule dataModule = shadowDataSet.getDataModule();
			// If the lookup gives back null, the getType call below throws, and the catch turns
			// that into a null result.
			OZField field = shadowDataSet.getField(fieldName);
			OZScriptModule scriptModule = dataModule.getScriptModule();
			Event event = scriptModule.getEvent();
			
			if(field.getType() == 2)
				return event.createWrapperClass(4001, field, scriptModule.getContext(), scriptModule.getScriptableObject());
			else
				return event.createWrapperClass(4002, field, scriptModule.getContext(), scriptModule.getScriptableObject());
		}
		catch(Exception e)
		{
			return null;
		}
	}
}
