package com.obvefen.connector.database;

import com.obvefen.connector.database.cache.QueryResourceCacheManager;
import com.obvefen.connector.database.configuration.Configuration;
import com.obvefen.connector.database.configuration.Query;
import com.obvefen.connector.database.configuration.QuerySet;
import com.obvefen.connector.database.service.ConfigurationService;
import com.obvefen.connector.database.service.DataSourceService;
import com.obvefen.connector.database.service.MetaDataService;
import com.obvefen.connector.database.service.SchemaValidatorService;
import com.obvefen.connector.database.service.XMLSchemaService;
import com.obvefen.connector.database.util.Utilities;

import javax.sql.DataSource;

import net.ttddyy.dsproxy.listener.logging.SLF4JLogLevel;
import net.ttddyy.dsproxy.support.ProxyDataSourceBuilder;

import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Base for the Restlet resources that run configured queries. It looks up the queryset, checks
 * that it is enabled, runs the handler in a transaction and reports failures through the response
 * status and a null result, not by throwing.
 */
public abstract class AbstractResource extends Resource {

    protected final Logger LOGGER = LoggerFactory.getLogger(this.getClass());

    @Autowired protected ConfigurationService configService;
    @Autowired protected QueryResourceCacheManager cacheManager;
    @Autowired protected MetaDataService metaDataService;
    @Autowired protected DataSourceService dataSourceService;
    @Autowired protected JdbcTemplate jdbcTemplate;
    @Autowired protected TransactionTemplate txTemplate;
    @Autowired protected XMLSchemaService xmlSchemaService;
    @Autowired protected SchemaValidatorService schemaValidatorService;

    /**
     * Operations slower than this many milliseconds (2000 by default) are logged as a warning by
     * endTimer.
     */
    @Value("${obvefen.connectors.database.configuration.connectionThresholdMillis:2000}")
    private long connectionThresholdMillis;

    /**
     * When true (the default), getDataSource wraps each data source so every query is logged at
     * INFO and counted.
     */
    @Value("${spring.datasource.logging:true}") boolean loggingEnabled;

    public AbstractResource(Context context, Request request, Response response) {
        super(context, request, response);
    }

    public ConfigurationService getConfigService() {
        return configService;
    }

    public QueryResourceCacheManager getCacheManager() {
        return cacheManager;
    }

    /**
     * A null from the service is returned as is, without a wrapper. When logging is on, a new
     * proxy is built on every call.
     */
    public DataSource getDataSource(QuerySet querySet) {
        DataSource ds = dataSourceService.get(querySet);

        if (ds != null && loggingEnabled) {
            ds = ProxyDataSourceBuilder.create(ds)
                    .logQueryBySlf4j(SLF4JLogLevel.INFO)
                    .countQuery()
                    .build();
        }

        return ds;
    }

    protected abstract class QueryHandler<R> {
        protected abstract R handle(Query query) throws Exception;
    }

    /**
     * The body is skipped until the exact location of a queryset matching querySetName and a query matching queryName.
     * The body is then executed and the result returned declared as the generic type R.
     *
     * @param querySetName name of the queryset the query belongs to
     * @param queryName name of the query to run along with it's body
     * @param handler the method that executes the query's body to return a result
     * @param <R> to provide the returned type from this method
     * @return a result of type R or null if there is an error.
     */
    protected <R> R handle(String querySetName, String queryName, QueryHandler<R> handler) {
        try {
            // The query is looked up inside the queryset handler. So it only runs after the
            // queryset checks pass, and it runs inside the transaction with the queryset set as
            // current.
            return doHandle(querySetName, new QuerySetHandler<R>() {

                @Override public R handle(QuerySet qs) throws Exception {

                    Query query = qs.getQuery(queryName);
                    // A missing query gives 404 and null without an exception, so the transaction
                    // is not marked rollback only here.
                    if (query == null) {
                        LOGGER.error("Query {} not found", Utilities.name(querySetName, queryName));
                        getResponse().setStatus(Status.CLIENT_ERROR_NOT_FOUND, "Query " + Utilities.name(querySetName, queryName) + " not found");
                        return null;
                    }

                    return doHandle(qs, query, handler);
                }
            });

        } catch (DBConnectorException e) {
            LOGGER.error(e.getMessage(), e.getCause());
            getResponse().setStatus(e.getStatus(), e.getMessage());
            return null;
        }
    }

    protected abstract class QuerySetHandler<R> {
        protected abstract R handle(QuerySet querySet) throws Exception;
    }

