/*
 * Stand-in for com.sun.xml.parser.SAXParserFactoryImpl (the old Sun "Project X" XML parser,
 * which no registry serves; oz.xml.ParserFactory loads it by name for its default "SUN" SAX
 * parser): the JDK's own SAX parser factory.
 */
package com.sun.xml.parser;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class SAXParserFactoryImpl extends SAXParserFactory {

    private final SAXParserFactory factory = SAXParserFactory.newDefaultInstance();

    public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
        factory.setNamespaceAware(isNamespaceAware());
        factory.setValidating(isValidating());
        return factory.newSAXParser();
    }

    public void setFeature(String name, boolean value)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        factory.setFeature(name, value);
    }

    public boolean getFeature(String name)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        return factory.getFeature(name);
    }
}
