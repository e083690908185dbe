/*
 * Work run against a Drive client that returns a result or throws IOException.
 */
package com.obvefen.connector.google.drive;

import com.google.api.services.drive.Drive;

import java.io.IOException;

public interface DriveCallback<T> {
    T doInDrive(Drive drive) throws IOException;
}
