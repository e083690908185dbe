package com.obvefen.connector.database;

import com.noelios.restlet.http.HttpRequest;
import com.noelios.restlet.http.HttpServerCall;
import com.noelios.restlet.http.HttpServerConverter;

import org.restlet.Context;
import org.restlet.data.Method;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server converter whose requests only report an available entity for methods other than GET, HEAD and DELETE.
 */
public class DatabaseConverter extends HttpServerConverter {

    private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseConverter.class);

    /**
     * Constructor.
     * @param context The context.
     */
    public DatabaseConverter(Context context) {
        super(context);
    }

    /**
     * Builds the request with the same headers and version attributes, but with entity
     * availability tied to the method.
     */
    @Override
    public HttpRequest toRequest(HttpServerCall httpCall) {
        HttpRequest result = new HttpRequest(getContext(), httpCall){
            @Override
            public boolean isEntityAvailable() {
                // For GET, HEAD and DELETE any body sent is reported as unavailable. Other methods
                // report an entity only when one is present.
                if (!getMethod().equals(Method.GET) && !getMethod().equals(Method.HEAD) &&
                    !getMethod().equals(Method.DELETE)) {
                    return getEntity() != null;
                }

                return false;
            }

        };

        // Set the headers.
        result.getAttributes().put("org.restlet.http.headers", httpCall.getRequestHeaders());

        // Set the HTTP version
        if (httpCall.getVersion() != null) {
            // The version attribute is set only when the call supplies one.
            result.getAttributes().put("org.restlet.http.version", httpCall.getVersion());
        }

        return result;
    }

}
