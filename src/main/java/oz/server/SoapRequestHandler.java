/*
 * Handles one web service call arriving over HTTP: either a SOAP envelope in the request body, or
 * an OZ Dataservice call whose request parameters are first converted into a SOAP request.
 * handleRequest checks that services are enabled and checks the session keys from the security
 * policy. It then logs in to the repository as guest, parses the XML without reading external
 * entities, and passes the header attributes to the servlet's preProcess. Next it builds a service
 * from the path in command and the first body element name, applies the license rule, lets the
 * service read the envelope and writes its response to the output stream. Failures go through
 * sendErrorMessage, which writes a coded error message or, for Dataservice requests with a format,
 * throws ServletException.
 */
package oz.server;

import com.ralreto.log4oz.OZLog;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.StringReader;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilder;

import org.apache.soap.Envelope;
import org.apache.soap.Header;
import org.apache.soap.util.xml.XMLParserUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import oz.framework.context.MonitorLogManager;
import oz.framework.cp.OZCPException;
import oz.framework.cp.io.Environment;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPExceptionMessage;
import oz.framework.log.MailSendTask;
import oz.framework.log.OZLogManager;
import oz.framework.policy.SecurityPolicy;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.repositoryex.adapter.impl.OZLoginInfoImpl;
import oz.framework.ws.DataModuleUtil;
import oz.framework.ws.OZAttribute;
import oz.framework.ws.OZWebServiceException;
import oz.framework.ws.ServiceFactory;
import oz.framework.ws.wrapper.OZWS_Abstract;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * SOAP 및 OZ Dataservice 웹서비스 요청을 처리한다.
 */
public class SoapRequestHandler
{
        /**
         * Named by the server log version plus .SOAPHandler; assigned in the static block at the
         * end of the class.
         */
        private static final OZLog logger;

	public SoapRequestHandler()
	{
	}

