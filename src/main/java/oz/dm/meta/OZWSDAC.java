/*
 * Holds the settings read from one XML element describing a web service call: service location,
 * port, namespace, SOAP action, a numeric type and a multi flag, plus an ordered list of input
 * fields. setAttr fills the fields from the element's attributes, and setParent adds the instance
 * to its enclosing OZWSSet. Each OZWSInputField later adds itself here through addInputField, and
 * lookups by name scan that list in insertion order.
 */
package oz.dm.meta;

import org.xml.sax.AttributeList;

public class OZWSDAC extends OZAbstractComponent {

	private int dacType;
	private String wsdlUrl;
	private String serviceName;
	private String portBinding;
	private String portName;
	private String serviceUrl;
	private String tns;
	private String soapAction;
	private boolean multi;
	
	public int getDACTYPE() { return dacType; }
	public void setDACTYPE(int i) { dacType = i; }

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
	
	public String getTNS() {return tns;}
	public void setTNS(String s) {tns = s;}
	public String getSoapAction() {return soapAction;}
	public void setSoapAction(String s) {soapAction = s;}
	
	public boolean isMulti() {return multi;}
	public void setMulti(boolean b) {multi = b;}
	
	private java.util.Vector inputFields;
	
	protected OZWSDAC() {
		inputFields = new java.util.Vector();
	}
	
	/**
	 * Keeps no back reference; it only adds this object to the parent's list, and the cast throws
	 * ClassCastException if the parent is not an OZWSSet.
	 */
	public void setParent(OZComponent parent) {
		((OZWSSet) parent).addWSDAC(this);
	}
	
	/**
	 * Returns the first input field whose name equals the argument, or null when none matches;
	 * with duplicate names, later entries are never reached.
	 */
	public OZWSInputField getWSDAC(String name) {
		OZWSInputField field = null;
		for(int i = 0; i < inputFields.size(); i++) {
			field = (OZWSInputField) inputFields.elementAt(i);
			if (field.getName().equals(name)) {
				return field;
			}
		}
		return null;
	}
	/**
	 * Builds a new array sized to the current count, so changing the array leaves the list
	 * unchanged.
	 */
	public OZWSInputField[] getInputField() {
		OZWSInputField[] result = new OZWSInputField[getInputFieldSize()];
		inputFields.copyInto(result);
		return result;
	}
	
	public int getInputFieldSize() {
		return inputFields.size();
	}
	
	public oz.dm.meta.OZDataModule getDataModule() {
		return null;
	}

	public void setAttr(AttributeList attributes) {
		super.setAttr(attributes);
		
		// A missing or non-numeric DACTYPE makes parseInt throw NumberFormatException. ISMULTI
		// below becomes true only for the text "true" in any case, and false when absent.
		dacType = Integer.parseInt(attributes.getValue("DACTYPE"));
		wsdlUrl = attributes.getValue("WSDLURL");
		serviceName = attributes.getValue("SERVICENAME");
		portBinding = attributes.getValue("PORTBINDING");
		portName = attributes.getValue("PORTNAME");
		serviceUrl = attributes.getValue("SERVICEURL");
		tns = attributes.getValue("TNS");
		soapAction  = attributes.getValue("SOAPACTION");
		multi = Boolean.valueOf(attributes.getValue("ISMULTI")).booleanValue();
	}

	public void addInputField(OZWSInputField f) {
		inputFields.add(f);
	}

	public OZWSInputField getInputField(String fieldName) {
		OZWSInputField field = null;
		for(int i = 0; i < inputFields.size(); i++) {
			field = (OZWSInputField) inputFields.elementAt(i);
			if (field.getName().equals(fieldName)) {
				return field;
			}
		}
		return null;
	}

	public int getODI_ClassID() {
		return 312;
	}
}
