/*
 * Gives Rhino scripts the source data set name of an OZShadowDataStore as a read/write property,
 * plus its name and a wrapper for its data module. The wrapper is built through the script
 * module's Event and falls back to null on any exception.
 */
package oz.script.js.wrapper;

import oz.dm.meta.OZDataModule;
import oz.dm.meta.OZScriptModule;
import oz.dm.meta.OZShadowDataStore;
import oz.script.js.Event;

import org.mozilla.javascript.ScriptableObject;

/**
 * JavaScript This Wrapper Class of Shadow DataStore
 */
public class This_ShadowDataStore extends ScriptableObject
{
	/**
	 * Stays null until jsConstructor assigns it.
	 */
	private OZShadowDataStore shadowDataStore = null;
	
	public String getClassName()
	{
		return "This_ShadowDataStore";
	}
	
	public void jsConstructor(Object object)
	{
		// Throws ClassCastException if the engine passes another type.
		shadowDataStore = (OZShadowDataStore) object;
	}
	
	// Get Source DataSet Name
	public String jsGet_SourceDataSetName()
	{
		// The script property SourceDataSetName maps to the store's subject set name in both
		// directions.
		return shadowDataStore.getSubjectSetName();
	}
	
	// Set Source DataSet Name
	public void jsSet_SourceDataSetName(String setName)
	{
		shadowDataStore.setSubjectSetName(setName);
	}

	// Get DataModule Object
	public Object jsFunction_GetDataModule()
	{
		try
		{
			OZDataModule dataModule = shadowDataStore.getDataModule();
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
		return shadowDataStore.getName();
	}
}
