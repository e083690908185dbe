// A small stand-in for the old Restlet API, written for this project's callers (the database connector).
package com.noelios.restlet.ext.servlet;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.noelios.restlet.http.HttpServerCall;
import com.noelios.restlet.http.HttpServerConverter;

import org.restlet.Application;
import org.restlet.Context;
import org.restlet.data.Parameter;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;

/**
 * A servlet that serves a Restlet application: the class named by the init parameter "org.restlet.application"
 * (servlet config first, then servlet context), made through its (Context) constructor. Each call is turned into a
 * Request by the converter the application's context parameter "converter" names (else HttpServerConverter), handled
 * by the application, and its Response written back.
 */
public class ServerServlet extends HttpServlet {

    public static final String APPLICATION_PARAMETER = "org.restlet.application";

    private Application application;
    private HttpServerConverter converter;

    @Override
    public void init() throws ServletException {
        Context context = new Context();
        application = createApplication(context);
        String converterName = context.getParameters().getFirstValue("converter");
        try {
            converter = converterName == null ? new HttpServerConverter(context)
                    : (HttpServerConverter) loadClass(converterName).getConstructor(Context.class).newInstance(context);
        } catch (ReflectiveOperationException e) {
            throw new ServletException("Could not create the converter " + converterName, e);
        }
    }

    public Application createApplication(Context context) {
        String name = getInitParameter(APPLICATION_PARAMETER);
        if (name == null) {
            name = getServletContext().getInitParameter(APPLICATION_PARAMETER);
        }
        if (name == null) {
            throw new IllegalStateException("The init parameter " + APPLICATION_PARAMETER + " is not set");
        }
        try {
            return (Application) loadClass(name).getConstructor(Context.class).newInstance(context);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not create the application " + name, e);
        }
    }

    private Class<?> loadClass(String name) throws ClassNotFoundException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return Class.forName(name, true, loader != null ? loader : getClass().getClassLoader());
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        Request request = converter.toRequest(new HttpServerCall(req));
        Response response = new Response();
        try {
            application.handle(request, response);
        } catch (RuntimeException e) {
            log("Could not handle " + req.getMethod() + " " + req.getRequestURI(), e);
            response.setEntity(null);
            response.setStatus(Status.SERVER_ERROR_INTERNAL, e.toString());
        }
        write(response, resp);
    }

    /** Status; the entity with "name; charset=x" and the media type's parameters, else the status description. */
    private void write(Response response, HttpServletResponse resp) throws IOException {
        // Only the status, the content type and the body are sent; Restlet's servlet also writes
        // headers such as Location, Allow or Content-Length from the response and its entity.
        resp.setStatus(response.getStatus().getCode());
        Representation entity = response.getEntity();
        OutputStream out = resp.getOutputStream();
        if (entity == null) {
            String description = response.getStatus().getDescription();
            if (description != null) {
                resp.setContentType("text/plain; charset=UTF-8");
                out.write(description.getBytes(StandardCharsets.UTF_8));
            }
        } else {
            if (entity.getMediaType() != null) {
                StringBuilder type = new StringBuilder(entity.getMediaType().getName());
                if (entity.getCharacterSet() != null) {
                    type.append("; charset=").append(entity.getCharacterSet().getName());
                }
                for (Parameter p : entity.getMediaType().getParameters()) {
                    type.append("; ").append(p.getName()).append('=').append(p.getValue());
                }
                resp.setContentType(type.toString());
            }
            entity.write(out);
        }
    }
}
