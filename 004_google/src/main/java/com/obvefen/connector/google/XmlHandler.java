/*
 * Parses XML with SAX, using a new parser from the given factory on each call, into one flat map.
 * Nesting and attributes are dropped, and a leaf name that repeats keeps only its last value.
 * Parser and configuration errors come back as IOException.
 */
package com.obvefen.connector.google;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/** Reads one record's XML into a map of its leaf elements' names to their trimmed text. */
public class XmlHandler {

    private SAXParserFactory parserFactory;

    public XmlHandler(SAXParserFactory parserFactory) {
        this.parserFactory = parserFactory;
    }

    private static class LeafHandler extends DefaultHandler {
        private final Map<String, String> values = new HashMap<String, String>();
        private final Deque<StringBuilder> texts = new ArrayDeque<StringBuilder>();
        /**
         * This is true from an element's start until any element ends, so an element counts as a
         * leaf only when no child ended inside it. Example: in <a><b>x</b></a>, b ends with leaf
         * true and is stored as "x", which sets leaf to false, so a is skipped.
         */
        private boolean leaf;

        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            texts.push(new StringBuilder());
            leaf = true;
        }

        public void characters(char[] ch, int start, int length) {
            texts.peek().append(ch, start, length);
        }

        public void endElement(String uri, String localName, String qName) {
            String text = texts.pop().toString();
            if (leaf) {
                // localName is empty when the factory is not namespace-aware, so the qualified
                // name, prefix included, is used instead.
                values.put("".equals(localName) ? qName : localName, text.trim());
            }
            leaf = false;
        }
    }

    public Map<String, String> toMap(InputStream xml) throws IOException {
        try {
            SAXParser saxParser = parserFactory.newSAXParser();
            // incoming XML must not pull in external entities
            XMLReader reader = saxParser.getXMLReader();
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            LeafHandler handler = new LeafHandler();
            saxParser.parse(new InputSource(xml), handler);
            return handler.values;
        } catch (SAXException | ParserConfigurationException e) {
            throw new IOException(e);
        }
    }
}
