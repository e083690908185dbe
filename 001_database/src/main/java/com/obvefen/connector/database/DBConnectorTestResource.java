/*
 * A Restlet resource whose only output is one plain-text status line, built from three build
 * properties that Spring injects into its fields.
 */
package com.obvefen.connector.database;

import org.restlet.Context;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Representation;
import org.restlet.resource.StringRepresentation;
import org.restlet.resource.Variant;
import org.springframework.beans.factory.annotation.Value;

/**
 * GET /test: tells that the connector is up, with its name and version.
 */
public class DBConnectorTestResource extends AbstractResource {

    @Value("${info.build.name}")
    private String name;

    @Value("${info.build.version}")
    private String version;

    @Value("${info.build.revision}")
    private String revision;

    public DBConnectorTestResource(Context context, Request request, Response response) {
        super(context, request, response);
        // This declares text/plain as the only variant offered to content negotiation, so
        // getRepresentation is asked for that type.
        getVariants().add(new Variant(MediaType.TEXT_PLAIN));
    }

    @Override
    public Representation getRepresentation(Variant variant) {
        // The variant argument is not consulted, so every request gets the same line.
        return new StringRepresentation(name + " v" + version + "-r" + revision + " is up and running.",
                MediaType.TEXT_PLAIN);
    }
}
