package oz.script.js.wrapper;

import oz.dm.meta.OZDataModule;
import oz.dm.meta.OZSOAPStore;
import oz.dm.meta.OZScriptModule;
import oz.script.js.Event;

import org.mozilla.javascript.ScriptableObject;

/**
 * JavaScript This Wrapper Class of SOAP DataStore
 */
public class This_SOAPStore extends ScriptableObject
{
	/**
	 * Set only by jsConstructor, so every accessor below needs the object the engine passed in.
	 */
	private OZSOAPStore soapStore = null;
	
	public String getClassName()
	{
		return "This_SOAPStore";
	}
	
	public void jsConstructor(Object object)
	{
		// The cast throws ClassCastException unless the engine passes an OZSOAPStore.
		soapStore = (OZSOAPStore) object;
	}

	// Get WSDL URL
	public String jsGet_WSDLURL()
	{
		return soapStore.getWSDLURL();
	}

	// Set WSDL URL
	public void jsSet_WSDLURL(String url)
	{
		soapStore.setWSDLURL(url);
	}

	// Get Target Namespace
	public String jsGet_TargetNamespace()
	{
		// The TargetNamespace property maps onto the store's TNS value.
		return soapStore.getTNS();
	}

	// Set Target Namespace
	public void jsSet_TargetNamespace(String tns)
	{
		soapStore.setTNS(tns);
	}

	// Get SOAP Action
	public String jsGet_SOAPAction()
	{
		return soapStore.getSOAPAction();
	}

	// Set SOAP Action
	public void jsSet_SOAPAction(String action)
	{
		soapStore.setSOAPAction(action);
	}

	// Get EndPoint
	public String jsGet_EndPoint()
	{
		return soapStore.getEndPoint();
	}

	// Set EndPoint
	public void jsSet_EndPoint(String endPoint)
	{
		soapStore.setEndPoint(endPoint);
	}
	
	// Get Service Name
	public String jsFunction_GetServiceName()
	{
		// Service, port and operation names are exposed read-only, with no setters here.
		return soapStore.getService();
	}

	// Get Port Name
	public String jsFunction_GetPortName()
	{
		return soapStore.getPort();
	}

	// Get Operation Name
	public String jsFunction_GetOperationName()
	{
		return soapStore.getOperation();
	}

	// Get DataModule Object
	public Object jsFunction_GetDataModule()
	{
		// Any exception on the way is swallowed and the script receives null.
		try
		{
			OZDataModule dataModule = soapStore.getDataModule();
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
		return soapStore.getName();
	}
}
