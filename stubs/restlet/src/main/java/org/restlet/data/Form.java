// A small stand-in for the old Restlet API, written for this project's callers (the database connector).
package org.restlet.data;

import java.util.ArrayList;

/**
 * An ordered list of parameters (query string, form entity, headers). Values parsed from a query string or a form
 * entity are kept as sent (still URL-encoded): the callers decode them.
 */
public class Form extends ArrayList<Parameter> {

    public Form() {
    }

    /** Parses "a=1&amp;b=2" keeping the values as sent. */
    public Form(String encoded) {
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                if (!pair.isEmpty()) {
                    int eq = pair.indexOf('=');
                    add(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? null : pair.substring(eq + 1));
                }
            }
        }
    }

    public boolean add(String name, String value) {
        return add(new Parameter(name, value));
    }

    public Parameter getFirst(String name) {
        for (Parameter p : this) {
            if (p.getName().equals(name)) {
                return p;
            }
        }
        return null;
    }

    public String getFirstValue(String name) {
        Parameter p = getFirst(name);
        return p == null ? null : p.getValue();
    }
}
