/*
 * Exposes an OZXMLExDataStore to Rhino scripts, forwarding each property and function to the data
 * store that jsConstructor stores, so that call must come first.
 */
package oz.script.js.wrapper;

import oz.dm.meta.OZDataModule;
import oz.dm.meta.OZScriptModule;
import oz.dm.meta.OZXMLExDataStore;

import org.mozilla.javascript.ScriptableObject;

public class This_XMLExDataStore extends ScriptableObject
{
	private OZXMLExDataStore dataStore = null;
	public This_XMLExDataStore() {}
	public String getClassName() {return "This_XMLExDataStore";}
	public void jsConstructor(Object obj)
	{
		dataStore = (OZXMLExDataStore)obj;
	}
    public String jsGet_XMLURL()
	{
		return dataStore.getXMLURL();
	}
	public void jsSet_XMLURL(String value)
	{
		dataStore.setXMLURL(value);
	}
	/**
	 * Script names differ from the store accessors: SchemaURL maps to SCHEMAPATH, TestXMLURL to
	 * SAMPLEXMLURL, and EncodingURL to URLEncode.
	 */
	public String jsGet_SchemaURL()
	{
		return dataStore.getSCHEMAPATH();
	}
	public void jsSet_SchemaURL(String value)
	{
		dataStore.setSCHEMAPATH(value);
	}
	public String jsGet_TestXMLURL()
	{
		return dataStore.getSAMPLEXMLURL();
	}
	public void jsSet_TestXMLURL(String value)
	{
		dataStore.setSAMPLEXMLURL(value);
	}
	public String jsGet_XMLPARSER()
	{
		return dataStore.getXMLParser();
	}
	public void jsSet_XMLPARSER(String value)
	{
		dataStore.setXMLParser(value);
	}
	//	Methods
	public Object jsFunction_GetDataModule()
	{
		// The module wrapper is built from the module's own event ID, in its script module's
		// context and scope; any exception makes the script receive null.
		try
		{
			OZDataModule dataModule = dataStore.getDataModule();
			OZScriptModule scriptModule = dataModule.getScriptModule();
			return scriptModule.getEvent().createWrapperClass(dataModule.getJavaScriptEventID(), dataModule, scriptModule.getContext(), scriptModule.getScriptableObject());
		}
		catch(Exception err) { return null; }
	}
	public boolean jsGet_EncodingURL()
	{
		return dataStore.getURLEncode();
	}
	public void jsSet_EncodingURL(boolean value)
	{
		dataStore.setURLEncode(value);
	}
	public boolean jsGet_DoPost()
	{
		return dataStore.getDoPost();
	}
	public void jsSet_DoPost(boolean value)
	{
		dataStore.setDoPost(value);
	}
	/**
	 * Unlike GetDataModule, this has no try, so exceptions reach the script.
	 */
	public String jsFunction_GetName()
	{
		return dataStore.getName();
	}
}
