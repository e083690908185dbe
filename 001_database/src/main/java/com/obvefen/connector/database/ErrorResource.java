/*
 * Fallback resource for URLs the router cannot match. It answers every such request with a
 * plain-text message that echoes the requested path and lists the accepted URL forms.
 */
package com.obvefen.connector.database;

import org.restlet.Context;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Representation;
import org.restlet.resource.StringRepresentation;
import org.restlet.resource.Variant;

/**
 * Default resource answering any unmatched URL with a plain-text error message.
 */
public class ErrorResource extends AbstractResource {

    private String resourceRefPath;

    public ErrorResource(Context context, Request request, Response response) {
        super(context, request, response);
        this.getVariants().add(new Variant(MediaType.APPLICATION_XML));
        // The path is captured at construction, so the message shows the full request path, for
        // example /database/foo/bar/baz/qux.
        this.resourceRefPath = request.getResourceRef().getPath();
    }

    public Representation getRepresentation(Variant variant) {
        String errorMessage = "The URL " + this.resourceRefPath + " is invalid.\n\nIt should be in the format /database/<querySetName>/<queryName> " +
                "or /database/<querySetName>/<queryName>/schema or /database/status.";
        return new StringRepresentation(errorMessage, MediaType.TEXT_PLAIN);
    }
}
