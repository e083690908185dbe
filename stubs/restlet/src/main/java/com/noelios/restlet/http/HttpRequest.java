// A small stand-in for the old Restlet API, written for this project's callers (the database connector).
package com.noelios.restlet.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

import org.restlet.Context;
import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Reference;
import org.restlet.data.Request;
import org.restlet.resource.Representation;

/**
 * A Request read from an HTTP call: method, path and query as sent (the base being the context and servlet path),
 * the Accept header, and the body as entity (every call has one, empty when nothing was sent).
 */
public class HttpRequest extends Request {

    public HttpRequest(Context context, HttpServerCall httpCall) {
        final HttpServletRequest req = httpCall.getServletRequest();
        setMethod(Method.valueOf(req.getMethod()));
        setResourceRef(new Reference(req.getContextPath() + req.getServletPath(), req.getRequestURI(),
                req.getQueryString()));
        setAccept(req.getHeader("Accept"));
        // An entity is set even when the call has no body in this stub; in Restlet, an HTTP
        // request with no body has no entity.
        Representation entity = new Representation(mediaType(req.getContentType())) {
            @Override
            public void write(OutputStream out) throws IOException {
                InputStream in = req.getInputStream();
                in.transferTo(out);
            }
        };
        String charset = req.getCharacterEncoding();
        if (charset != null) {
            entity.setCharacterSet(new CharacterSet(charset));
        }
        setEntity(entity);
    }

    /** "name; p=v; charset=x" as a media type with its parameters other than charset. */
    private static MediaType mediaType(String contentType) {
        if (contentType == null) {
            return null;
        }
        String[] parts = contentType.split(";");
        MediaType result = new MediaType(parts[0].trim());
        for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            String name = (eq < 0 ? parts[i] : parts[i].substring(0, eq)).trim();
            if (!name.isEmpty() && !name.equalsIgnoreCase("charset")) {
                String value = eq < 0 ? null : parts[i].substring(eq + 1).trim();
                result.getParameters().add(name, value);
            }
        }
        return result;
    }
}
