/*
 * Runs a namespace-aware SAX parse and passes each element's events to the caller's
 * ElementHandler. The start of an element arrives with its attributes, and its end with the
 * collected text, trimmed.
 */
package com.elvalia.netipay;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an XML stream and hands each element to the handler: its start with the attributes,
 * and its end with the element's own text, trimmed.
 */
public class XmlParser {
    public interface ElementHandler {
        public void startElement(String uri, String localName, String qName, Attributes attributes);

        public void endElement(String uri, String localName, String content);
    }

    private final ElementHandler handler;

    public XmlParser(ElementHandler handler) {
        this.handler = handler;
    }

    public void parse(InputStream is) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        SAXParser parser = factory.newSAXParser();
        parser.parse(is, new DefaultHandler() {
            // One buffer serves all elements and is cleared at each start and end, so an element
            // gets only the text after the last tag boundary: for <a>x<b>y</b>z</a>, b ends with
            // "y" and a ends with "z".
            private StringBuilder text = new StringBuilder();

            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) {
                text.setLength(0);
                handler.startElement(uri, localName, qName, attributes);
            }

            @Override
            public void characters(char[] ch, int start, int length) {
                text.append(ch, start, length);
            }

            @Override
            public void endElement(String uri, String localName, String qName) {
                // The qName is dropped here, so on end handlers see only the namespace URI and
                // local name.
                handler.endElement(uri, localName, text.toString().trim());
                text.setLength(0);
            }
        });
    }
}
