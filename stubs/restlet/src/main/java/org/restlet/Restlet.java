// A small stand-in for the old Restlet API, written for this project's callers (the database connector).
package org.restlet;

import org.restlet.data.Request;
import org.restlet.data.Response;

/** Something that handles calls. */
public abstract class Restlet {

    private final Context context;

    protected Restlet(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public abstract void handle(Request request, Response response);
}
