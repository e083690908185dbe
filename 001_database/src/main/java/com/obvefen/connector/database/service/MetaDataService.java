/*
 * Derives per-column metadata for a query's retrieve statement by running that statement once
 * through Spring's JdbcTemplate, reading the result set's JDBC metadata, and asking the database
 * catalog whether each source column has a default value. getMetadata opens the statement and
 * result set, then hands both metadata objects to createMetaData. createMetaData walks the columns
 * and calls hasDefaultValue for each one. Results are cached per query id in metaDataCache; clear
 * empties that whole cache, and putMetaData writes a supplied value into it.
 */
package com.obvefen.connector.database.service;

import com.obvefen.connector.database.configuration.ColumnMetaData;
import com.obvefen.connector.database.configuration.Query;
import com.obvefen.connector.database.configuration.QueryMetaData;
import com.obvefen.connector.database.configuration.RetrieveOperation;
import com.obvefen.connector.database.util.DBUtil;
import com.obvefen.connector.database.util.Utilities;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.CachePut;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Service
public class MetaDataService {
    private static final Logger LOGGER = LoggerFactory.getLogger(MetaDataService.class);
    private static final String CACHE_NAME = "metaDataCache";

    @Autowired
    DataSourceService dataSourceService;

    @Autowired
    JdbcTemplate jdbcTemplate;

    /**
     * Returns its argument unchanged; the annotation writes that value into metaDataCache under
     * the query's key, replacing any entry already there.
     */
    @CachePut(cacheNames = CACHE_NAME, key = "#query.Id")
    public ResultSetMetaData putMetaData(Query query, ResultSetMetaData metaData) {
        return metaData;
    }

    @CacheEvict(cacheNames = CACHE_NAME, allEntries = true)
    public void clear() {
        // nothing to do this is just for trigger cache removal
    }

    /**
     * @return
     *     Null if the meta data cannot be fetch, e.g. because
     *     there is no query meta data
     */
    @Transactional
    @Cacheable(cacheNames = CACHE_NAME, key = "#query.id")
    public QueryMetaData getMetadata(Query query) throws SQLException {
        LOGGER.debug("Fetching metadata for query {} ...", query.getId());
        RetrieveOperation operation = query.getRetrieveOperation();
        if (operation == null) {
            LOGGER.warn("Could not find retrieve operation for query {}. Skipping ...", query.getId());
            return null;
        }
        if (!operation.hasStatement()) {
            LOGGER.warn("Could not find the retrieve template for query {}", query.getId());
            return null;
        }

        // The callback receives a connection managed by Spring, and catalog metadata is read from
        // that same connection, so both kinds of metadata describe one database.
        return jdbcTemplate.execute(new ConnectionCallback<QueryMetaData>() {
            @Override
            public QueryMetaData doInConnection(Connection cn) throws SQLException {
                DatabaseMetaData dbMetaData = cn.getMetaData();
                PreparedStatement ps = cn.prepareStatement(operation.getSql());
                try {
                    // Operation parameters are bound before the statement runs. DBUtil supplies
                    // the result set, and the null check below makes a missing result set produce
                    // a QueryMetaData with no columns.
                    Utilities.setParameters(ps, operation.getParameters(), null, null, true);
                    ResultSet rs = DBUtil.getResultSet(operation, ps);
                    try {
                        ResultSetMetaData rsMetaData = null;
                        if (rs != null) {
                            rsMetaData = rs.getMetaData();
                        }
                        // Columns are read here, while the result set is still open, because the
                        // finally blocks below close it before the callback returns.
                        return createMetaData(query, dbMetaData, rsMetaData);
                    }
                    finally {
                        // Resources close in reverse order of opening, result set first and then
                        // statement. Each close sits in its own finally, so a failure while
                        // reading still releases both.
                        JdbcUtils.closeResultSet(rs);
                    }
                }
                finally {
                    JdbcUtils.closeStatement(ps);
                }
            }
        });
    }

    /**
     * Builds one ColumnMetaData per result column, in result set order; a null rsMetaData yields a
     * QueryMetaData with an empty column list.
     */
    @Cacheable(cacheNames = CACHE_NAME, key = "#query.id")
    public QueryMetaData createMetaData(Query query,
            DatabaseMetaData dbMetaData, ResultSetMetaData rsMetaData) throws SQLException {
        List<ColumnMetaData> columns = new ArrayList<ColumnMetaData>();
        if (rsMetaData != null) {
            // JDBC column indexes run from 1 to getColumnCount inclusive.
            for(int colIndex = 1; colIndex <= rsMetaData.getColumnCount(); colIndex++) {
                String tableName = rsMetaData.getTableName(colIndex);
                // Spring's lookupColumnName prefers the column label, so an alias becomes the
                // reported name. The catalog lookup on the next lines is passed getColumnName
                // instead, the name the driver reports for the column itself.
                String columnName = JdbcUtils.lookupColumnName(rsMetaData, colIndex);
                int sqlType = rsMetaData.getColumnType(colIndex);
                int precision = rsMetaData.getPrecision(colIndex);
                // Only columnNullable counts as nullable; columnNoNulls and columnNullableUnknown
                // both give false.
                boolean nullable = (rsMetaData.isNullable(colIndex) == ResultSetMetaData.columnNullable);
                boolean hasDefaultValue = hasDefaultValue(dbMetaData, tableName, rsMetaData.getColumnName(colIndex));
                boolean autoIncrement = rsMetaData.isAutoIncrement(colIndex);
                columns.add(new ColumnMetaData(tableName, columnName, sqlType, precision, nullable, hasDefaultValue, autoIncrement));
            }
        }
        return new QueryMetaData(query, columns);
    }

    /**
     * Reads only the first matching catalog row. Catalog and schema are passed as null and the
     * names act as JDBC search patterns, so a table of that name in any schema can match.
     */
    private boolean hasDefaultValue(DatabaseMetaData dbMetaData, String tableName, String columnName) throws SQLException {
        if (!StringUtils.isEmpty(tableName) && !StringUtils.isEmpty(columnName)) {
            ResultSet r = dbMetaData.getColumns(null, null, tableName, columnName);
            try {
                if (r.next()) {
                    // A null COLUMN_DEF sets wasNull, so the column counts as having no default.
                    // An empty default string also counts as none, through the isEmpty check.
                    boolean hasDefault = !StringUtils.isEmpty(r.getString("COLUMN_DEF"));
                    if (r.wasNull()) return false;
                    return hasDefault;
                }
                else { // column not found
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Column definition for "+columnName+" in table "+tableName+" not found: assuming it has no default value");
                    }
                    return false;
                }
            }
            finally {
                JdbcUtils.closeResultSet(r);
            }
        }
        return true; // if we can't get information about the table or column, make this optimistic assumption
    }
}
