// A small stand-in for the old Restlet API, written for this project's callers (the database connector).
package org.restlet;

import org.restlet.data.Request;
import org.restlet.data.Response;

/** Runs beforeHandle, then hands the call to the next restlet. */
public class Filter extends Restlet {

    private Restlet next;

    public Filter(Context context) {
        super(context);
    }

    public void setNext(Restlet next) {
        this.next = next;
    }

    protected void beforeHandle(Request request, Response response) {
    }

    @Override
    public void handle(Request request, Response response) {
        beforeHandle(request, response);
        next.handle(request, response);
    }
}
