/*
 * Serves one named query from a query set as an HTTP resource: GET runs its retrieve SQL, POST its
 * create SQL, PUT its update SQL and DELETE its delete SQL, all through the inherited JDBC
 * template. The constructor decodes the query set and query names from the request and fixes which
 * response media types (XML, JSON) are offered. Each handler passes those names and a callback to
 * the inherited handle method. The callback checks that the needed operation and its SQL exist,
 * binds URI parameters (and, for POST and PUT, rows parsed from the payload against a schema),
 * then executes. GET may serve from a cache keyed on query, operation, parameters and media type,
 * storing fresh output on a miss. PUT can first delete database rows missing from the payload, and
 * can fall back to the create operation when an update changes nothing.
 */
package com.obvefen.connector.database;

import com.obvefen.connector.database.configuration.CreateOperation;
import com.obvefen.connector.database.configuration.DeleteOperation;
import com.obvefen.connector.database.configuration.Query;
import com.obvefen.connector.database.configuration.QueryMetaData;
import com.obvefen.connector.database.configuration.QuerySet;
import com.obvefen.connector.database.configuration.RetrieveOperation;
import com.obvefen.connector.database.configuration.UpdateOperation;
import com.obvefen.connector.database.service.SchemaValidatorService;
import com.obvefen.connector.database.service.XMLSchemaService;
import com.obvefen.connector.database.util.DBUtil;
import com.obvefen.connector.database.util.JSONEmitter;
import com.obvefen.connector.database.util.Utilities;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.validation.Schema;

import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.httpclient.URIException;
import org.json.JSONException;
import org.restlet.Context;
import org.restlet.data.CharacterSet;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Parameter;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.resource.Representation;
import org.restlet.resource.StringRepresentation;
import org.restlet.resource.Variant;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.PreparedStatementCallback;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.util.StringUtils;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * One instance is built per request, so the two name fields below hold that request's routing
 * values for every handler method.
 */
public class QueryResource extends AbstractResource {

    /**
     * Decoded query name from the request attributes; used with querySetName to look up the query
     * and to derive the default target namespace.
     */
    String queryName;
    /**
     * Decoded query set name; the first key for the query lookup in handle.
     */
    String querySetName;

    /**
     * Validates incoming XML payloads; getSchema asks it for either the query-level or the
     * set-level schema.
     */
    @Autowired
    SchemaValidatorService schemaService;

    /**
     * Restlet resource object handling HTTP requests.
     */
    public QueryResource(Context context, Request request, Response response) throws URIException {
        super(context, request, response);
        // Both names come from the route's template variables in the request attributes and are
        // URI-decoded before being used as lookup keys.
        querySetName = Utilities.decodeURIParameter((String) request.getAttributes().get("querySetName"));
        queryName = Utilities.decodeURIParameter((String) request.getAttributes().get("queryName"));

        // Want a variant to return either json or xml
        Parameter mediaType = request.getResourceRef().getQueryAsForm().getFirst("_mediaType");
        // With no _mediaType parameter both variants are offered, and Restlet content negotiation
        // against the Accept header chooses between them.
        if (mediaType == null) {
            getVariants().add(new Variant(MediaType.APPLICATION_XML));
            getVariants().add(new Variant(MediaType.APPLICATION_JSON));
        } else if (mediaType.getValue().equals("xml")) {
            getVariants().add(new Variant(MediaType.APPLICATION_XML));
        } else if (mediaType.getValue().equals("json")) {
            getVariants().add(new Variant(MediaType.APPLICATION_JSON));
        }
    }

