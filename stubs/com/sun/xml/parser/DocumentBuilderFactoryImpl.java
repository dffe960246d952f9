/*
 * Stand-in for com.sun.xml.parser.DocumentBuilderFactoryImpl (the old Sun "Project X" XML
 * parser, which no registry serves): Xerces' DOM builder factory whose documents, parsed or new,
 * are com.sun.xml.tree.XmlDocument. Only the members the project calls.
 */
package com.sun.xml.parser;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import com.sun.xml.tree.XmlDocument;

public class DocumentBuilderFactoryImpl extends org.apache.xerces.jaxp.DocumentBuilderFactoryImpl {

    public DocumentBuilderFactoryImpl() {
        super();
        setAttribute("http://apache.org/xml/properties/dom/document-class-name", XmlDocument.class.getName());
    }

    public DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
        return new Builder(super.newDocumentBuilder());
    }

    /**
     * Xerces' builder, except that newDocument also gives an XmlDocument.
     */
    private static class Builder extends DocumentBuilder {

        private final DocumentBuilder parser;

        Builder(DocumentBuilder parser) {
            this.parser = parser;
        }

        public Document parse(InputSource is) throws SAXException, IOException {
            return parser.parse(is);
        }

        public boolean isNamespaceAware() {
            return parser.isNamespaceAware();
        }

        public boolean isValidating() {
            return parser.isValidating();
        }

        public void setEntityResolver(EntityResolver er) {
            parser.setEntityResolver(er);
        }

        public void setErrorHandler(ErrorHandler eh) {
            parser.setErrorHandler(eh);
        }

        public Document newDocument() {
            return new XmlDocument();
        }

        public DOMImplementation getDOMImplementation() {
            return parser.getDOMImplementation();
        }
    }
}
