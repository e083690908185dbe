package com.obvefen.connector.database;

import org.restlet.Context;
import org.restlet.Filter;
import org.restlet.data.Method;
import org.restlet.data.Request;
import org.restlet.data.Response;

/**
 * A restlet Filter to convert the valued parameter _method=xxxxxx to the corresponding restlet Method for handling.
 * See the "Spring MVC" mechanism for doing the same thing.
 */
public class HttpMethodFilter extends Filter {

    public HttpMethodFilter(Context context){
        super(context);
    }

    public void beforeHandle(Request request, Response response){
        // Only the first _method value counts; for example, ?_method=PUT turns a POST into a PUT.
        // The filter runs before the next Restlet, so the resource sees the overridden method.
        String method = request.getResourceRef().getQueryAsForm().getFirstValue("_method");

        if (method != null){
            request.setMethod(Method.valueOf(method));
        }
    }
}