	/**
	 * command[0] equal to false disables the service, command[2] is the service path passed to
	 * ServiceFactory and command[3] names the license; the array is changed in place for
	 * Dataservice calls. Every early return and every failure still runs the finally block, which
	 * closes the monitor entry once a service exists.
	 */
	public void handleRequest(DataOutputStream out, HttpServletRequest req, OZServlet oz_servlet, String IP, String[] command)
	throws ServletException
	{
		OZWS_Abstract service = null;
                String servicename = null;
               
		boolean checkService = true;                
                
                /* Data service Flag */
                boolean isDataService = false;
                servicename = "SOAP";
                /////////////////////////////////////////////////////////
		// for OZ Dataservice
		/////////////////////////////////////////////////////////
		String ds_enable = req.getParameter("ozds.enable");
		// Any non-empty ozds.enable value, not only true, marks a Dataservice call here, while
		// sendErrorMessage also requires it to equal true.
		if (!StringUtil2.isNullOrEmpty(ds_enable))
		{
		    isDataService = true;
                    servicename = "OZ Dataservice";
		}
                /////////////////////////////////////////////////////////
                logger.info("Start " + servicename + " Handing Message.");
		try 
                {
                    logger.debug("Request " + servicename + " Message starts fetching for Response");
                    //0(Service Token)을 이용 Service를 생성할 수 있는지 여부를 판단한다.
                    if (command[0].equals("false"))
                        checkService = false;  
                    if (checkService == false) 
                    {
                        String msg = "Not supported WebService.";;
                        logger.error(msg);
                        sendErrorMessage(service, req, out, 22001020, msg);
                        return;
                    }
		 
                        //Security Policy
                        String[] sessionKeys = ResourceManager.getInstance().getSecurityPolicyManagerEx().getWebServiceSessionKeys();
                        // An empty key list turns the session check off.
                        if (sessionKeys.length == 0)
                        {
                            logger.debug("Session does not check.");
                        }
                        else
                        {
                            HttpSession session = req.getSession(false);
                            if (session == null)
                            {
                                String msg = "session is null.";
                                logger.error(msg);
                                // The ServletException is caught by the outer catch below and
                                // turned into an error message with code 22001000.
                                throw new ServletException(msg);
                            }
                            else
                            {
                                //session key 중 하나라도 존재하면 통과한다.
                                for (int i=0; i<sessionKeys.length && session.getAttribute(sessionKeys[i]) == null; i++)
                                {
                                    // The loop stops at the first key whose attribute is set, and
                                    // the throw fires only when the last key is also missing. With
                                    // keys a and b and only b set, i=0 finds a missing but is not
                                    // the last index, then i=1 finds b set and the loop ends with
                                    // success.
                                    if (i == sessionKeys.length - 1)
                                    {
                                        String msg = "Session key [" + sessionKeys[i] + "] is null.";
                                        logger.error(msg);
                                        throw new ServletException(msg);
                                    }
                                }     
                                logger.debug("session check is successed.");
                            }
                        }
                        //////////////////////////////////////

			Environment env = new Environment();
			// Web service calls use a fixed viewer type, guest credentials, protocol version and
			// session id -1905; the session object actually used later comes from the repository
			// login below.
			env.setViewerType(0xFF00);				// for WebService
			env.setUser("guest");
			env.setPasswd("guest");
			env.setCPYourVersion(20180814);
			int sessionId = -1905;					// for WebService
			env.setSessionID(sessionId);

                        Object nSessionID = null;
                                
			OZRepositoryAdapterManager adapterManager = OZRepositoryAdapterFactory.getInstance();
			OZLoginInfoImpl loginInfo = new OZLoginInfoImpl(env);
                        try
                        {
			    // The returned object is the repository session later passed to
			    // updateSesssionState and setSessionID.
			    nSessionID = adapterManager.getOZRepository().checkRepositoryLogin (
                                env.getUser(), env.getPasswd(), loginInfo, req, oz_servlet);
			}
                        catch (OZRepositoryException e)
                        {
                            if (service != null)
                            {
                                service.setErrorMsg(e.getMessage());
                            }
                            // The repository error is rethrown as OZCPException, so the outer
                            // catch reports its message with code 22001000.
                            throw new OZCPException(e.getErrorCode(), e.getMessage());
                        }
			
                        String szWSDL = null;
                        if (isDataService)
                        {
                            Enumeration enu = req.getParameterNames();
                            while (enu.hasMoreElements())
                            {
                                String pName = (String)enu.nextElement();
                                // Request parameters are logged at debug level, except submit,
                                // whose name is compared ignoring case.
                                if (!pName.equalsIgnoreCase("submit"))
                                {
                                    logger.debug(pName + "=" + req.getParameter(pName));
                                }
                            }
                            //@jsp를 SOAP Fomat으로 변환하는 부분
                            szWSDL = DataModuleUtil.buildSoapRequest(req, nSessionID);
                            // Dataservice calls are always routed to /ODIService, replacing the
                            // path the caller put in command[2].
                            command[2] = "/ODIService";                            
                        }

			OZDataOutputStream dataOutputStream = new OZDataOutputStream(out);
			Document doc = null;
                        
			// getContentLength returns -1 when the length is unknown, so a body sent without a
			// declared length is rejected here unless a Dataservice request was built.
			if (szWSDL == null && req.getContentLength() <= 0)
			{
                            String msg = "This request is not WebService.";;
                            logger.error(msg);
                            sendErrorMessage(service, req, out, 22001000, msg);
                            return ;
			}

			 try  
                         {
                            BufferedReader reader = null;
                            if (szWSDL != null)
                                reader = new BufferedReader(new StringReader(szWSDL));
                            else
			        reader = req.getReader();    

                            DocumentBuilder docBdlr = XMLParserUtils.getXMLDocBuilder();
                            //외부 엔티티는 읽지 않는다.
                            docBdlr.setEntityResolver(new EntityResolver()
                            {
                                public InputSource resolveEntity(String publicId, String systemId)
                                {
                                    return new InputSource(new StringReader(""));
                                }
                            });
                            //org.w3c.dom.Element general 파싱
                            doc = docBdlr.parse (new InputSource (reader));
			} 
                        catch (Exception e)
                        {
                            // Parse failures, including malformed XML, are reported with code
                            // 22001010 and end the call.
                            logger.error(e.getMessage());                       
                            sendErrorMessage(service, req, out, 22001010, e.getMessage());
                            return;
			}

			if (doc == null)
			{
                            String msg = "WebService Parser Error.";;
                            sendErrorMessage(service, req, out, 22001010, msg);
                            return;
			}

			Envelope env2 = Envelope.unmarshall(doc.getDocumentElement());
			try
			{
                            // parseHeaderAttributes can throw a plain Exception for a nameless
                            // attribute; that is not an OZWebServiceException, so it passes this
                            // catch and reaches the outer one with code 22001000.
                            oz_servlet.preProcess(req, parseHeaderAttributes(env2.getHeader()));
                        }
                        catch (OZWebServiceException e)
                        {
                            logger.error(e.getMessage());                       
                            sendErrorMessage(service, req, out, 22001030, e.getMessage());
                            return;
                        }		
                        String operation = getBodyElementName(env2);
                        if (operation == null)
                        {
                            String msg = "Webservice soap body message is null.";
                            logger.error(msg);
                            sendErrorMessage(service, req, out, 22001030, msg);
                            return;                            
                        }

                        // Once service holds a non-null value, sendErrorMessage marks it as failed
                        // instead of sending mail, and the finally block closes the monitor entry
                        // opened by logStart.
                        service = ServiceFactory.createService(command[2], operation);
			service.setClientIP(IP);
                        service.setHttpServlet(oz_servlet);
                        service.setHttpRequest(req);	
			
                        if (isDataService)
                        {
                            //DataService로 부터 넘어온 요청에 대해서
                            service._operationName = "requestDataService";
                        }
                        MonitorLogManager.getInstance().logStart(service);
	/////////////////////
	// check license
	/////////////////////
                        //REPORT 라이선스에서는 DataAction 계열 operation을 허용하지 않는다.
                        int operationType = service.getOperationType(operation);                        
                        // The operation type is computed from the body element name, not from the
                        // Dataservice override set above.
                        if ((operationType == 1401 || operationType == 1402) 
                            && command[3].equals("REPORT"))
                        {
                            String msg = "Webservice DataAction license fail.";
                            logger.error(msg);
                            sendErrorMessage(service, req, out, 22001020, msg);
                            return;                            
                        }

			service.read(env2);   
                        SecurityPolicy.getInstance();
                        
                        // The repository session state is set to 1 in bare stand-alone mode and to
                        // 0 otherwise, before the service runs.
                        if (OZServer.isBareStandAlone)
                        {
                            adapterManager.getOZRepository().updateSesssionState(nSessionID, 1);
                        }
                        else
                        {
                            adapterManager.getOZRepository().updateSesssionState(nSessionID, 0);
                        }
			service.setSessionID(nSessionID);	
                        // The service writes its response through the OZDataOutputStream that
                        // wraps out.
                        service.fetchMessage(dataOutputStream, oz_servlet, req);
		}
		catch (Throwable e)
		{
                    // The error is sent before it is logged; if sendErrorMessage throws
                    // ServletException for a Dataservice request with a format, the log line is
                    // skipped and the exception leaves handleRequest after the finally block.
                    sendErrorMessage(service, req, out, 22001000, e.getMessage());
                    logger.error(e.getMessage());
                    return;
		}
		finally
                {
                    if (service != null)
                    {
                        MonitorLogManager.getInstance().logEnd(service);
                    }
                        logger.info("End " + servicename + " Handing Message.");
                }
        }
        
