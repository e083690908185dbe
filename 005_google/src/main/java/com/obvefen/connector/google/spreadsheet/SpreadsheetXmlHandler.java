/*
 * Converts worksheet data to and from XML. It writes an XSD schema from a header row, builds a DOM
 * document from Rows, and parses XML back into one map per row element. The schema and the
 * document share the target namespace OBVEFEN_NS_PREFIX + ssKey + "/" + wsName and the same shape:
 * a root element named after the worksheet, holding row elements that each have one child element
 * per column. Parsing uses a SAX parser from the injected factory with external entities turned
 * off, and an inner handler that keys each row's values by child element name.
 */
package com.obvefen.connector.google.spreadsheet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.xsd.XSDComplexTypeDefinition;
import org.eclipse.xsd.XSDCompositor;
import org.eclipse.xsd.XSDElementDeclaration;
import org.eclipse.xsd.XSDFactory;
import org.eclipse.xsd.XSDModelGroup;
import org.eclipse.xsd.XSDParticle;
import org.eclipse.xsd.XSDSchema;
import org.eclipse.xsd.util.XSDResourceFactoryImpl;
import org.eclipse.xsd.util.XSDResourceImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SpreadsheetXmlHandler
{
    private static final Logger LOGGER =
            LoggerFactory.getLogger(SpreadsheetXmlHandler.class);
    private static final String ROW_ELEMENT_NAME = "row";
    public static final String OBVEFEN_NS_PREFIX =
            "http://www.obvefen.com/google/spreadsheets/";
    public static final String DEFAULT_NS = "";
    /**
     * XML Schema namespace, used both for the xsd prefix mapping and to resolve the built-in
     * string type given to every column.
     */
    private static String schemaForSchemaURI = "http://www.w3.org/2001/XMLSchema";
    private SAXParserFactory parserFactory;

    public SpreadsheetXmlHandler(SAXParserFactory parserFactory) {
        this.parserFactory = parserFactory;
    }

    // Collects each row element as a map of column name to trimmed text value.
    private class SpreadsheetContentHandler extends DefaultHandler
    {
        /**
         * Completed row maps, in document order.
         */
        private ArrayList<Map<String,String>> rows;
        /**
         * Map for the row currently open; it is replaced rather than cleared after each row, so
         * the maps already in rows stay intact.
         */
        private Map<String, String> params;
        /**
         * Name of the most recently started element; both it and value are reset at each start
         * tag.
         */
        private String name;
        private String value;

        public SpreadsheetContentHandler()
        {
            super();
            rows = new ArrayList<Map<String, String>>(1);
            params = new HashMap<String, String>(4);
        }

        /**
         * SAX may deliver one text node in several calls, so the text is concatenated until the
         * next start tag resets it.
         */
        @Override
        public void characters(char[] ch, int start, int length) throws SAXException
        {
            value = value != null && value.length() > 0 ? value + new String(ch, start, length) :
                new String(ch, start, length);
        }

        /**
         * Keys the value by the name saved at the last start tag, not by qName. Any end tag other
         * than row stores an entry, with an empty string when no text arrived; a repeated column
         * name overwrites the earlier entry.
         */
        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException
        {
            if (ROW_ELEMENT_NAME.equals(qName))
            {
                rows.add(params);
                params = new HashMap<String, String>(4);
            }
            else
                params.put(name, value != null ? value.trim() : "");
        }

        @Override
        public void startElement(String uri, String localName,
                                    String qName, Attributes attributes) throws SAXException
        {
            // Falls back to the qualified name when the parser reports an empty local name, as a
            // parser without namespace processing may do.
            value = null;
            name = localName;
            if ("".equals(name))
                name = qName;
        }

        public ArrayList<Map<String,String>> getRows()
        {
            return rows;
        }
    }

    /**
     * Same as the five-argument form with repeating set, so the row element may occur any number
     * of times.
     */
    public XSDSchema generateSchema(List<String> header, OutputStream out, String ssKey, String wsName)
    {
        return generateSchema(header, out, ssKey, wsName, true);
    }

    /**
     * Builds the schema in memory, writes it to out, and returns it, or returns null if writing
     * fails. Without repeating, the row particle keeps the XSD default of a single occurrence.
     */
    public XSDSchema generateSchema(List<String> header, OutputStream out, String ssKey, String wsName ,
                                    boolean repeating)
    {
        XSDSchema x = XSDFactory.eINSTANCE.createXSDSchema();
        x.setSchemaForSchemaQNamePrefix("xsd");
        x.getQNamePrefixToNamespaceMap().
                put(x.getSchemaForSchemaQNamePrefix(), schemaForSchemaURI);
        x.setTargetNamespace(OBVEFEN_NS_PREFIX + ssKey + "/" + wsName);
        // The null prefix makes the target namespace the default, so unprefixed references in the
        // saved schema point at the declared elements.
        x.getQNamePrefixToNamespaceMap().put(null,
                OBVEFEN_NS_PREFIX + ssKey + "/" + wsName);

        XSDElementDeclaration root = XSDFactory.eINSTANCE.createXSDElementDeclaration();
        root.setName(wsName);
        XSDComplexTypeDefinition rootDef = XSDFactory.eINSTANCE.createXSDComplexTypeDefinition();
        root.setAnonymousTypeDefinition(rootDef);
        XSDModelGroup rowSequence = XSDFactory.eINSTANCE.createXSDModelGroup();
        rowSequence.setCompositor(XSDCompositor.SEQUENCE_LITERAL);
        XSDParticle particle = XSDFactory.eINSTANCE.createXSDParticle();
        particle.setContent(rowSequence);
        rootDef.setContent(particle);

        XSDElementDeclaration row = XSDFactory.eINSTANCE.createXSDElementDeclaration();
        row.setName(ROW_ELEMENT_NAME);
        particle = XSDFactory.eINSTANCE.createXSDParticle();
        particle.setContent(row);
        if (repeating)
            particle.setMaxOccurs(XSDParticle.UNBOUNDED);
        rowSequence.getContents().add(particle);
        XSDComplexTypeDefinition rowDef = XSDFactory.eINSTANCE.createXSDComplexTypeDefinition();
        row.setAnonymousTypeDefinition(rowDef);
        XSDModelGroup colSequence = XSDFactory.eINSTANCE.createXSDModelGroup();
        colSequence.setCompositor(XSDCompositor.SEQUENCE_LITERAL);
        particle = XSDFactory.eINSTANCE.createXSDParticle();
        particle.setContent(colSequence);
        rowDef.setContent(particle);

        // Column elements follow header order inside a sequence, so instance documents must list
        // the columns in that same order.
        for (String name : header) {
            XSDElementDeclaration col = XSDFactory.eINSTANCE.createXSDElementDeclaration();
            col.setName(name);
            col.setTypeDefinition(x.getSchemaForSchema().
                    resolveSimpleTypeDefinition(schemaForSchemaURI, "string"));
            particle = XSDFactory.eINSTANCE.createXSDParticle();
            particle.setContent(col);
            colSequence.getContents().add(particle);
        }

        x.getContents().add(root);

        // The registered xsd extension makes createResource return an XSD resource; the file name
        // only selects that factory, because the content is written to out and not to that URI.
        ResourceSet resourceSet = new ResourceSetImpl();
        resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().
                put("xsd", new XSDResourceFactoryImpl());
        Resource resource = resourceSet.createResource(URI.createURI("foo.xsd"));
        assert(resource != null && resource instanceof XSDResourceImpl);
        resource.getContents().add(x);

        try
        {
            resource.save(out, null);
        }
        catch (IOException e)
        {
            // Failure is logged and reported by a null return rather than rethrown, so callers
            // must check the result.
            LOGGER.warn("Unable to generate schema. Got exception: " + e);
            return null;
        }

        return x;
    }

    /**
     * Uses the same namespace as generateSchema: the root element is prefixed p0 in the target
     * namespace, while row and column elements carry no namespace.
     */
    public Document generateDocument(Rows entries, String ssKey, String wsName) throws Exception {
        String targetNamespace = OBVEFEN_NS_PREFIX + ssKey + "/" + wsName;
        Document document = DocumentBuilderFactory.newInstance().
                newDocumentBuilder().newDocument();

        Element rootElement = document.createElementNS(targetNamespace, "p0:" + wsName);
        document.appendChild(rootElement);
        // Each value list becomes a row element. Each column element is named by entries.tags at
        // the same index, and null cells are skipped, so that column's element is missing for the
        // row.
        for (Iterator<List<Object>> iter = entries.values.iterator(); iter.hasNext();) {
            Element row = document.createElementNS(DEFAULT_NS, ROW_ELEMENT_NAME);
            rootElement.appendChild(row);
            List<Object> values  = iter.next();
            for(int i=0; i<values.size(); i++) {
                Object value = values.get(i);
                if (value != null) {
                    Element col = document.createElement(entries.tags.get(i).toString());
                    col.appendChild(document.createTextNode(value.toString()));
                    row.appendChild(col);
                }
            }
        }

        return document;
    }

    /**
     * Each call makes a fresh handler and parser, so separate parses share no state. Rows come
     * back in document order as maps from element name to trimmed text.
     */
    public List<Map<String, String>> rows(InputStream xml)
            throws SAXException, IOException, ParserConfigurationException
    {
        SpreadsheetContentHandler contentHandler = new SpreadsheetContentHandler();
        SAXParser saxParser = parserFactory.newSAXParser();
        // Do not resolve external entities from the incoming document.
        saxParser.getXMLReader().setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxParser.getXMLReader().setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        InputSource xmlSource = new InputSource(xml);
        saxParser.parse(xmlSource, contentHandler);
        return contentHandler.getRows();
    }
}
