// A small stand-in for the old Restlet API, written for this project's callers (the database connector).
package org.restlet.data;

/** A media type: a name such as "application/xml" and its parameters. */
public class MediaType {

    public static final MediaType APPLICATION_JSON = new MediaType("application/json");
    public static final MediaType APPLICATION_XML = new MediaType("application/xml");
    public static final MediaType TEXT_PLAIN = new MediaType("text/plain");
    public static final MediaType TEXT_XML = new MediaType("text/xml");

    private final String name;
    private final Form parameters = new Form();

    public MediaType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Form getParameters() {
        return parameters;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MediaType && name.equalsIgnoreCase(((MediaType) o).name)
                && parameters.equals(((MediaType) o).parameters);
    }

    @Override
    public int hashCode() {
        return name.toLowerCase().hashCode();
    }

    /** "name; p1=v1; p2=v2". */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name);
        for (Parameter p : parameters) {
            sb.append("; ").append(p.getName()).append('=').append(p.getValue());
        }
        return sb.toString();
    }
}