	/**
	 * Converts the OZATTRIBUTE block of the SOAP header into name-value pairs; a missing header,
	 * no entries or no OZATTRIBUTE child give an empty array. For
	 * <OZATTRIBUTE><A><NAME>k</NAME><VALUE>v</VALUE></A></OZATTRIBUTE>, the result is one
	 * attribute named k with value v.
	 */
	private OZAttribute[] parseHeaderAttributes(Header header) throws Exception
	{
		if (header == null)
		{
			return new OZAttribute[0];
		}
		Vector headerEntries = header.getHeaderEntries();

		if(headerEntries.size() <= 0)
			return new OZAttribute[0];

		//첫번째 header entry만 사용한다.
		Element ozAttributeElement = null;
		for(int i=0 ; i<headerEntries.size() ; i++)
		{
			ozAttributeElement = (Element) headerEntries.elementAt(i);
			break;
		}
		ozAttributeElement = findChildElement(ozAttributeElement, "OZATTRIBUTE");
		if (ozAttributeElement == null)
		{
			return new OZAttribute[0];
		}
		NodeList ozAttributes = ozAttributeElement.getChildNodes();
		Vector ozAttributeElements = new Vector();
		for (int j = 0; j < ozAttributes.getLength(); j++)
		{
			// Text and other non-element children, such as whitespace between attributes, are
			// skipped.
			if (ozAttributes.item(j) instanceof Element)
			{
				ozAttributeElements.add(ozAttributes.item(j));
			}
		}
		OZAttribute[] headerAttributes = new OZAttribute[ozAttributeElements.size()];
		for (int i = 0; i < headerAttributes.length; i++)
		{
			headerAttributes[i] = new OZAttribute();
			Element ozAttribute = (Element) ozAttributeElements.elementAt(i);

			Element elementName = findChildElement(ozAttribute, "NAME");
			Text textName = null;
			if (elementName != null)
			{
				// Only the first child node is read and cast to Text, so an empty NAME throws the
				// exception below, and a NAME whose first child is not text fails with
				// ClassCastException.
				textName = (Text) (elementName.getChildNodes() != null ? elementName.getChildNodes().item(0) : null);
			}
			if (textName == null)
			{
				throw new Exception("Header : oz attribute name is null.");
			}
			headerAttributes[i].setName(textName.getData());

			Element elementValue = findChildElement(ozAttribute, "VALUE");
			Text textValue = null;
			if (elementValue != null)
			{
				textValue = (Text) (elementValue.getChildNodes() != null ? elementValue.getChildNodes().item(0) : null);
			}
			// A missing or empty VALUE gives an empty string rather than an error.
			headerAttributes[i].setValue(textValue != null ? textValue.getData() : "");
		}
		return headerAttributes;
	}

