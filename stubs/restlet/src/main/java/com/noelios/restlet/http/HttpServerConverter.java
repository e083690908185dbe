// A small stand-in for the old Restlet API, written for this project's callers (the database connector).
package com.noelios.restlet.http;

import org.restlet.Context;

/** Turns each HTTP call into a Request. */
public class HttpServerConverter {

    private final Context context;

    public HttpServerConverter(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public HttpRequest toRequest(HttpServerCall httpCall) {
        return new HttpRequest(getContext(), httpCall);
    }
}
