// A small stand-in for the old Restlet API, written for this project's callers (the database connector).
package org.restlet.ext.json;

import org.restlet.data.MediaType;
import org.restlet.resource.StringRepresentation;

/** JSON text, as application/json. */
public class JsonRepresentation extends StringRepresentation {

    public JsonRepresentation(String json) {
        super(json, MediaType.APPLICATION_JSON);
    }
}
