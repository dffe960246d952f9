package oz.framework.ws;

/**
 * One NAME/VALUE pair of the OZATTRIBUTE header of a SOAP request (the OZAttribute type of the
 * service's WSDL), handed to OZServlet.preProcess.
 */
public class OZAttribute {
	/**
	 * Both fields are null until the setters are called.
	 */
	private String name;
	private String value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
