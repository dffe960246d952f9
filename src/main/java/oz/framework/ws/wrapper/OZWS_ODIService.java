/*
 * Routes an ODI web service call by operation type to the matching reader, then runs the filled
 * request objects and reports their status. read parses the envelope into requestDac,
 * dataModuleRequest or both, and fetchMessage sends those same objects with the session ID, so
 * read is expected to run first on the same instance. Codes 1400 and 1403 share the data module
 * path, 1401 is a data action, and 1402 runs the data action and then the data module.
 */
package oz.framework.ws.wrapper;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import org.apache.soap.Envelope;

import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.FrameworkRequestDAC;
import oz.framework.cp.message.FrameworkRequestDataModule;
import oz.framework.cp.message.OZCPRequestAbstract;
import oz.framework.ws.OZWebServiceException;
import oz.util.DiscardOutputStream;

public class OZWS_ODIService extends OZWS_Abstract 
{
	private FrameworkRequestDAC requestDac = new FrameworkRequestDAC();
	private FrameworkRequestDataModule dataModuleRequest = new FrameworkRequestDataModule();

	/**
	 * a constructor.
	 * @param name
	 */
	public OZWS_ODIService(String name)
	{
      super(name);
      // Both requests are handed to the inherited init once, before any read fills them.
      init(requestDac);
      init(dataModuleRequest);
	}
	
	/**
	 * It parses an Envelope object.
	 * 
	 */
	@Override
	public void read(Envelope requestEnvelope) throws OZWebServiceException 
	{			
		switch(getOperationType(_operationName))
		{
			case 1401:
			{
				OZWS_DataAction daReader = new OZWS_DataAction();
				daReader.read(requestDac, requestEnvelope);
				break;
			}
			case 1402:
			{
				OZWS_DataActionEx daReader = new OZWS_DataActionEx();
				daReader.read(requestDac, dataModuleRequest, requestEnvelope);
				break;
			}
			case 1400: 
			case 1403:
			{			
				OZWS_DataModule dmReader = new OZWS_DataModule();
				// Passing the operation name lets the reader label its log as an OZ Dataservice
				// call when the name is requestDataService.
				dmReader._serviceName = _operationName;
				dmReader.read(dataModuleRequest, requestEnvelope);
				break;
			}
			default:
			{
				throw new OZWebServiceException(22001020, "not supported service.");
			}
		}
	}
	
	/**
	 * It fetches into OZDataOutputStream.
	 * @param dos
	 * @param servlet
	 * @param request
	 */
	@Override
	public void fetchMessage(OZDataOutputStream dos, HttpServlet servlet, HttpServletRequest request) throws OZWebServiceException
	{	
		OZCPRequestAbstract rData = null;
		try
		{
			switch(getOperationType(_operationName))
			{		
				case 1401:
				{
					rData = requestDac;
					rData.setSessionID(sID);
					rData.fetchMessage(dos, servlet, request);
					break;
				}
				case 1402:
				{
					rData = requestDac;
					// the DAC output is discarded; only the data module result is sent
					OZDataOutputStream dos2 = new OZDataOutputStream(new DiscardOutputStream());
					rData.setSessionID(sID);
					rData.fetchMessage(dos2, servlet, request);
					
					// If the DAC fetch throws, rData still points to requestDac, so the finally
					// block reports the DAC status instead.
					rData = dataModuleRequest;
					rData.setSessionID(sID);
					rData.fetchMessage(dos, servlet, request);			
					break;
				}
				case 1400:
				case 1403:
				{
					rData = dataModuleRequest;
					rData.setSessionID(sID);
					rData.fetchMessage(dos, servlet, request);			
					break;
				}
				default:
				{
					throw new OZWebServiceException(22001020, "not supported service.");
				}
			}
		}
		catch(Exception e)
		{
			// Failures caught here leave with code 22001000 and the original message.
			throw new OZWebServiceException(22001000, e.getMessage());
		}
		finally
		{
			if(rData != null)
			{
				setServiceStatus(rData.getServiceStatus());
				// Status 9002 is the only one for which the request's error message is copied.
				if(rData.getServiceStatus() == 9002)
					setErrorMsg(rData.getErrorMsg());
			}
		}			
	}
	
	/**
	 * It returns a service name.
	 * 
	 */
	@Override
	public String getServiceName()
	{
		return "/ODIService";
	}
}
