package oz.dm.meta;

import oz.dm.OZBindException;

/** A store holding an XML document that its data sets query by XPath. */
public interface IXPath {

	/** Namespace URI the XPath expressions use, or null. */
	String getNamespace();

	/**
	 * The source document as a W3C DOM tree; the method below gives it as a dom4j tree.
	 */
	org.w3c.dom.Document getXercesSourceDocument() throws OZBindException;

	org.dom4j.Document getDom4jSourceDocument() throws OZBindException;
}
