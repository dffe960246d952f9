package oz.script.js.wrapper;

import oz.dm.meta.OZDataModule;
import oz.dm.meta.OZSAPDataStore;
import oz.dm.meta.OZScriptModule;
import oz.script.js.Event;

import org.mozilla.javascript.ScriptableObject;

/**
 * JavaScript This Wrapper Class of SAP DataStore
 */
public class This_SAPDataStore extends ScriptableObject
{
	/**
	 * Set only by jsConstructor, so every accessor below needs the object the engine passed in.
	 */
	private OZSAPDataStore sapDataStore = null;
	
	public String getClassName()
	{
		return "This_SAPDataStore";
	}
	
	public void jsConstructor(Object object)
	{
		// The cast throws ClassCastException unless the engine passes an OZSAPDataStore.
		sapDataStore = (OZSAPDataStore) object;
	}
	
	// Get Client Name
	public String jsGet_ClientName()
	{
		return sapDataStore.getClientName();
	}
	
	// Set Client Name
	public void jsSet_ClientName(String Client)
	{
		sapDataStore.setClientName(Client);
	}

	// Get Host Name
	public String jsGet_HostName()
	{
		return sapDataStore.getHostName();
	}
	
	// Set Host Name
	public void jsSet_HostName(String host)
	{
		sapDataStore.setHostName(host);
	}

	// Get User ID
	public String jsGet_UserID()
	{
		// The script property UserID reads the store's user name.
		return sapDataStore.getUserName();
	}
	
	// Set User ID
	public void jsSet_UserID(String userID)
	{
		sapDataStore.setUserName(userID);
	}

	// Get User Password
	public String jsGet_UserPassword()
	{
		// The stored password is returned to scripts as plain text.
		return sapDataStore.getPassword();
	}
	
	// Set User Password
	public void jsSet_UserPassword(String passwd)
	{
		sapDataStore.setPassword(passwd);
	}

	// Get Language
	public String jsGet_Language()
	{
		return sapDataStore.getLanguage();
	}
	
	// Set Language
	public void jsSet_Language(String lang)
	{
		sapDataStore.setLanguage(lang);
	}
	
	// Get System Number
	public String jsGet_SystemNumber()
	{
		return sapDataStore.getSystemNumber();
	}
	
	// Set System Number
	public void jsSet_SystemNumber(String sysNum)
	{
		sapDataStore.setSystemNumber(sysNum);
	}
	
	// Get Function List
	//   Property is Array type (JavaScript). But, In Java, String[] Object
	public Object jsGet_FunctionList()
	{
		// Scripts see a Java String[] object here, not a native JavaScript array.
		return sapDataStore.getFunctionList();
	}
	
	// Set Function List
	//   Property is Array type (JavaScript). But, In Java, String[] Object
	public void jsSet_FunctionList(Object functionList)
	{
		// Only a Java String[] is accepted; a JavaScript array passed in fails the cast with
		// ClassCastException.
		sapDataStore.setFunctionList((String[])functionList);
	}
	
	// Get Use Connection Pool Alias
	public boolean jsGet_UseConnectionPoolAlias()
	{
		return sapDataStore.getUseAlias();
	}
	
	// Set Use Connection Pool Alias
	public void jsSet_UseConnectionPoolAlias(boolean use)
	{
		sapDataStore.setUseAlias(use);
	}

	// Get Connection Pool Alias
	public String jsGet_ConnectionPoolAlias()
	{
		// The ConnectionPoolAlias property maps onto the store's SAP alias.
		return sapDataStore.getSAPAlias();
	}
	
	// Set Connection Pool Alias
	public void jsSet_ConnectionPoolAlias(String alias)
	{
		sapDataStore.setSAPAlias(alias);
	}

	// Get DataModule Object
	public Object jsFunction_GetDataModule()
	{
		// Any exception on the way is swallowed and the script receives null.
		try
		{
			OZDataModule dataModule = sapDataStore.getDataModule();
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
		return sapDataStore.getName();
	}
	
	// Get SID Name
	public String jsGet_SID()
	{
		return sapDataStore.getSid();
	}
	
	// Set SID Name
	public void jsSet_SID(String sid)
	{
		sapDataStore.setSid(sid);
	}
}
