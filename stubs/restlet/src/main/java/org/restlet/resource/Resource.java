// A small stand-in for the old Restlet API, written for this project's callers (the database connector).
package org.restlet.resource;

import java.util.ArrayList;
import java.util.List;

import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;

/**
 * A resource made for one call by a Finder. Subclasses add their variants and override the methods they serve; the
 * Finder calls post/put/delete only when the matching allow method says yes.
 */
public class Resource {

    private final Context context;
    private final Request request;
    private final Response response;
    private final List<Variant> variants = new ArrayList<>();

    public Resource(Context context, Request request, Response response) {
        this.context = context;
        this.request = request;
        this.response = response;
    }

    public Context getContext() {
        return context;
    }

    public Request getRequest() {
        return request;
    }

    public Response getResponse() {
        return response;
    }

    public List<Variant> getVariants() {
        return variants;
    }

    public Representation getRepresentation(Variant variant) {
        return null;
    }

    public boolean allowPost() {
        return false;
    }

    public boolean allowPut() {
        return false;
    }

    public boolean allowDelete() {
        return false;
    }

    public void post(Representation entity) {
    }

    public void put(Representation entity) {
    }

    public void delete() {
    }
}
