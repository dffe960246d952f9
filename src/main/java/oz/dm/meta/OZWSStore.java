/*
 * Data store holding the connection details of a web service operation: WSDL location, service,
 * port binding and name, endpoint URL, operation name, SOAP action, target namespace and request
 * text. setAttr reads them all from XML attributes, and init and free do nothing, so the store
 * only holds settings for other code to read.
 */
package oz.dm.meta;

import org.xml.sax.AttributeList;

public class OZWSStore extends OZAbstractDataStore {
	private String wsdlUrl;
	private String serviceName;
	private String portBinding;
	private String portName;
	private String serviceUrl;
	private String opName;
	private String soapAction;
	private String tns;
	private String opRequest;
	
	public String getWSDLURL() {return wsdlUrl;}
	public void setWSDLURL(String s) {wsdlUrl = s;}
	public String getServiceName() {return serviceName;}
	public void setServiceName(String s) {serviceName = s;}
	public String getPortBinding() {return portBinding;}
	public void setPortBinding(String s) {portBinding = s;}
	public String getPortName() {return portName;}
	public void setPortName(String s) {portName = s;}
	public String getServiceURL() {return serviceUrl;}
	public void setServiceURL(String s) {serviceUrl = s;}
	
	public String getOPName() {return opName;}
	public void setOPName(String s) {opName = s;}
	public String getSoapAction() {return soapAction;}
	public void setSoapAction(String s) {soapAction = s;}
	
	public String getTNS() {return tns;}
	public void setTNS(String s) {tns = s;}
	public String getOP_Request() {return opRequest;}
	public void setOP_Request(String s) {opRequest = s;}
		
	/**
	 * Ignores any name given in the attributes and always reports the fixed name "WSDLStore".
	 */
	public String getName() {
		return "WSDLStore";
	}

	/**
	 * This store has no database session, so the ID is an empty string.
	 */
	public String getDBSessionID() {
		return "";
	}

	public void init() throws oz.dm.OZBindException {
	}

	public void free() {
	}

	/**
	 * Each value is copied as given; a missing attribute leaves its field null.
	 */
	public void setAttr(AttributeList attributes) {
		super.setAttr(attributes);
		
		wsdlUrl = attributes.getValue("WSDLURL");
		serviceName = attributes.getValue("SERVICENAME");
		portBinding = attributes.getValue("PORTBINDING");
		portName = attributes.getValue("PORTNAME");
		serviceUrl = attributes.getValue("SERVICEURL");
		opName = attributes.getValue("OPNAME");
		soapAction  = attributes.getValue("SOAPACTION");
		tns = attributes.getValue("TNS");
		opRequest = attributes.getValue("OP_REQUEST");
	}

	public int getODI_ClassID() {
		return 112;
	}

}
