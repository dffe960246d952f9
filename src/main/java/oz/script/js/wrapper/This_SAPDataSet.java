package oz.script.js.wrapper;

import oz.dm.meta.OZDataModule;
import oz.dm.meta.OZDataSet;
import oz.dm.meta.OZDataStore;
import oz.dm.meta.OZField;
import oz.dm.meta.OZSAPDataSet;
import oz.dm.meta.OZScriptModule;
import oz.script.js.Event;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptableObject;

/**
 * JavaScript This Wrapper Class of SAP Data Set
 */
public class This_SAPDataSet extends ScriptableObject
{
	/**
	 * Set only by jsConstructor, so until the script engine constructs this wrapper every accessor
	 * below throws NullPointerException.
	 */
	private OZSAPDataSet sapDataSet = null;
	
	public String getClassName()
	{
		return "This_SAPDataSet";
	}
	
	public void jsConstructor(Object object)
	{
		// The cast throws ClassCastException for any other type, so the engine must pass an
		// OZSAPDataSet here.
		sapDataSet = (OZSAPDataSet) object;
	}
	
	// Get Concurrent Fetch Size
	public int jsGet_ConcurrentFetchSize()
	{
		return sapDataSet.getConcurrentFetchSize();
	}
	
	// Set Concurrent Fetch Size
	public void jsSet_ConcurrentFetchSize(int size)
	{
		sapDataSet.setConcurrentFetchSize(size);
	}

	// Get Concurrent First Row
	public int jsGet_ConcurrentFirstRow()
	{
		return sapDataSet.getConcurrentFirstRow();
	}

	// Set Concurrent First Row
	public void jsSet_ConcurrentFirstRow(int firstRow)
	{
		sapDataSet.setConcurrentFirstRow(firstRow);
	}
	
	// Get Hidden
	public boolean jsGet_Hidden()
	{
		return sapDataSet.getHidden();
	}
	
	// Set Hidden
	public void jsSet_Hidden(boolean hidden)
	{
		sapDataSet.setHidden(hidden);
	}

	// Get Function Type
	public String jsGet_FunctionType()
	{
		return sapDataSet.getFunctionType();
	}

	// Set Function Type
	public void jsSet_FunctionType(String type)
	{
		sapDataSet.setFunctionType(type);
	}

	// Get Function Name
	public String jsGet_FunctionName()
	{
		return sapDataSet.getFunctionName();
	}

	// Set Function Name
	public void jsSet_FunctionName(String name)
	{
		sapDataSet.setFunctionName(name);
	}

	// Get Mapping Key
	public String jsGet_MappingKey()
	{
		return sapDataSet.getMappingKey();
	}

	// Set Mapping Key
	public void jsSet_MappingKey(String key)
	{
		// The script property MappingKey maps onto setMapplingKey; keep that spelling as it
		// stands.
		sapDataSet.setMapplingKey(key);
	}

	// Get Flush Data Before Binding
	public boolean jsGet_FlushDataBeforeBinding()
	{
		// The script name FlushDataBeforeBinding maps onto the data set's flush-on-start flag.
		return sapDataSet.getFlushOnStart();
	}
	
	// Set Flush Data Before Binding
	public void jsSet_FlushDataBeforeBinding(boolean flush)
	{
		sapDataSet.setFlushOnStart(flush);
	}

	// Get Flush Data After Binding
	public boolean jsGet_FlushDataAfterBinding()
	{
		// The script name FlushDataAfterBinding maps onto the data set's flush-on-end flag.
		return sapDataSet.getFlushOnEnd();
	}
	
	// Set Flush Data After Binding
	public void jsSet_FlushDataAfterBinding(boolean flush)
	{
		sapDataSet.setFlushOnEnd(flush);
	}
	
	// Get Data Module
	public Object jsFunction_GetDataModule()
	{
		// Any exception on the way, such as a missing data module or script module, is swallowed
		// and the script receives null.
		try
		{
			OZDataModule dataModule = sapDataSet.getDataModule();
			OZScriptModule scriptModule = dataModule.getScriptModule();
			Event event = scriptModule.getEvent();

			// The wrapper type is chosen by the module's own JavaScript event ID, not fixed by
			// this class.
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
		return sapDataSet.getName();
	}
	
	// Get DataStore Object
	public Object jsFunction_GetDataStore()
	{
		try
		{
			OZDataModule dataModule = sapDataSet.getDataModule();
			OZDataStore dataStore = sapDataSet.getDataStore();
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
		return sapDataSet.getMasterSetName();
	}
	
	// Is Master DataSet?
	public boolean jsFunction_IsMasterDataSet()
	{
		return sapDataSet.isMaster();
	}
	
	// Get Detail DataSet Objects
	public Object[] jsFunction_GetDetailDataSets()
	{
		// Any exception, including a null detail array, yields null rather than an empty array.
		try
		{
			OZDataModule dataModule = sapDataSet.getDataModule();
			OZScriptModule scriptModule = dataModule.getScriptModule();
			Event event = scriptModule.getEvent();

			OZDataSet[] dataSets = sapDataSet.getDetailSets();
			
			// The first pass counts wrappable details so the result has no empty slots. With IDs
			// 5, 0, 7, count is 2.
			int size = dataSets.length;
			int count = 0;
			for(int i=0; i<size; i++)
				if(dataSets[i].getJavaScriptEventID() != 0)
					count++;
			
			Object[] retObject = new Object[count];
			for(int i=0, j=0; i<size; i++)
			{
				// Data sets whose event ID is 0 are skipped, so the result can be shorter than
				// getDetailSets; j is the next free slot.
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
			return null;
		}
	}
	
	// Get Data Field Names
	public NativeArray jsFunction_GetDataFieldNames()
	{
		// The result keeps field order, and an empty field array gives an empty script array.
		OZField[] fields = sapDataSet.getDataFields();
		String str[] = new String[fields.length];
		for(int i=0; i<str.length; i++)
			str[i] = fields[i].getFieldName();

		return new NativeArray(str);
	}
	
	// Get Calculated Field Names
	public NativeArray jsFunction_GetCalculatedFieldNames()
	{
		OZField[] fields = sapDataSet.getCalcFields();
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
			OZDataModule dataModule = sapDataSet.getDataModule();
			OZField field = sapDataSet.getField(fieldName);
			OZScriptModule scriptModule = dataModule.getScriptModule();
			Event event = scriptModule.getEvent();
			
			// The field's type alone picks wrapper ID 4001 or 4002; an unknown name that yields
			// null falls into the catch and returns null.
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

	// Get Input Param Names
	public NativeArray jsFunction_GetInputParamNames()
	{
		// The names array is passed straight to NativeArray.
		return new NativeArray(sapDataSet.getInputParamNames());
	}

	// Get Input Parameter
	public String jsFunction_GetInputParam(String name)
	{
		return sapDataSet.getInputParameter(name);
	}

	// Set Input Parameter
	public void jsFunction_SetInputParam(String name, String Value)
	{
		sapDataSet.setInputParameter(name, Value);
	}
}
