/*
 * A filter, run once per request, that copies configured request headers into SLF4J's MDC under
 * mapped keys while the chain runs, then removes those keys.
 */
package com.obvefen.connector.google;

import java.io.IOException;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.MDC;
import org.springframework.web.filter.OncePerRequestFilter;

/** Puts the named request headers (header name → logging context key) into the logging context for the request. */
public class HeaderLogContextFilter extends OncePerRequestFilter {

    private Map<String, String> headerNames;

    public void setHeaderNames(Map<String, String> headerNames) {
        this.headerNames = headerNames;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        try {
            // headerNames must be set before the first request; a header absent from the request
            // adds no key.
            for (Map.Entry<String, String> name : headerNames.entrySet()) {
                String value = request.getHeader(name.getKey());
                if (value != null) {
                    MDC.put(name.getValue(), value);
                }
            }
            chain.doFilter(request, response);
        } finally {
            for (String key : headerNames.values()) {
                MDC.remove(key);
            }
        }
    }
}
