/*
 * Converts between gdata spreadsheet rows and a simple XML shape: a root element named after the
 * worksheet, holding repeated row elements whose children are column values. generateSchema writes
 * an XSD for that shape from one entry's column tags. generateDocument builds a DOM from a list of
 * entries. rows parses such XML back into one name-to-value map per row using a SAX handler. The
 * schema and the document share a target namespace built from OBVEFEN_NS_PREFIX, the spreadsheet
 * key and the worksheet name.
 */
package com.obvefen.connector.google.spreadsheet;

import com.google.gdata.data.spreadsheet.ListEntry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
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
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class SpreadsheetXmlHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(SpreadsheetXmlHandler.class);

    private static final String ROW_ELEMENT_NAME = "row";
    
    public static final String OBVEFEN_NS_PREFIX = "http://www.forms.example/google/spreadsheets/";
    public static final String DEFAULT_NS = "";
    private static String schemaForSchemaURI = "http://www.w3.org/2001/XMLSchema";
    private SAXParserFactory parserFactory;

    public SpreadsheetXmlHandler(SAXParserFactory parserFactory)
    {
        this.parserFactory = parserFactory;
    }
    
	/**
	 * SAX handler that flattens each row element into a map. The text of any element ending inside
	 * a row is stored under that element's name. The end of a row adds the current map to the list
	 * and starts a fresh one. Nesting below a row is not tracked; only the most recently started
	 * name is used.
	 */
	private class SpreadsheetContentHandler extends DefaultHandler {
        private ArrayList<Map<String, String>> rows = 
			new ArrayList<Map<String, String>>(1);
        private Map<String, String> params = new HashMap<String, String>(4);
        private String name; // tag name
        private String value; // tag value

        public void characters(char[] ch, int start, int length) throws SAXException {
            // SAX may deliver one text node in several chunks, so chunks are appended until the
            // next start tag resets the value; e.g. "A" then "nn" gives "Ann".
            value = value != null && value.length() > 0 ? value + new String(ch, start, length) : new String(ch, start, length);
        }

        public void endElement(String uri, String localName, String qName) throws SAXException {
            // The root element's end tag also falls into the else branch. It writes into the fresh
            // map created after the last row, and that map is never added, so the entry does not
            // appear in the result.
            if (ROW_ELEMENT_NAME.equals(qName)) {
                rows.add(params);
                params = new HashMap<String, String>(4);
            } else {
                // Value can be null if we absolutely have no data in XML.
                // If data is just whitespace + newline, getting a ["col_name"] key with " \n" value. 
                params.put(name, value != null ? value.trim() : "");
            }
        }

        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            value = null;
            name = localName;
            // Parsers that are not namespace-aware report an empty localName, so the qualified
            // name is used instead.
            if ("".equals(name)) name = qName; // namespaceAware = false
        }

        public ArrayList<Map<String, String>> getRows() {
            return rows;
        }
	}

    public XSDSchema generateSchema(ListEntry entry, OutputStream out, String ssKey, String wsName)
    {
        return generateSchema(entry, out, ssKey, wsName, true);
    }
	/**
	 * Builds a root element named wsName, with an anonymous sequence holding a row element. The
	 * row's own anonymous sequence has one element per custom tag of the given entry, in tag
	 * order. With repeating false, the row particle keeps the default maxOccurs of one. Example:
	 * ssKey "k1" and wsName "Sheet1" give the target and default namespace OBVEFEN_NS_PREFIX +
	 * "k1/Sheet1".
	 */
	public XSDSchema generateSchema(ListEntry entry, OutputStream out, String ssKey, String wsName, boolean repeating)
	{
		XSDSchema x = XSDFactory.eINSTANCE.createXSDSchema();
		x.setSchemaForSchemaQNamePrefix("xsd");
		x.getQNamePrefixToNamespaceMap().put(x.getSchemaForSchemaQNamePrefix(),schemaForSchemaURI);
		x.setTargetNamespace(OBVEFEN_NS_PREFIX+ssKey+"/"+wsName);
		x.getQNamePrefixToNamespaceMap().put(null, OBVEFEN_NS_PREFIX+ssKey+"/"+wsName);

		XSDElementDeclaration root = XSDFactory.eINSTANCE.createXSDElementDeclaration();
		root.setName(wsName);

		XSDComplexTypeDefinition rootDef = XSDFactory.eINSTANCE.createXSDComplexTypeDefinition();

		root.setAnonymousTypeDefinition(rootDef);
		XSDModelGroup rowSequence = XSDFactory.eINSTANCE.createXSDModelGroup();
		rowSequence.setCompositor(XSDCompositor.SEQUENCE_LITERAL);
		XSDParticle particle =XSDFactory.eINSTANCE.createXSDParticle();
		particle.setContent(rowSequence);
		rootDef.setContent(particle);

		XSDElementDeclaration row = XSDFactory.eINSTANCE.createXSDElementDeclaration();
		row.setName(ROW_ELEMENT_NAME);
		particle =XSDFactory.eINSTANCE.createXSDParticle();
		particle.setContent(row);
		if (repeating) {
			particle.setMaxOccurs(XSDParticle.UNBOUNDED);
		}
		rowSequence.getContents().add(particle);
		
		XSDComplexTypeDefinition rowDef = XSDFactory.eINSTANCE.createXSDComplexTypeDefinition();
		row.setAnonymousTypeDefinition(rowDef);
		XSDModelGroup colSequence = XSDFactory.eINSTANCE.createXSDModelGroup();
		colSequence.setCompositor(XSDCompositor.SEQUENCE_LITERAL);
		particle =XSDFactory.eINSTANCE.createXSDParticle();
		particle.setContent(colSequence);
		rowDef.setContent(particle);
		
		for (String tag : entry.getCustomElements().getTags()) {
			XSDElementDeclaration col = XSDFactory.eINSTANCE.createXSDElementDeclaration();
			col.setName(tag);
			// Every column is typed as xsd:string, whatever the cell contents.
			col.setTypeDefinition(x.getSchemaForSchema().resolveSimpleTypeDefinition(schemaForSchemaURI,"string"));
			particle =XSDFactory.eINSTANCE.createXSDParticle();
			particle.setContent(col);
			colSequence.getContents().add(particle);
		}

		x.getContents().add(root);

		ResourceSet resourceSet = new ResourceSetImpl();
		resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put
			("xsd", new XSDResourceFactoryImpl());
		// Only the .xsd extension of this URI matters: it selects the XSD resource factory
		// registered just above. The save goes to out, not to that location.
		Resource resource = resourceSet.createResource(URI.createURI("foo.xsd"));
		assert resource != null && resource instanceof XSDResourceImpl;
	
		resource.getContents().add(x);
		
		try {
			resource.save(out, null);
			return x;
		} catch (IOException e) {
			// On a write failure the error is logged and null is returned instead of the built
			// schema, so callers must check for null.
			LOGGER.warn("Unable to generate schema. Got exception: "+e);
			return null;
		}
	}

	/**
	 * The root is created in the target namespace with prefix p0. Row elements use the empty
	 * namespace, and columns are created without namespace support. Columns with null or empty
	 * values are left out, so a row may have fewer children than the schema declares. Parser
	 * configuration errors propagate as the declared Exception.
	 */
	public Document generateDocument(List<ListEntry> entries, String ssKey, String wsName ) throws Exception
	{
		String targetNamespace = OBVEFEN_NS_PREFIX+ssKey+"/"+wsName;
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element rootElement = document.createElementNS(targetNamespace,"p0:"+wsName);
		document.appendChild(rootElement);
		for (ListEntry entry : entries) {
			Element row = document.createElementNS(DEFAULT_NS,ROW_ELEMENT_NAME);
			rootElement.appendChild(row);
			for (String tag : entry.getCustomElements().getTags()) {
	
				String value = entry.getCustomElements().getValue(tag);
				if (value != null && value.length() > 0) {
			
					Element col = document.createElement(tag);
					col.appendChild(document.createTextNode(value));
					row.appendChild(col);
				}
			}
		}
		return document;
	}

    public List<Map<String, String>> rows(InputStream xml) throws SAXException, IOException, ParserConfigurationException {
        SpreadsheetContentHandler c = new SpreadsheetContentHandler();

        // A new parser and a new handler are created on each call, so rows collected in one call
        // never mix with another's.
        SAXParser saxParser = parserFactory.newSAXParser();
        // incoming XML must not pull in external entities
        XMLReader reader = saxParser.getXMLReader();
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        InputSource xmlSource = new InputSource(xml); // may be null URI, xml stream only used if reader is null.
        saxParser.parse(xmlSource, c);

        // Each map holds the trimmed text for each column name; a column element with no text at
        // all maps to an empty string.
        return c.getRows();
    }	
}