    /**
     * Returns the target namespace for the generated schema. This is the value of the
     * '_obvefen.doc-uri.targetnamespace' HTTP header if it is present in the request, otherwise it is derived from the
     * query set and query names.
     */
    protected String getTargetNamespace() {
        // Restlet keeps the raw HTTP headers as a Form under this request attribute; it is absent
        // when no headers were recorded.
        Form headers = (Form) getRequest().getAttributes().get("org.restlet.http.headers");
        if (headers != null) {
            String targetNs = headers.getFirstValue("_obvefen.doc-uri.targetnamespace");
            // An empty or missing header value falls through to the derived namespace rather than
            // being used as is.
            if (!StringUtils.isEmpty(targetNs)) {
                return targetNs;
            }
        }
        // Default namespace built from the two decoded names; getSchema and getXSDSchema compare
        // against this same derivation to decide which schema to use.
        return XMLSchemaService.targetNs(querySetName, queryName);
    }

    /**
     * Executes the 'retrieve' operation of this query.
     * <p>
     * If a '_mediaType' parameter is specified in the request query string, that media type will be considered.
     * Otherwise the content type will be chosen based on the Accept header of the request.
     * </p>
     */
    @Override
    public Representation getRepresentation(final Variant variant) {
        // handle resolves the query from the two names and runs the callback; exceptions thrown
        // inside are turned into the HTTP error by that inherited method.
        return handle(querySetName, queryName, new QueryHandler<Representation>() {
            @Override
            public Representation handle(Query query) throws Exception {
                final RetrieveOperation op = query.getRetrieveOperation();
                // A missing operation or missing SQL is reported as 404 before any database work.
                if (op == null) {
                    throw new DBConnectorException(Status.CLIENT_ERROR_NOT_FOUND, "Retrieve operation not defined for query " + query.getId());
                }
                if (!op.hasStatement()) {
                    throw new DBConnectorException(Status.CLIENT_ERROR_NOT_FOUND, "Retrieve SQL template not defined for operation " + op.getId());
                }

                // Only the parameter names declared by the retrieve operation are read from the
                // URI, so extra query-string values are not bound.
                final Map<String, String> uriParams = Utilities.parseUriParameters(QueryResource.this, op.getParameterNames());
                LOGGER.debug("URI parameters received for operation {}:{}", op.getId(), uriParams);

                // The caching flag is read per request, so a query switches between cached and
                // direct reads without any change here.
                if (query.getRetrieveOperation().isCachingConfigured() == true) {
                    // Use cache
                    return getCachedRepresentation(variant, query, op, uriParams);
                } else {
                    // Fetch from database
                    return getFreshRepresentation(variant, query, op, uriParams);
                }

            }
        });
    }

    /**
     * The cache key combines query, operation, URI parameter values and media type, so XML and
     * JSON output for the same parameters are stored separately.
     */
    private Representation getCachedRepresentation(final Variant variant, final Query query, final RetrieveOperation op, final Map<String, String> uriParams) throws Exception {
        Representation representation = null;
        LOGGER.info("Retrieving representation String from cache.");
        String representationString = cacheManager.getCacheElement(query, op, uriParams, variant.getMediaType());
        // A null or whitespace-only cached string counts as a miss, so an empty cached result is
        // always regenerated from the database.
        boolean representationFound = representationString != null && representationString.trim().length() > 0;
        if (representationFound) {
            LOGGER.info("Using cached representation. Not yet expired.");
            // Cached XML is rewrapped as a string with the XML media type and cached JSON as a
            // JsonRepresentation; any other media type leaves the result null.
            if (variant.getMediaType().equals(MediaType.APPLICATION_XML)) {
                representation = new StringRepresentation(representationString, MediaType.APPLICATION_XML);
            } else if (variant.getMediaType().equals(MediaType.APPLICATION_JSON)) {
                representation = new JsonRepresentation(representationString);
            }
        } else {
            if (!representationFound) {
                LOGGER.info("Caching for the first time. Retrieve fresh from database.");
            } else {
                LOGGER.info("Cached representation already expired. Retrieve fresh from database.");
            }
            // On a miss the fresh representation is built first and its text stored afterwards;
            // the same representation object is returned to the client.
            representation = getFreshRepresentation(variant, query, op, uriParams);
            try {
                cacheManager.putCacheElement(query, op, uriParams, variant.getMediaType(), representation.getText());
            } catch (IOException e) {
                // A failure to read the text for caching is only logged, so the client still
                // receives the fresh result.
                LOGGER.error("Unable to cache query", e);
            }
        }
        return representation;
    }

