/*
 * At shutdown, this deregisters from DriverManager each JDBC driver whose class came from this
 * application's class loader; startup does nothing.
 */
package com.obvefen.connector.database;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collections;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Releases on shutdown what the connector registered: the JDBC drivers loaded by this application.
 */
public class DatabaseConnectorContextListener implements ServletContextListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseConnectorContextListener.class);

    @Override
    public void contextInitialized(ServletContextEvent event) {
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        // Comparing against this class's loader limits removal to drivers the application brought
        // itself, because drivers of the container or of other applications share the same
        // DriverManager and must stay registered.
        ClassLoader loader = getClass().getClassLoader();
        for (Driver driver : Collections.list(DriverManager.getDrivers())) {
            if (driver.getClass().getClassLoader() == loader) {
                try {
                    DriverManager.deregisterDriver(driver);
                    LOGGER.info("Deregistered JDBC driver {}", driver);
                } catch (SQLException e) {
                    // A failure is only logged, so the loop still tries the remaining drivers.
                    LOGGER.warn("Could not deregister JDBC driver " + driver, e);
                }
            }
        }
    }
}
