/*
 * Stand-in for com.sun.xml.tree.XmlDocument (the old Sun "Project X" XML parser's DOM document,
 * which no registry serves): a DOM document built on Xerces' DocumentImpl, written out as XML
 * text through the JDK's transformer. Only the members the project calls.
 */
package com.sun.xml.tree;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xerces.dom.DocumentImpl;

public class XmlDocument extends DocumentImpl {

    public XmlDocument() {
        super();
    }

    /**
     * Writes the document as UTF-8 XML text.
     */
    public void write(OutputStream out) throws IOException {
        Writer writer = new OutputStreamWriter(out, "UTF-8");
        write(writer, "UTF-8");
        writer.flush();
    }

    /**
     * Writes the document as XML text whose declaration names the given encoding; the writer
     * must encode its characters in it.
     */
    public void write(Writer out, String encoding) throws IOException {
        try {
            Transformer transformer = TransformerFactory.newDefaultInstance().newTransformer();
            // the declaration is written here, since the transformer would name the encoding the
            // document was parsed from
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            out.write("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>\n");
            transformer.transform(new DOMSource(this), new StreamResult(out));
            out.flush();
        } catch (TransformerException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
