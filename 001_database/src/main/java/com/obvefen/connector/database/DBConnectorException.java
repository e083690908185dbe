/*
 * SQLException that carries the Restlet Status to send back. AbstractResource catches it, logs the
 * message and cause, and copies getStatus() and the message onto the response.
 */
package com.obvefen.connector.database;

import java.sql.SQLException;

import org.restlet.data.Status;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBConnectorException extends SQLException {

    private static final Logger LOGGER = LoggerFactory.getLogger(DBConnectorException.class);

    private Status status;

    public DBConnectorException(Status status, String message) {
        super(message);
        this.status = status;
    }

    public DBConnectorException(Status status, String message, Throwable t) {
        super(message, t);
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }

}
