// A small stand-in for the old Restlet API, written for this project's callers (the database connector).
package org.restlet.data;

/**
 * The reference of the requested resource: its path (as sent, with the context path) and its query string. The base
 * path is where the application is mounted; the rest of the path is what the router matches.
 */
public class Reference {

    private final String basePath;
    private final String path;
    private final String query;

    public Reference(String basePath, String path, String query) {
        this.basePath = basePath;
        this.path = path;
        this.query = query;
    }

    public String getPath() {
        return path;
    }

    public String getQuery() {
        return query;
    }

    public Form getQueryAsForm() {
        return new Form(query);
    }

    /** The path after the base path. */
    public String getRemainingPart() {
        return path.startsWith(basePath) ? path.substring(basePath.length()) : path;
    }

    @Override
    public String toString() {
        return query == null ? path : path + "?" + query;
    }
}
