package oz.xml;

/**
 * The defaults match ConfigLoader's fallbacks. ParserFactory reads a parser name as SUN, CRIMSON,
 * XERCES, SYSTEM_DEFAULT or a factory class name.
 */
public final class ParserConfig {
	private int retryCount = 10;
	private String saxParser = "SUN";
	private String domParser = "SUN";
	private String xpathParser = "XERCES";
	
	public ParserConfig() {
	}
	
	/**
	 * Not checked. A null name here makes ParserFactory throw when it compares the name.
	 */
	public void setSaxParser(String name) {
		this.saxParser = name;
	}
	
	public void setDomParser(String name) {
		this.domParser = name;
	}
	
	public void setXpathParser(String name) {
		this.xpathParser = name;
	}
	
	public String getSaxParser() {
		return saxParser;
	}
	
	public String getDomParser() {
		return domParser;
	}
	
	public String getXpathParser() {
		return xpathParser;
	}

	/**
	 * The XPath parser (XERCES or DOM4J) that the XML data sets query their documents with.
	 */
	public String getXPathParser() {
		return xpathParser;
	}

	public String getXMLParser() {
		return xpathParser;
	}
}
