// A small stand-in for the old Restlet API, written for this project's callers (the database connector).
package com.noelios.restlet.http;

import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

import org.restlet.data.Form;

/** One HTTP call received by the servlet. */
public class HttpServerCall {

    private final HttpServletRequest servletRequest;

    public HttpServerCall(HttpServletRequest servletRequest) {
        this.servletRequest = servletRequest;
    }

    HttpServletRequest getServletRequest() {
        return servletRequest;
    }

    /** Every request header, in order, one parameter per value. */
    public Form getRequestHeaders() {
        Form headers = new Form();
        for (String name : Collections.list(servletRequest.getHeaderNames())) {
            for (String value : Collections.list(servletRequest.getHeaders(name))) {
                headers.add(name, value);
            }
        }
        return headers;
    }

    /** The protocol version, such as "1.1". */
    public String getVersion() {
        String protocol = servletRequest.getProtocol();
        return protocol == null ? null : protocol.substring(protocol.indexOf('/') + 1);
    }
}
