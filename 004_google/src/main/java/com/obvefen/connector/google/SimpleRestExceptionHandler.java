package com.obvefen.connector.google;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.ModelAndView;

/**
 * Answers an exception with the HTTP status mapped to its class (or to the class of one of its causes, since the DAOs
 * wrap errors in Spring's DataAccessExceptions), through the servlet container's error page (whose view for browsers
 * is the default error view); unmapped exceptions are left to the next resolver.
 */
public class SimpleRestExceptionHandler implements HandlerExceptionResolver {

    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleRestExceptionHandler.class);

    private String defaultErrorView;

    private Map<Class<? extends Exception>, Integer> exceptionMapping;

    public void setDefaultErrorView(String defaultErrorView) {
        this.defaultErrorView = defaultErrorView;
    }

    public void setExceptionMapping(Map<Class<? extends Exception>, Integer> exceptionMapping) {
        this.exceptionMapping = exceptionMapping;
    }

    @Override
    public ModelAndView resolveException(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
        for (Throwable t = ex; t != null; t = t.getCause() == t ? null : t.getCause()) {
            for (Class<?> type = t.getClass(); type != null; type = type.getSuperclass()) {
                Integer status = exceptionMapping.get(type);
                if (status != null) {
                    LOGGER.warn("Answering " + status + " for " + ex);
                    try {
                        response.sendError(status, t.getMessage());
                    } catch (IOException e) {
                        LOGGER.warn("Could not send error " + status, e);
                    }
                    return new ModelAndView();
                }
            }
        }
        return null;
    }
}
