/*
 * A delegating DataSource with no connection state of its own. Every call first resolves the real
 * DataSource from the calling thread's current queryset through the injected service, then
 * forwards to it. Which database a caller reaches therefore depends on the queryset current at
 * call time. A missing queryset or a missing DataSource surfaces as SQLException.
 */
package com.obvefen.connector.database.service;

import com.obvefen.connector.database.configuration.QuerySet;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The DataSource of the queryset current on this thread (QuerySet.getCurrent()), as given by the DataSourceService.
 */
public class QuerySetDataSource implements DataSource {

    @Autowired
    private DataSourceService dataSourceService;

    /**
     * The target is resolved anew on every call and nothing is cached, so a change of queryset on
     * the thread takes effect with the next call.
     */
    private DataSource target() throws SQLException {
        QuerySet querySet = QuerySet.getCurrent();
        if (querySet == null) {
            throw new SQLException("No current querySet: no DataSource available");
        }
        DataSource ds = dataSourceService.get(querySet);
        if (ds == null) {
            throw new SQLException("No DataSource found for querySet " + querySet.getName());
        }
        return ds;
    }

    @Override
    public Connection getConnection() throws SQLException {
        return target().getConnection();
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        return target().getConnection(username, password);
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        return target().getLogWriter();
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        // Settings go to whichever DataSource is current now; they do not reach the DataSource of
        // a queryset made current later.
        target().setLogWriter(out);
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        target().setLoginTimeout(seconds);
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        return target().getLoginTimeout();
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        // The interface lets this method throw only SQLFeatureNotSupportedException, so a plain
        // SQLException from target() is rewrapped with its message and cause, while that subclass
        // itself passes through unchanged.
        try {
            return target().getParentLogger();
        } catch (SQLFeatureNotSupportedException e) {
            throw e;
        } catch (SQLException e) {
            throw new SQLFeatureNotSupportedException(e.getMessage(), e);
        }
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // This wrapper is checked first, so unwrap(DataSource.class) returns this object without
        // needing a current queryset.
        return iface.isInstance(this) ? iface.cast(this) : target().unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this) || target().isWrapperFor(iface);
    }
}