    /**
     * JdbcTemplate.execute runs the creator, then the callback, and closes the prepared statement
     * afterwards; the callback only closes the result set it opened.
     */
    private Representation getFreshRepresentation(final Variant variant, final Query query, final RetrieveOperation op, final Map<String, String> uriParams) throws Exception {

        final QuerySet querySet = query.getQuerySet();
        return jdbcTemplate.execute(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection con) throws SQLException {
                PreparedStatement ps = Utilities.createStatement(con, -1, -1, op.getSql());
                // GET binds no payload row: the row argument is null, so statement parameters are
                // filled only from the URI parameters.
                Utilities.setParameters(ps, op.getParameters(), null, uriParams, query.isEmitNullColumns());
                return ps;
            }
        }, new PreparedStatementCallback<Representation>() {
            @Override
            public Representation doInPreparedStatement(PreparedStatement ps) throws SQLException {
                // DBUtil.getResultSet can yield null, which is why getMetadata checks for null
                // before reading metadata.
                final ResultSet rs = DBUtil.getResultSet(op, ps);
                try {
                    QueryMetaData queryMetaData = getMetadata(ps, rs);

                    return extractData(rs, queryMetaData);
                }

                finally {
                    // The result set is closed even when XML or JSON generation throws.
                    JdbcUtils.closeResultSet(rs);
                }
            }

            // Column metadata comes from both the connection's database metadata and the result
            // set's metadata, combined by metaDataService for this query.
            QueryMetaData getMetadata(PreparedStatement ps, ResultSet rs) throws SQLException {
                if (rs == null) {
                    return null;
                }
                return metaDataService.createMetaData(query, ps.getConnection().getMetaData(), rs.getMetaData());
            }

            // Picks the serializer from the negotiated variant; a media type that is neither XML
            // nor JSON returns null.
            Representation extractData(ResultSet rs, QueryMetaData queryMetaData) throws SQLException {

                Representation result = null;

                if (variant.getMediaType().equals(MediaType.APPLICATION_XML)) {
                    Writer out = new StringWriter();
                    // The namespace is taken per request, so a namespace header changes the
                    // namespace of the generated XML.
                    XmlHandler xmlHandler = new XmlHandler(query, queryMetaData, getTargetNamespace());
                    try {
                        Document document = xmlHandler.generateDocument(rs, out);

                        LOGGER.info("XML rows retrieved for query {}: {}", query.getId(), xmlHandler.getRowCount());

                        String xml = out.toString();
                        // A root element with no children means no rows; if the query set asks for
                        // it, the reply is an empty UTF-8 string with no XML media type instead of
                        // an empty root element.
                        if (document.getDocumentElement().getFirstChild() == null && querySet.isEmptyStringForEmptyResultSet()) {
                            LOGGER.debug("Generated empty XML document for query {}", query.getId());
                            result = new StringRepresentation("");
                            result.setCharacterSet(CharacterSet.UTF_8);
                        } else {
                            LOGGER.debug("Generated XML document for query {}:\n{}", query.getId(), xml);

                            result = new StringRepresentation(out.toString(), MediaType.APPLICATION_XML);
                            result.setCharacterSet(CharacterSet.UTF_8);

                        }
                    } catch (Exception e) {
                        // Any failure during XML generation, including from the result set, is
                        // reported as 500 with the query id.
                        throw new DBConnectorException(Status.SERVER_ERROR_INTERNAL, "Could not generate XML from result set for query " + query.getId(), e);
                    }
                } else if (variant.getMediaType().equals(MediaType.APPLICATION_JSON)) {
                    JSONEmitter jsonEmitter = new JSONEmitter(query, queryMetaData);
                    try {
                        // emitDocument reads the whole result set into a JSON object, which is
                        // then serialized to a string once.
                        String json = jsonEmitter.emitDocument(rs).toString();

                        LOGGER.info("JSON rows retrieved for query {}: {}", query.getId(), jsonEmitter.getRowCount());

                        result = new StringRepresentation(json, MediaType.APPLICATION_JSON);
                        result.setCharacterSet(CharacterSet.UTF_8);
                        LOGGER.debug("Generated JSON document for query {}:\n{}", query.getId(), json);

                    } catch (JSONException e) {
                        // Only JSON construction errors are wrapped here; SQLExceptions propagate
                        // out of the callback to JdbcTemplate.
                        throw new DBConnectorException(Status.SERVER_ERROR_INTERNAL, "Could not generate JSON from result set for query " + query.getId(), e);
                    }

                }
                return result;
            }

        });
    }

    /**
     * Executes the 'create' operation of this query.
     */
    @Override
    public void post(final Representation entity) {
        // POST has no response entity; the callback returns null and status handling is left to
        // handle.
        handle(querySetName, queryName, new QueryHandler<Void>() {
            @Override
            public Void handle(Query query) throws IOException, FileUploadException, ParserConfigurationException, SAXException, SQLException {
                final CreateOperation op = query.getCreateOperation();
                if (op == null) {
                    throw new DBConnectorException(Status.CLIENT_ERROR_NOT_FOUND, "Create operation not defined for query " + query.getId());
                }
                if (!op.hasStatement()) {
                    throw new DBConnectorException(Status.CLIENT_ERROR_NOT_FOUND, "Create SQL template not defined for operation " + op.getId());
                }

                // Metadata and schema let parseRows validate the payload and map its elements to
                // column values for each row.
                QueryMetaData queryMetaData = metaDataService.getMetadata(query);
                Schema schema = getSchema(query);

                // Unlike GET, parameter names are taken from the query rather than from the create
                // operation.
                final Map<String, String> uriParams = Utilities.parseUriParameters(QueryResource.this, query.getParameterNames());
                LOGGER.debug("URI parameters received for operation {}:{}", op.getId(), uriParams);

                // Each parsed row is a map of column name to string value; an empty list means the
                // payload carried no rows.
                List<Map<String, String>> rows = Utilities.parseRows(query, queryMetaData, schema, entity);

                LOGGER.debug("Rows received in payload for operation {}:{}", op.getId(), rows);

                executeCreate(query, op, rows, uriParams);

                return null;
            }
        });
    }

    /**
     * Performs the 'create' database operation
     * 
     */
    private void executeCreate(final Query query, final CreateOperation op, final List<Map<String, String>> rows, final Map<String, String> uriParams) throws URIException,
            SQLException {
        // All inserts run on one connection from the template with one prepared statement, reused
        // for every row and closed in finally.
        jdbcTemplate.execute((ConnectionCallback<Void>) cn -> {
            PreparedStatement s = Utilities.createStatement(cn, -1, -1, op.getSql());
            try {
                // With no rows the create SQL runs once, bound only from URI parameters.
                if (rows.isEmpty()) {
                    Utilities.setParameters(s, op.getParameters(), null, uriParams, query.isEmitNullColumns());
                    int rowsUpdated = s.executeUpdate();
                    LOGGER.info("Rows created by operation {}: {}", op.getId(), rowsUpdated);
                } else if (rows.size() != 1 && JdbcUtils.supportsBatchUpdates(cn)) {

                    for (Map<String, String> row : rows) {
                        Utilities.setParameters(s, op.getParameters(), row, uriParams, query.isEmitNullColumns());
                        s.addBatch();
                    }

                    int[] rowsUpdated = s.executeBatch();
                    for (int i = 0; i < rowsUpdated.length; ++i) {
                        LOGGER.info("Rows created by operation {}: {} - " + rows.get(i), op.getId(), rowsUpdated[i]);
                    }
                } else {
                    int rowsUpdated = 0;
                    for (Map<String, String> row : rows) {
                        Utilities.setParameters(s, op.getParameters(), row, uriParams, query.isEmitNullColumns());
                        int updates = s.executeUpdate();
                        LOGGER.info("Rows created by operation {}: {} - " + row, op.getId(), updates);
                        rowsUpdated += updates;
                    }
                }

                return null;
            } finally {
                JdbcUtils.closeStatement(s);
            }
        });
    }

    /**
     * Executes the 'update' operation of this query.
     */
    @Override
    public void put(final Representation entity) {
        // PUT validates and parses the payload like POST, then runs auto-delete, update and
        // auto-create on one connection.
        handle(querySetName, queryName, new QueryHandler<Void>() {
            @Override
            public Void handle(final Query query) throws Exception {
                final UpdateOperation op = query.getUpdateOperation();
                if (op == null) {
                    throw new DBConnectorException(Status.CLIENT_ERROR_NOT_FOUND, "Update operation not defined for query " + query.getId());
                }
                if (!op.hasStatement()) {
                    throw new DBConnectorException(Status.CLIENT_ERROR_NOT_FOUND, "Update SQL statement not defined for operation " + op.getId());
                }

                QueryMetaData queryMetaData = metaDataService.getMetadata(query);
                Schema schema = getSchema(query);

                // The XSD text is only built when debug logging is on, since it is used for
                // nothing but the log message.
                if (LOGGER.isDebugEnabled()) {
                    String xmlSchema = getXSDSchema(query);
                    LOGGER.debug("Parsing XML document for query {} with schema:\n{}", query.getId(), xmlSchema);
                }

                final Map<String, String> uriParams = Utilities.parseUriParameters(QueryResource.this, query.getParameterNames());
                LOGGER.debug("URI parameters received for operation {}:{}", op.getId(), uriParams);

                // Final so the anonymous callback below can read it.
                final List<Map<String, String>> rows = Utilities.parseRows(query, queryMetaData, schema, entity);

                LOGGER.debug("Rows received in payload for operation {}:{}", op.getId(), rows);

                // Every step below, including auto-delete, gets the same connection cn, so they
                // share whatever transaction that connection is in.
                return jdbcTemplate.execute(new ConnectionCallback<Void>() {
                    @Override
                    public Void doInConnection(Connection cn) throws SQLException, DataAccessException {

                        int updateCount;
                        int autoCreateCount;

                        // Auto-delete runs before any update, so rows absent from the payload are
                        // removed before remaining rows are updated or auto-created.
                        if (query.isAutodelete()) {
                            autoDelete(query, rows, uriParams, cn);
                        }
                        // An empty payload still runs the update once using only URI parameters;
                        // zero affected rows then either auto-creates or fails with 500.
                        if (rows.isEmpty()) {
                            // We received an empty document.
                            updateCount = executeUpdate(query, op, null, uriParams, cn);
                            if (updateCount == 0) {
                                if (query.isAutocreate()) {
                                    LOGGER.info("No rows updated by operation {}: since auto-create is enabled, will try to auto-create the row(s) ...", op.getId());
                                    updateCount = executeAutoCreate(query, null, uriParams, cn);
                                } else {
                                    throw new DBConnectorException(Status.SERVER_ERROR_INTERNAL, "No rows updated for query " + query.getId() + ": row=[]");
                                }
                            } else {
                                LOGGER.info("Rows updated for operation {}: {}", op.getId(), updateCount);
                            }

                        } else {
                            updateCount = 0;
                            autoCreateCount = 0;
                            for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
                                Map<String, String> row = rows.get(rowIndex);

                                // Empty rows are skipped only when the payload holds more than one
                                // row; a lone empty row is still executed with an empty map.
                                if (rows.size() > 1 && row.isEmpty()) {
                                    LOGGER.info("Received empty row[{}]. Ignoring ...", rowIndex);
                                    continue;
                                }

                                LOGGER.info("Updating row[{}]: {}", rowIndex, row);

                                int uc = executeUpdate(query, op, row, uriParams, cn);
                                // A row whose update changes nothing is either created through the
                                // create operation or aborts the loop with 500, leaving earlier
                                // rows already executed on this connection.
                                if (uc == 0) {
                                    if (query.isAutocreate()) {
                                        LOGGER.info("No updates for row[{}]: since auto-create is enabled, will try to auto-create it ...", rowIndex);
                                        autoCreateCount += executeAutoCreate(query, row, uriParams, cn);
                                    } else {
                                        throw new DBConnectorException(Status.SERVER_ERROR_INTERNAL, "No rows updated for query " + op.getId() + ": row[" + rowIndex + "]=" + row);
                                    }

                                }
                                // uc is zero for an auto-created row, so the two counters stay
                                // apart: two rows updated once each and one created log as "2/1 of
                                // 3 rows".
                                updateCount += uc;
                            }

                            LOGGER.info("Total rows updated/auto-created for operation {}: {}", op.getId(), updateCount + "/" + autoCreateCount + " of " + rows.size() + " rows");
                        }

                        return null;
                    }
                });
            }
        });
    }

    /**
     * Executes the 'update' operation for a given row
     */
    private int executeUpdate(Query query, UpdateOperation op, Map<String, String> row, Map<String, String> uriParams, Connection cn) throws SQLException {
        // A new statement is prepared for every call and closed in finally; the caller keeps the
        // connection open across rows.
        PreparedStatement s = Utilities.createStatement(cn, -1, -1, op.getSql());
        try {
            // A null row binds only URI parameters, which is how the empty-payload case above
            // runs.
            Utilities.setParameters(s, op.getParameters(), row, uriParams, query.isEmitNullColumns());

            return s.executeUpdate();
        } finally {
            JdbcUtils.closeStatement(s);
        }

    }

    /**
     * Executes the 'create' operation for a given row.
     */
    private int executeAutoCreate(Query query, final Map<String, String> row, final Map<String, String> uriParams, final Connection cn) throws SQLException {
        // Auto-create reuses the query's create operation, so it is checked again here with the
        // same 404 errors as POST.
        CreateOperation createOp = query.getCreateOperation();
        if (createOp == null) {
            throw new DBConnectorException(Status.CLIENT_ERROR_NOT_FOUND, "Create operation not defined for query " + query.getId());
        }
        if (!createOp.hasStatement()) {
            throw new DBConnectorException(Status.CLIENT_ERROR_NOT_FOUND, "Create SQL statement not defined for operation " + createOp.getId());
        }

        return jdbcTemplate.execute(new ConnectionCallback<Integer>() {
            @Override
            public Integer doInConnection(Connection con) throws SQLException {
                // resolveQuery prepares the create SQL on the caller's connection cn and binds it
                // from the row and the URI parameters.
                PreparedStatement ps = Utilities.resolveQuery(createOp, row, uriParams, cn, query.isEmitNullColumns());
                try {
                    int createCount = ps.executeUpdate();
                    LOGGER.info("Rows auto-created for operation {}: {}", createOp.getId(), createCount);
                    return createCount;
                } catch (Exception e) {
                    // Any failure while executing is reported as 500 with the operation id and the
                    // offending row.
                    throw new DBConnectorException(Status.SERVER_ERROR_INTERNAL, "Error auto-creating row for operation " + createOp.getId() + ": row=" + row, e);
                } finally {
                    JdbcUtils.closeStatement(ps);
                }
            }
        });
    }

    // auto delete logic
    private void autoDelete(Query query, List<Map<String, String>> rows, Map<String, String> uriParams, Connection cn) throws SQLException {

        // Deletes every row returned by the retrieve operation whose deleteKey value appears in no
        // payload row, one delete statement per such row; both retrieve and delete operations and
        // a non-empty deleteKey are required.
        LOGGER.info("Executing Autodelete for query {} ...", query.getId());

        // do the rows of data received in the payload contain data from the retrieve query?

        // get the delete key and correct delete operation
        // get the retrieve query -- we will use this to determine if the row needs to be deleted

        RetrieveOperation retrieveOp = query.getRetrieveOperation();
        if (retrieveOp == null) {
            throw new DBConnectorException(Status.CLIENT_ERROR_NOT_FOUND, "Retrieve operation not defined for query " + query.getId() + ": auto delete requires a delete operation");
        }
        if (!retrieveOp.hasStatement()) {
            throw new DBConnectorException(Status.CLIENT_ERROR_NOT_FOUND, "Retrieve SQL statement not defined for operation " + retrieveOp.getId()
                    + ": auto delete requires a delete operation");
        }

        // get the delete query
        DeleteOperation deleteOp = query.getDeleteOperation();
        if (deleteOp == null) {
            throw new DBConnectorException(Status.CLIENT_ERROR_NOT_FOUND, "Delete operation not defined for query " + query.getId() + ": auto delete requires a delete operation");
        }
        if (!deleteOp.hasStatement()) {
            throw new DBConnectorException(Status.CLIENT_ERROR_NOT_FOUND, "Delete SQL statement not defined for operation " + deleteOp.getId()
                    + ": auto delete requires a delete operation");
        }

        // The delete key must name both a column label in the retrieve result and a key in each
        // payload row map.
        String deleteKey = query.getDeleteKey();

        if (deleteKey == null || deleteKey.length() == 0) {
            throw new DBConnectorException(Status.SERVER_ERROR_INTERNAL, "autoDelete is specified for query " + query.getId()
                    + " but no deleteKey was defined. Aborting autodelete operation");
        }
        LOGGER.info("autodelete key is: {}", deleteKey);

        PreparedStatement s = null;
        ResultSet r = null;
        try {
            // The retrieve query is bound from the first payload row (or null when there are none)
            // plus URI parameters, and opened scroll-sensitive and updatable.
            s = Utilities.resolveQuery(retrieveOp, rows.size() > 0 ? rows.get(0) : null, uriParams, cn, ResultSet.TYPE_SCROLL_SENSITIVE /* rsType */, ResultSet.CONCUR_UPDATABLE /* rsConc */, query.isEmitNullColumns());
            r = s.executeQuery();

            // Stays -1 when no column label matches, which the check below turns into a 500.
            int columnNum = -1;

            ResultSetMetaData metaData = r.getMetaData();

            // 1 based
            for (int column = 1; column <= metaData.getColumnCount(); column++) {
                // Column labels are matched case-insensitively, using JDBC's 1-based column index.
                if (deleteKey.equalsIgnoreCase(metaData.getColumnLabel(column))) {
                    columnNum = column;
                    break;
                }
            }

            if (columnNum <= 0) {
                throw new DBConnectorException(Status.SERVER_ERROR_INTERNAL, "autoDelete could not find deleteKey column in retrieved resultSet: " + deleteKey);
            }

            // Example: deleteKey ID, database rows with IDs 1, 2, 3 and payload rows with IDs 1
            // and 3; only the row with ID 2 is deleted. With an empty payload nothing matches, so
            // every retrieved row is deleted.
            while (r.next()) {
                String dbColVal = r.getString(columnNum);

                // if any of the rows match then the dbColVal lives and we need to continue.
                boolean found = false;
                // check if the dbRow matches any of the rows in the document.
                for (Map<String, String> row : rows) {
                    // Payload maps are looked up with the exact deleteKey string, whereas the
                    // column label match above ignores case.
                    String docColVal = row.get(deleteKey);
                    // Values are compared ignoring case; a payload row without the key gives null
                    // and never matches.
                    if (dbColVal.equalsIgnoreCase(docColVal)) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    continue;
                }
                LOGGER.info("Executing Auto Delete from database Where deleteKey={} and value={}", deleteKey, dbColVal);
                // The delete operation is bound from a map holding only the delete key and this
                // value, plus the URI parameters.
                Map<String, String> map = new HashMap<>(0);
                map.put(deleteKey, dbColVal);
                PreparedStatement deleteStatement = null;
                try {
                    deleteStatement = Utilities.resolveQuery(deleteOp, map, uriParams, cn, query.isEmitNullColumns());
                    int deletedCount = deleteStatement.executeUpdate();
                    LOGGER.debug("Rows auto-deleted by operation {}: {}", query.getId(), deletedCount);
                } catch (SQLException e) {
                    throw new DBConnectorException(Status.SERVER_ERROR_INTERNAL, "Error auto-deleting row(s) for operation " + deleteOp.getId() + ": row=" + map, e);
                } finally {
                    // Each delete statement is closed before the next database row is read.
                    JdbcUtils.closeStatement(deleteStatement);
                }

            }
        } finally {
            // The retrieve result set and statement are closed even if a delete fails.
            JdbcUtils.closeResultSet(r);
            JdbcUtils.closeStatement(s);
        }
    }

    /**
     * Executes the 'delete' operation of this query.
     */
    @Override
    public void delete() {
        // DELETE binds no payload row; only URI parameters named by the delete operation are used.
        handle(querySetName, queryName, new QueryHandler<Void>() {
            @Override
            public Void handle(final Query query) throws Exception {
                final DeleteOperation deleteOp = query.getDeleteOperation();
                // Here a missing delete operation or SQL is reported as 500, not the 404 used by
                // the other methods.
                if (deleteOp == null) {
                    throw new DBConnectorException(Status.SERVER_ERROR_INTERNAL, "Delete operation not found for query " + query.getId());
                }
                if (!deleteOp.hasStatement()) {
                    throw new DBConnectorException(Status.SERVER_ERROR_INTERNAL, "Delete template not defined for operation " + deleteOp.getId()
                            + ": auto delete requires a delete operation");
                }

                final Map<String, String> uriParams = Utilities.parseUriParameters(QueryResource.this, deleteOp.getParameterNames());
                LOGGER.debug("URI parameters received for operation {}:{}", deleteOp.getId(), uriParams);

                return jdbcTemplate.execute(new ConnectionCallback<Void>() {
                    @Override
                    public Void doInConnection(Connection cn) throws SQLException {
                        // A null row means the delete SQL is bound only from the URI parameters.
                        PreparedStatement s = Utilities.resolveQuery(deleteOp, null, uriParams, cn, query.isEmitNullColumns());
                        try {
                            int rowsUpdated = s.executeUpdate();
                            LOGGER.info("Rows deleted by operation {}: {}", deleteOp.getId(), rowsUpdated);
                            return null;
                        } finally {
                            JdbcUtils.closeStatement(s);
                        }
                    }
                });
            }
        });
    }

    // Get the schema used to validate incoming XML payload.
    protected Schema getSchema(@NotNull Query query) throws SAXException, SQLException, IOException {
        // When the request's namespace differs from this query's default, the set-level schema is
        // used (null query); otherwise the query's own schema is.
        if (!XMLSchemaService.targetNs(query.getQuerySet(), query).equals(getTargetNamespace())) {
            return schemaService.getSchema(query.getQuerySet(), null);
        } else {
            return schemaService.getSchema(query.getQuerySet(), query);
        }

    }

    /**
     * Same namespace rule as getSchema, but returns the XSD as text; used only for debug logging
     * in put.
     */
    protected String getXSDSchema(@NotNull Query query) throws SQLException, IOException {
        if (!XMLSchemaService.targetNs(query.getQuerySet(), query).equals(getTargetNamespace())) {
            return xmlSchemaService.getXSDSchema(query.getQuerySet(), null);
        } else {
            return xmlSchemaService.getXSDSchema(query.getQuerySet(), query);
        }
    }

    /**
     * Restlet only dispatches POST, PUT and DELETE to post, put and delete when the matching allow
     * method returns true, so these three enable the write handlers.
     */
    @Override
    public boolean allowPost() {
        return true;
    }

    /**
     * Enables dispatch of PUT requests to put.
     */
    @Override
    @SuppressWarnings({ "deprecation", "sync-override" })
    public boolean allowPut() {
        return true;
    }

    /**
     * Enables dispatch of DELETE requests to delete.
     */
    @Override
    public boolean allowDelete() {
        return true;
    }

}
