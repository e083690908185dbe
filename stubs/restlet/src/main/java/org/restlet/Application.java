// A small stand-in for the old Restlet API, written for this project's callers (the database connector).
package org.restlet;

import org.restlet.data.Request;
import org.restlet.data.Response;

/** An application: hands each call to the root restlet made once by createRoot(). */
public class Application extends Restlet {

    private Restlet root;

    public Application() {
        this(null);
    }

    public Application(Context context) {
        super(context);
    }

    public Restlet createRoot() {
        return null;
    }

    @Override
    public void handle(Request request, Response response) {
        Restlet r;
        synchronized (this) {
            if (root == null) {
                root = createRoot();
            }
            r = root;
        }
        r.handle(request, response);
    }
}
