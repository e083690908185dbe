/*
 * Servlet filter that copies request data into the logging MDC for the length of one request. It
 * adds the correlation, tenant and subject ids when their headers are present, and the
 * configuration file path and servlet context path every time. The entries are removed in a
 * finally block after the chain returns, so a reused thread does not carry them into its next
 * request, even when the chain throws.
 */
package com.obvefen.connector.database;

import com.obvefen.connector.database.service.ConfigurationService;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.jboss.logging.MDC;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

public class DatabaseConnectorFilter implements Filter {

    private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseConnectorApplication.class);

    public static final String TENANT_ID_HEADER = "tenant.id";
    public static final String SUBJECT_ID_HEADER = "_obvefen.subject.id";
    public static final String CORRELATION_ID_HEADER = "correlation.id";

    public static final String CONFIG_PATH = "config.path";

    @Autowired
    ConfigurationService configService;

    @Override public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override public void doFilter(ServletRequest request,
        ServletResponse response,
        FilterChain chain) throws IOException, ServletException {

        String correlationId = ((HttpServletRequest) request).getHeader(CORRELATION_ID_HEADER);
        // Null or empty headers are skipped, so no MDC key is set for them, and the matching
        // removal below is skipped by the same test.
        if (!StringUtils.isEmpty(correlationId))
            MDC.put(CORRELATION_ID_HEADER, correlationId);

        String tenantId = ((HttpServletRequest) request).getHeader(TENANT_ID_HEADER);
        if (!StringUtils.isEmpty(tenantId))
            MDC.put(TENANT_ID_HEADER, tenantId);

        String subjectId = ((HttpServletRequest) request).getHeader(SUBJECT_ID_HEADER);
        if (!StringUtils.isEmpty(subjectId))
            MDC.put("subject.id", subjectId); // do NOT use SUBJECT_ID_HEADER for key

        // These two keys are put on every request, whatever headers are present.
        MDC.put(CONFIG_PATH, configService.getConfigFile());
        MDC.put("context.path", ((HttpServletRequest) request).getServletContext().getContextPath());

        try {
            chain.doFilter(request, response);
        } finally {

            // Each removal mirrors the condition of its put, and the subject entry is removed
            // under the same literal key it was stored with.
            if (!StringUtils.isEmpty(subjectId))
                MDC.remove("subject.id"); // do NOT use SUBJECT_ID_HEADER for key

            if (!StringUtils.isEmpty(tenantId))
                MDC.remove(TENANT_ID_HEADER);

            if (!StringUtils.isEmpty(correlationId))
                MDC.remove(CORRELATION_ID_HEADER);

            MDC.remove(CONFIG_PATH);
            MDC.remove("context.path");
        }

    }

    @Override public void destroy() {
    }
}
