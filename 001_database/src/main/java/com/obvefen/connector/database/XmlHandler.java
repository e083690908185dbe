/*
 * Converts between JDBC result sets and XML for one Query, in both directions. In the output
 * direction, generateDocument walks a ResultSet and builds a DOM tree of row elements, one child
 * element per column. It reformats DATE, TIME and TIMESTAMP strings from the query set's database
 * patterns to its XML patterns. In the input direction, parseXml streams a document through a
 * schema ValidatorHandler into the inner DBContentHandler, which turns each row element into a
 * column-name to value map. The same six SimpleDateFormat fields drive both directions, but with
 * parse and format swapped. The formats, the row counter and the SAX handler state are kept per
 * instance.
 */
package com.obvefen.connector.database;

import com.obvefen.connector.database.configuration.ColumnMetaData;
import com.obvefen.connector.database.configuration.Query;
import com.obvefen.connector.database.configuration.QueryMetaData;
import com.obvefen.connector.database.configuration.QuerySet;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.validation.Schema;
import javax.xml.validation.ValidatorHandler;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.support.JdbcUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class XmlHandler {

    private static final Logger LOGGER = LoggerFactory
            .getLogger(XmlHandler.class);

    /**
     * Element name shared by both directions: generateRows writes it, and DBContentHandler
     * compares qualified names against it to open and close a row map.
     */
    public static final String ROW_ELEMENT_NAME = "row";

    public static final String OBVEFEN_NS_PREFIX = "http://www.formvendor.example/database/";

    public static final String DEFAULT_NS = "";

    /**
     * Builds a namespace from the shared prefix: with a query it is the prefix plus the query
     * name, otherwise the prefix plus "schema/" plus the query set name.
     */
    public static String targetNamespace(QuerySet querySet, Query query) {
        if (query != null) {
            return OBVEFEN_NS_PREFIX + query.getName();
        } else {
            return OBVEFEN_NS_PREFIX + "schema/" + querySet.getName();
        }
    }

    /**
     * Database-side default patterns. The constructor always replaces them with the query set's
     * patterns, so these initial values apply only until construction finishes.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    private SimpleDateFormat timeStampFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");

    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

    /**
     * XML-side default patterns, likewise replaced in the constructor; the timestamp pattern
     * writes a literal T separator and Z suffix.
     */
    private SimpleDateFormat xmlDateFormat = new SimpleDateFormat("yyyy-MM-dd");

    private SimpleDateFormat xmlTimeFormat = new SimpleDateFormat("HH:mm:ss");

    private SimpleDateFormat xmlTimeStampFormat = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss'Z'");

    /**
     * Static and shared by every instance; each parseXml call still obtains its own SAXParser from
     * it.
     */
    private static final SAXParserFactory SAX_PARSER_FACTORY = SAXParserFactory
            .newInstance();

    static {
        // Namespace awareness makes SAX report local names and namespace URIs, which the schema
        // validator and the xsi:nil lookup in startElement depend on.
        SAX_PARSER_FACTORY.setNamespaceAware(true);
        try {
            // If the parser implementation rejects this feature, the failure is only logged and
            // parsing proceeds without it.
            SAX_PARSER_FACTORY
                    .setFeature(
                            javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING,
                            true);

        } catch (Exception e) {
            LOGGER.warn("Could not enable secure XML processing: {}",
                    e.toString());
        }
    }

    /**
     * Collects rows while SAX events pass through; an instance holds state for one parse only, so
     * parseXml creates a fresh one per call.
     */
    class DBContentHandler extends DefaultHandler {

        private final QueryMetaData metaData;

        // List of name/value maps of XML data
        private ArrayList<Map<String, String>> rows = new ArrayList<Map<String, String>>(
                1);

        // Map of parameters for a single row
        private Map<String, String> params;

        // Name of current column
        private String name;

        // Value of current column
        private String value;

        /**
         * True between the start and end of a row element; events outside a row are not recorded.
         */
        private boolean inRow;

        public DBContentHandler(QueryMetaData metaData) {
            this.metaData = metaData;
        }

        public void characters(char[] ch, int start, int length)
                throws SAXException {
            // SAX may deliver one text node in several chunks, so chunks are concatenated;
            // startElement resets value to null so each column starts empty.
            value = value != null && value.length() > 0 ? value
                    + new String(ch, start, length) : new String(ch, start,
                    length);
        }

        /**
         * Closing the row element stores the whole map; closing any other element inside a row
         * stores that column once, keyed by its name.
         */
        public void endElement(String uri, String localName, String qName)
                throws SAXException {
            if (inRow) {
                // Add the current row to the list
                if (XmlHandler.ROW_ELEMENT_NAME.equals(qName)) {
                    rows.add(params);
                    inRow = false;
                } else {
                    if (params.containsKey(name)) {
                        // The column was already recorded as nil
                        assert query.isEmitNullColumns();
                    } else {

                        // A known column gets trimmed and converted from XML notation to database
                        // notation by formatValue. An unknown column keeps its raw, untrimmed
                        // text.
                        ColumnMetaData colMetaData = metaData.getColumn(name);
                        if (colMetaData != null) {
                            int colType = colMetaData.getSqlType();
                            value = formatValue(value, colType);
                        } else {
                            LOGGER.warn("Could not check type for column {}",
                                    name);
                        }
                        // Otherwise, just add the pair of name/value
                        params.put(name, value);
                    }
                }
            }
        }

        /**
         * Opening a row also runs the in-row branch below, so name briefly becomes "row"; the next
         * column start overwrites it.
         */
        public void startElement(String uri, String localName, String qName,
                                 Attributes attributes) throws SAXException {
            // New row
            if (XmlHandler.ROW_ELEMENT_NAME.equals(qName)) {
                inRow = true;
                params = new HashMap<String, String>();
            }

            if (inRow) {
                // Store the name of the current column
                value = null;
                // With namespace processing on, localName is normally set; qName is the fallback
                // when it comes back empty.
                name = localName;
                if ("".equals(name)) {
                    name = qName;
                }

                // An explicit xsi:nil="true" records a null value at once, and endElement then
                // leaves the key untouched, so any text inside cannot override it.
                String nil = attributes
                        .getValue("http://www.w3.org/2001/XMLSchema-instance",
                                "nil");
                if (Boolean.TRUE.toString().equals(nil)) {
                    params.put(name, null);
                }
            }
        }

        public List<Map<String, String>> getRows() {
            return this.rows;
        }
    };

    /**
     * Private and not written anywhere in this class, so it stays empty; parseXml returns it as
     * the single fallback row.
     */
    private Map<String, String> uriParams = new HashMap<String, String>();

    /**
     * Namespace of the generated root element; the two-argument constructor leaves it null.
     */
    private String targetNamespace;

    private Query query;

    /**
     * Incremented once per result-set row in generateRows and never reset, so it accumulates
     * across calls on the same instance.
     */
    private int rowCount;

    private QueryMetaData metaData;

    public XmlHandler(Query query, QueryMetaData metaData) {
        this(query, metaData, null);
    }

    /**
     * Needs a query with a query set, since all six formats are read from it; each pattern is
     * compiled into a new SimpleDateFormat owned by this handler.
     */
    public XmlHandler(Query query, QueryMetaData metaData, String targetNs) {
        this.metaData = metaData;
        this.query = query;
        this.targetNamespace = targetNs;
        setDateFormat(new SimpleDateFormat(query.getQuerySet().getDateFormat()));
        setTimeFormat(new SimpleDateFormat(query.getQuerySet().getTimeFormat()));
        setTimeStampFormat(new SimpleDateFormat(query.getQuerySet()
                .getTimeStampFormat()));

        setXmlDateFormat(new SimpleDateFormat(query.getQuerySet()
                .getXmlDateFormat()));

        setXmlTimeFormat(new SimpleDateFormat(query.getQuerySet()
                .getXmlTimeFormat()));
        setXmlTimeStampFormat(new SimpleDateFormat(query.getQuerySet()
                .getXmlTimeStampFormat()));
    }

    public String getTargetNamespace() {
        return targetNamespace;
    }

    public Query getQuery() {
        return query;
    }

    public int getRowCount() {
        return rowCount;
    }

    /**
     * Builds the document and writes it indented to the stream. Any exception is logged and turns
     * into a null return instead of propagating.
     */
    public Document generateDocument(ResultSet resultSet, OutputStream out) {
        try {
            Document document = generateDocument(resultSet);

            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            StreamResult result = new StreamResult(out);

            t.transform(new DOMSource(document), result);

            return document;
        } catch (Exception e) {
            LOGGER.error("Cannot generate XML", e);
            return null;
        }
    }

    /**
     * Same as the stream variant, but transformation and SQL exceptions propagate to the caller.
     */
    public Document generateDocument(ResultSet resultSet, Writer out)
            throws Exception {
        Document document = generateDocument(resultSet);

        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");

        t.transform(new DOMSource(document), new StreamResult(out));

        return document;
    }

    private Document generateDocument(ResultSet resultSet) throws Exception {
        Document document = DocumentBuilderFactory.newInstance()
                .newDocumentBuilder().newDocument();

        // The root element carries the fixed prefix p0 and is named after the query; rows are
        // appended beneath it.
        Element rootElement = document.createElementNS(targetNamespace, "p0:"
                + query.getName());
        document.appendChild(rootElement);

        boolean hasNil = generateRows(resultSet, document, rootElement);

        // The xsi prefix is declared on the root only when at least one nil column was written, so
        // documents without nulls carry no extra namespace declaration.
        if (query.isEmitNullColumns() && hasNil) {
            rootElement.setAttribute("xmlns:xsi",
                    "http://www.w3.org/2001/XMLSchema-instance");
        }

        return document;
    }

    /**
     * Returns whether any column was marked nil; a null result set yields a bare root with no
     * rows.
     */
    private boolean generateRows(ResultSet resultSet, Document document,
                                 Element rootElement) throws SQLException {

        if (resultSet == null) {
            return false;
        }
        boolean hasNil = false;
        // Get column metadata
        ResultSetMetaData rsMetaData = resultSet.getMetaData();

        // Loop through the result set
        while (resultSet.next()) {
            rowCount++;

            Element row = document.createElementNS(DEFAULT_NS,
                    ROW_ELEMENT_NAME);
            rootElement.appendChild(row);

            // Column indexes are 1-based per JDBC, and the column count is re-read from the
            // metadata on each iteration.
            for (int column = 1; column <= rsMetaData.getColumnCount(); column++) {
                // Normally, the column name is used as the field name
                // But if the query uses column aliases, then use those as
                // field names.
                Element col = document.createElement(JdbcUtils
                        .lookupColumnName(rsMetaData, column));

                // A SQL NULL skips conversion. With emitNullColumns off, it becomes an empty
                // element with neither text nor attribute.
                String value = resultSet.getString(column);
                if (value != null) {
                    value = parseValue(value, rsMetaData.getColumnType(column));
                    // A date or time that fails to parse comes back null and is written as empty
                    // text rather than dropped.
                    col.appendChild(document.createTextNode(value != null ? value
                            : ""));
                } else if (query.isEmitNullColumns()) {
                    // The qualified name xsi:nil pairs with the xmlns:xsi declaration added on the
                    // root in generateDocument.
                    col.setAttributeNS(
                            "http://www.w3.org/2001/XMLSchema-instance",
                            "xsi:nil", Boolean.TRUE.toString());
                    hasNil = true;
                }

                // Append the column to the row
                row.appendChild(col);
            }
        }
        return hasNil;
    }

    /**
     * Format of appropriate column from SQL RDBMS notation to notation that
     * expected by XML or leave the same value.
     *
     * @param value      - value for format
     * @param columnType - type of appropriate column
     * @return formatted value
     */
    protected String parseValue(String value, int columnType) {
        if (value != null) {
            // Only the three JDBC temporal types are converted; every other type, including null
            // input, is returned unchanged.
            switch (columnType) {
                case Types.DATE:
                    return parseADate(value);
                case Types.TIME:
                    return parseATime(value);
                case Types.TIMESTAMP:
                    return parseATimestamp(value);
                default:
                    break;
            }
        }

        return value;
    }

    /**
     * Format of appropriate column from XMl notation to notation that
     * expected by SQL RDBMS or leave the same.
     *
     * @param value      - value for format
     * @param columnType - type of appropriate column
     * @return formatted value
     */
    protected String formatValue(String value, int columnType) {
        if (value != null) {
            // Trimming happens before the type switch, so even non-temporal values leave here
            // without surrounding whitespace.
            value = value.trim();
            switch (columnType) {
                case Types.DATE:
                    return formatADate(value);
                case Types.TIME:
                    return formatATime(value);
                case Types.TIMESTAMP:
                    return formatATimestamp(value);
                default:
                    break;
            }
        }
        return value;
    }

    /**
     * Parses with the database pattern and re-formats with the XML pattern; if either format is
     * null, the string passes through unchanged. A parse failure is logged and yields null.
     */
    private String parseADate(String s) {
        if (dateFormat != null && xmlDateFormat != null) {
            try {
                return xmlDateFormat.format(dateFormat.parse(s));
            } catch (ParseException e) {
                LOGGER.error("Cannot generate XML", e);
                return null;
            }
        }

        return s;
    }

    /**
     * For example, with a database pattern HH:mm and an XML pattern HH:mm:ss, "14:05" parses and
     * becomes "14:05:00".
     */
    private String parseATime(String s) {
        if (timeFormat != null && xmlTimeFormat != null) {
            try {
                return xmlTimeFormat.format(timeFormat.parse(s));
            } catch (ParseException e) {
                LOGGER.error("Cannot generate XML", e);
                return null;
            }
        }

        return s;
    }

    /**
     * Same parse-then-format approach for timestamps, from the database timestamp pattern to the
     * XML timestamp pattern.
     */
    private String parseATimestamp(String s) {
        if (timeStampFormat != null && xmlTimeStampFormat != null) {
            try {
                return xmlTimeStampFormat.format(timeStampFormat.parse(s));
            } catch (ParseException e) {
                LOGGER.error("Cannot generate XML", e);
                return null;
            }
        }

        return s;

    }

    /**
     * Reverse of parseADate: parses with the XML pattern and formats with the database pattern. A
     * failure logs the offending value and yields null, which endElement stores as the column's
     * value.
     */
    private String formatADate(String s) {
        if (xmlDateFormat != null && dateFormat != null) {
            try {
                return dateFormat.format(xmlDateFormat.parse(s));
            } catch (ParseException e) {
                LOGGER.error(
                        "Cannot convert from XML value " + s + " to JDBC value",
                        e);
                return null;
            }
        }

        return s;
    }

    /**
     * Reverse of parseATime. With the patterns from the example above, "14:05:00" becomes "14:05".
     */
    private String formatATime(String s) {
        if (xmlTimeFormat != null && timeFormat != null) {
            try {
                return timeFormat.format(xmlTimeFormat.parse(s));
            } catch (ParseException e) {
                LOGGER.error(
                        "Cannot convert from XML value " + s + " to JDBC value",
                        e);
                return null;
            }
        }

        return s;
    }

    /**
     * Reverse of parseATimestamp, used for incoming TIMESTAMP columns.
     */
    private String formatATimestamp(String s) {
        if (xmlTimeStampFormat != null && timeStampFormat != null) {
            try {
                return timeStampFormat.format(xmlTimeStampFormat.parse(s));
            } catch (ParseException e) {
                LOGGER.error(
                        "Cannot convert from XML value " + s + " to JDBC value",
                        e);
                return null;
            }
        }

        return s;
    }

    /**
     * Validates and parses the XML into one map per row element, with values already in database
     * notation. The schema is required, since a validator handler is built from it.
     */
    public List<Map<String, String>> parseXml(Reader reader, Schema schema)
            throws ParserConfigurationException, SAXException, IOException {

        // The reader can be read only once, so the debug branch copies it fully into memory, logs
        // the text, and parses the copy instead.
        if (LOGGER.isDebugEnabled()) {
            StringWriter sw = new StringWriter();
            IOUtils.copy(reader, sw);
            String xml = sw.toString();
            LOGGER.debug("Parsing received XML Document for query{}:\n {}",
                    query.getId(), xml);
            reader = new StringReader(xml);
        }

        DBContentHandler c = new DBContentHandler(metaData);

        // Create parser instance
        SAXParser saxParser = SAX_PARSER_FACTORY.newSAXParser();
        XMLReader xmlReader = saxParser.getXMLReader();
        try {
            xmlReader.setFeature(
                    "http://apache.org/xml/features/honour-all-schemaLocations",
                    true);
        } catch (Exception e) {
            // Optional feature; ignored if the parser does not support it
        }

        // Turns off DTD loading and external entity resolution where the parser supports it.
        // Unsupported features are skipped silently, so parsing still goes ahead.
        try {
            xmlReader.setDTDHandler(null);
            xmlReader.setFeature(
                    "http://apache.org/xml/features/nonvalidating/load-external-dtd",
                    false);
            xmlReader.setFeature(
                    "http://xml.org/sax/features/external-general-entities",
                    false);
            xmlReader.setFeature(
                    "http://xml.org/sax/features/external-parameter-entities",
                    false);
        } catch (Exception e) {
            // Optional features; ignored if the parser does not support them
        }
        // Events flow from the XML reader into the validator and from there into DBContentHandler,
        // so the row collector sees only what the validator passes on.
        ValidatorHandler handler = schema.newValidatorHandler();
        xmlReader.setContentHandler(handler);
        // Warnings, errors and fatal errors are all only logged. Because none of them rethrows,
        // schema violations do not stop the parse, and rows are still collected.
        handler.setErrorHandler(new ErrorHandler() {
            public void warning(SAXParseException exception)
                    throws SAXException {
                LOGGER.warn(exception.getMessage());
            }

            public void fatalError(SAXParseException exception)
                    throws SAXException {
                LOGGER.warn(exception.getMessage());
            }

            public void error(SAXParseException exception) throws SAXException {
                LOGGER.warn(exception.getMessage());
            }
        });
        handler.setContentHandler(c);
        InputSource xmlSource = new InputSource(reader);
        xmlReader.parse(xmlSource);

        // Each map holds the column values of one row element, in document order.
        List<Map<String, String>> rows = c.getRows();

        if (rows.isEmpty()) {
            // If the input XML doc had no rows then return one row without values: the callers take them from the URI
            return Collections.singletonList(uriParams);
        }
        return rows;
    }

    public SimpleDateFormat getDateFormat() {
        return dateFormat;
    }

    /**
     * Setting any format to null disables conversion for that type in both directions, so values
     * pass through as received.
     */
    public void setDateFormat(SimpleDateFormat dateFormat) {
        this.dateFormat = dateFormat;
    }

    public SimpleDateFormat getTimeStampFormat() {
        return timeStampFormat;
    }

    public void setTimeStampFormat(SimpleDateFormat timeStampFormat) {
        this.timeStampFormat = timeStampFormat;
    }

    public SimpleDateFormat getTimeFormat() {
        return timeFormat;
    }

    public void setTimeFormat(SimpleDateFormat timeFormat) {
        this.timeFormat = timeFormat;
    }

    public SimpleDateFormat getXmlDateFormat() {
        return xmlDateFormat;
    }

    public void setXmlDateFormat(SimpleDateFormat xmlDateFormat) {
        this.xmlDateFormat = xmlDateFormat;
    }

    public SimpleDateFormat getXmlTimeFormat() {
        return xmlTimeFormat;
    }

    public void setXmlTimeFormat(SimpleDateFormat xmlTimeFormat) {
        this.xmlTimeFormat = xmlTimeFormat;
    }

    public SimpleDateFormat getXmlTimeStampFormat() {
        return xmlTimeStampFormat;
    }

    public void setXmlTimeStampFormat(SimpleDateFormat xmlTimeStampFormat) {
        this.xmlTimeStampFormat = xmlTimeStampFormat;
    }
}