    /**
     * The body is skipped till the exact location of a queryset matching querySetName.
     * The body is then executed and the result returned declared as the generic type R.
     *
     * @param querySetName name of the queryset the query belongs to
     * @param handler the method that executes the query's body to return a result
     * @param <R> to provide the returned type from this method
     * @return a result of type R or null if there is an error.
     */
    protected <R> R handle(final String querySetName, QuerySetHandler<R> handler) {
        try {
            return doHandle(querySetName, handler);

        } catch (DBConnectorException e) {
            LOGGER.error(e.getMessage(), e.getCause());
            getResponse().setStatus(e.getStatus(), e.getMessage());
            return null;
        }
    }

    /**
     * Looks up the queryset matching querySetName, check if enabled, execute handler and return the result.
     * Sets the queryset as current for the thread and runs the handler in a transaction. Any error leads to rollback.
     * Exceptions from the handler are caught: DBConnectorExceptions set their own status, others an internal error.
     *
     * @param querySetName name of the queryset the query belongs to
     * @param handler the method that executes the query's body to return a result
     * @param <R> to provide the returned type from this method
     * @return a result of type R or null if there is an error.
     * @throws DBConnectorException if there is no configuration, or the queryset is not found or disabled.
     */
    private <R> R doHandle(final String querySetName, QuerySetHandler<R> handler) throws DBConnectorException { // is thrown only if look up fails

        final Configuration configuration = getConfiguration();
        if (configuration == null) {
            throw new DBConnectorException(Status.SERVER_ERROR_INTERNAL, "The Database Connector has no configuration. Please check the configuration file settings");
        }

        QuerySet querySet = configuration.getQuerySet(querySetName);
        if (querySet == null) {
            throw new DBConnectorException(Status.SERVER_ERROR_INTERNAL, "QuerySet not found: " + Utilities.name(querySetName));
        }

        if (!querySet.isEnabled()) {
            throw new DBConnectorException(Status.SERVER_ERROR_INTERNAL, "QuerySet " + querySet.getId() + " exists but has been disabled");
        }

        // The timer covers the transaction and the handler, not the configuration lookups above.
        long start = startTimer();
        // Set before the transaction starts so code run by the handler can read it. The finally
        // clears it even when execute throws, so a reused thread does not keep it for the next
        // request.
        QuerySet.setCurrent(querySet);
        try {

            return txTemplate.execute(status -> {
                try {
                    R result = handler.handle(querySet);
                    // Checked only after the handler succeeds: the result is still returned, but
                    // nothing it wrote is committed.
                    if (querySet.isRollbackOnly()) {
                        LOGGER.warn("QuerySet {} is configured to rollback only: rolling back the transaction ...", querySet.getId());
                        status.setRollbackOnly();
                    }
                    return result;

                } catch (DBConnectorException e) {
                    status.setRollbackOnly();
                    LOGGER.error(e.getMessage(), e.getCause());
                    getResponse().setStatus(e.getStatus(), e.getMessage());

                    return null;

                } catch (Exception e) {
                    status.setRollbackOnly();
                    LOGGER.error("Could not handle request for querySet " + querySet.getId(), e);
                    getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, e.getMessage());
                    return null;
                }
            });

        } finally {
            QuerySet.unsetCurrent();
            endTimer(start);
        }
    }

    /**
     * Disabled and denied queries both answer 404 and null. Exceptions from the handler pass
     * through to the transaction callback, which rolls back.
     */
    private <R> R doHandle(QuerySet querySet, Query query, QueryHandler<R> handler) throws Exception {

        if (!query.isEnabled()) {
            LOGGER.error("Query {} is disabled", query.getId());
            getResponse().setStatus(Status.CLIENT_ERROR_NOT_FOUND, "Query " + query.getId() + " is disabled");
            return null;
        }

        if (Utilities.denyQuery(query, this)) {
            LOGGER.error("Access denied to query: {}", query.getId());
            getResponse().setStatus(Status.CLIENT_ERROR_NOT_FOUND, "Access denied to query: " + query.getId());
            return null;
        }

        return handler.handle(query);
    }

    protected Configuration getConfiguration() {
        return configService.getConfiguration();
    }

    protected final long startTimer() {
        return System.currentTimeMillis();
    }

    /**
     * With a threshold of 2000, an elapsed time of 2500 ms logs a warning; exactly 2000 ms does
     * not.
     */
    protected final void endTimer(long start) {
        long timeElapsed = System.currentTimeMillis() - start;
        if (timeElapsed > connectionThresholdMillis) {
            LOGGER.warn("Database operation took " + timeElapsed + " ms exceeding the threshold " +
                    " of " + connectionThresholdMillis + " ms.");
        }
    }

}
