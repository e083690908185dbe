package com.obvefen.connector.database.service;

import com.obvefen.connector.database.configuration.QuerySet;

import javax.sql.DataSource;

import net.ttddyy.dsproxy.listener.logging.SLF4JLogLevel;
import net.ttddyy.dsproxy.support.ProxyDataSourceBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

/**
 * The DataSource service.
 */
@Service
public class DataSourceService {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataSourceService.class);
    protected static final String CACHE_NAME = "dataSourceCache";

    /**
     * Get the DataSource for the specified query set.
     *
     * @param querySet
     *         the QuerySet
     * @return the DataSource for the specified query set
     */
    @Cacheable(cacheNames = DataSourceService.CACHE_NAME, key = "#querySet.id", sync = true)
    public DataSource get(final QuerySet querySet) {
        return proxy(querySet.createDataSource());
    }

    /**
     * Clear the DataSource cache.
     */
    @CacheEvict(cacheNames = DataSourceService.CACHE_NAME, allEntries = true, beforeInvocation = true)
    public void clear() {
        LOGGER.info("Removing all DataSources from cache ...");
    }

    /**
     * Clear the DataSource cache for the specified query set.
     *
     * @param querySet
     *         the QuerySet
     */
    @CacheEvict(cacheNames = DataSourceService.CACHE_NAME, key = "#querySet.id", beforeInvocation = true)
    public void clear(final QuerySet querySet) {
        LOGGER.info("Removing DataSource for QuerySet {}", querySet.getName());
    }

    private DataSource proxy(final DataSource dataSource) {
        // The proxy is added only if debug logging is on when the DataSource is created. Changing
        // the log level later has no effect until the cache is cleared. A null DataSource is
        // returned as is.
        if (dataSource != null && LOGGER.isDebugEnabled()) {
            return ProxyDataSourceBuilder.create(dataSource).
                    logQueryBySlf4j(getClass().getName()).
                    logQueryBySlf4j(SLF4JLogLevel.DEBUG).
                    countQuery().
                    build();
        }
        return dataSource;
    }

}