        /**
         * Returns the first direct child element whose node name equals the given string, or null
         * if none does; the match is exact and case-sensitive, and getNodeName includes any
         * prefix, so ns:NAME does not match NAME. A null elt throws NullPointerException.
         */
        private Element findChildElement(Element elt, String namespaceURI)
        {
           NodeList nl = elt.getChildNodes();
           Element childElt = null;
           for (int i = 0; i < nl.getLength(); i++)
           {
              if( nl.item(i) instanceof Element)
              {
                 childElt = (Element)nl.item(i);
                 if ( namespaceURI.equals(childElt.getNodeName()))
                 {
                    return childElt;
                 }
              }
           }
           return null;
        }
        
        /**
         * Returns the node name of the first body entry, prefix included, or null when env is null
         * or the body has no entries; the while loop returns on its first pass.
         */
        private String getBodyElementName(Envelope env)
        {
            if (env == null) return null;
            Vector v = env.getBody().getBodyEntries();
            int i=0;
            while (i<v.size())
            {
                return ((Element)v.elementAt(i)).getNodeName();
            }
            return null;
        }
        
        /**
         * Dataservice requests with ozds.enable equal to true, ignoring case, and a non-empty
         * ozds.format get a ServletException carrying msg, and nothing is written to out.
         */
        private void sendErrorMessage(OZWS_Abstract service, HttpServletRequest req, DataOutputStream out, int code, String msg)
        throws ServletException
        {
            if (req != null)
            {
		String ds_enable = req.getParameter("ozds.enable");
                String format = req.getParameter("ozds.format");
		if (!StringUtil2.isNullOrEmpty(ds_enable) && ds_enable.equalsIgnoreCase("true") && !StringUtil2.isNullOrEmpty(format))
		{
                    throw new ServletException(msg);
                }
            }
            try
            {
                // In every other case the error is written as an OZCPExceptionMessage of service
                // type XML and flushed, and any exception while writing is swallowed.
                OZDataOutputStream dataOutputStream = new OZDataOutputStream(out);
                OZCPExceptionMessage ozCpExceptionMessage = new OZCPExceptionMessage(code, msg);
                ozCpExceptionMessage.setServiceType("XML");
        
                ozCpExceptionMessage.write(dataOutputStream);
                dataOutputStream.flush();
                if (service != null)
                {
                    // With a service, the failure is recorded on it as status 9002 plus the
                    // message; without one, mail may be sent instead.
                    service.setServiceStatus(9002);
                    service.setErrorMsg(msg);
                }
                else
                {
                    /////////////////////
                    // Server Error 발생시 E-Mail을 보내준다.
                    /////////////////////
                    OZLogManager.getInstance();
                    if (OZLogManager.getMailActive())
                    {
                        // The mail is sent on a new thread, so the error response does not wait
                        // for it.
                        Thread thread = new Thread(new MailSendTask(null, "OZ WebService Error", msg, false));
                        thread.start();
                    }
                }
            }
            catch (Exception e){}
        }
        static
        {
            // Runs once when the class is loaded, before any handler can log.
            logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.LOG_VERSION + ".SOAPHandler");
        }
}
