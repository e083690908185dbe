// A small stand-in for the old Restlet API, written for this project's callers (the database connector).
package org.restlet;

import org.restlet.data.Form;

/** What an application and its restlets share: its parameters. */
public class Context {

    private final Form parameters = new Form();

    public Form getParameters() {
        return parameters;
    }
}
