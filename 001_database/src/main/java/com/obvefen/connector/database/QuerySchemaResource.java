/*
 * Serves XSD schemas for a whole query set or for one query in it. The constructor decodes both
 * names from the URL. getRepresentation passes the set name and a callback to the inherited
 * handle. The callback checks the variant and the query, optionally clears cached schema state,
 * and then asks the autowired XMLSchemaService for the XSD text.
 */
package com.obvefen.connector.database;

import com.obvefen.connector.database.configuration.Query;
import com.obvefen.connector.database.configuration.QuerySet;
import com.obvefen.connector.database.service.XMLSchemaService;
import com.obvefen.connector.database.util.Utilities;

import org.apache.commons.httpclient.URIException;
import org.restlet.Context;
import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.data.Parameter;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;
import org.restlet.resource.StringRepresentation;
import org.restlet.resource.Variant;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

/**
 * The REST interface for handling schema requests. /{querySetName}/schema indicates a query Set schema.
 * /{querySetName}/{queryName}/schema indicates a query schema. A GET retrieves the schema.
 */
public class QuerySchemaResource extends AbstractResource {
	String queryName;
	String querySetName;
	
	@Autowired
	XMLSchemaService xsdService;

    public QuerySchemaResource(Context context, Request request, Response response) throws URIException {
        super(context, request, response);
        // On the /{querySetName}/schema route the template has no queryName, so this reads a null
        // attribute.
        this.queryName = Utilities.decodeURIParameter((String)request.getAttributes().get("queryName"));
        this.querySetName = Utilities.decodeURIParameter((String)request.getAttributes().get("querySetName"));
        this.getVariants().add(new Variant(MediaType.APPLICATION_XML));
    }

    @Override
    public Representation getRepresentation(final Variant variant) {
        return handle(querySetName, new QuerySetHandler<Representation>() {
            @Override
            public Representation handle(QuerySet qs) throws Exception {
                // The constructor offers only an XML variant. For any other media type the
                // callback answers 501 with no body.
                if (!variant.getMediaType().equals(MediaType.APPLICATION_XML)) {
                        LOGGER.error("Only Content-Type {} supported", MediaType.APPLICATION_XML);

                    getResponse().setStatus(Status.SERVER_ERROR_NOT_IMPLEMENTED,
                            "Only Content-Type "+MediaType.APPLICATION_XML+" supported");

                    return null;
                }

                Query query = qs.getQuery(queryName);
                // A null query with an empty name means a set-level schema, and that null is
                // passed on to getXSDSchema. A null query with a non-empty name means the query is
                // missing, and the answer is 404.
                if(query == null && !StringUtils.isEmpty(queryName)) {
                        LOGGER.error("Query {} not found", Utilities.name(querySetName, queryName));

                    getResponse().setStatus(Status.CLIENT_ERROR_NOT_FOUND,
                            "Query "+Utilities.name(querySetName, queryName)+" not found");

                    return null;
                }

                // Boolean.valueOf is true only for "true", in any case, so _refresh=yes or
                // _refresh=1 clears nothing.
                Parameter refresh = getRequest().getResourceRef().getQueryAsForm().getFirst("_refresh");
                if(refresh != null && Boolean.valueOf(refresh.getValue())) {
                    schemaValidatorService.clear(qs, query);
                    xmlSchemaService.clear(qs, query);
                }

                try {
                    // xsdService is set only by the autowiring in BeanFinder.createResource, not
                    // by this constructor.
                    String schema = xsdService.getXSDSchema(qs, query);

                    // use 'Content-Disposition: inline; filename' to
                    // advertise the schema file name to the client.
                    MediaType mt = new MediaType(MediaType.APPLICATION_XML.getName());
                    mt.getParameters().add("Content-Disposition", "inline");
                    // For example, set orders with query byId gives orders-byId.xsd, and the
                    // set-level schema gives orders.xsd.
                    mt.getParameters().add("filename", qs.getName() +
                        (query != null ? "-"+query.getName() : "") + ".xsd");

                    Representation result = new StringRepresentation(schema, mt);
                    result.setCharacterSet(CharacterSet.UTF_8);
                    return result;
                }
                catch (Exception e) {
                    // Any failure while building the schema or its representation is rethrown as a
                    // 500 error, with the original exception as its cause.
                    throw new DBConnectorException(Status.SERVER_ERROR_INTERNAL,
                        "Unable to handle GET schema for "+Utilities.name(qs), e);
                }
            }
    	});

    }
}
