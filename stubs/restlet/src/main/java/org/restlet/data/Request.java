// A small stand-in for the old Restlet API, written for this project's callers (the database connector).
package org.restlet.data;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import org.restlet.resource.Representation;

/** A call's request: method, resource reference, entity, the Accept header and attributes set along the way. */
public class Request {

    private final Map<String, Object> attributes = new HashMap<>();
    private Method method;
    private Reference resourceRef;
    private Representation entity;
    private String accept;

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public Method getMethod() {
        return method;
    }

    public void setMethod(Method method) {
        this.method = method;
    }

    public Reference getResourceRef() {
        return resourceRef;
    }

    public void setResourceRef(Reference resourceRef) {
        this.resourceRef = resourceRef;
    }

    public Representation getEntity() {
        return entity;
    }

    public void setEntity(Representation entity) {
        this.entity = entity;
    }

    public boolean isEntityAvailable() {
        return getEntity() != null;
    }

    /** The entity read as a URL-encoded form (values kept as sent); empty when there is no entity. */
    public Form getEntityAsForm() {
        if (getEntity() == null) {
            return new Form();
        }
        try {
            return new Form(getEntity().getText());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The Accept header, or null. */
    public String getAccept() {
        return accept;
    }

    public void setAccept(String accept) {
        this.accept = accept;
    }
}
