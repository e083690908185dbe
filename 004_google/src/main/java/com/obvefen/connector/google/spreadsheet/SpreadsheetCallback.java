/*
 * Single-method callback that runs work against a GData spreadsheet client and returns a typed
 * result.
 */
package com.obvefen.connector.google.spreadsheet;

import com.google.gdata.util.ServiceException;

import java.io.IOException;

public interface SpreadsheetCallback<T> {
	T doInService(com.google.gdata.client.spreadsheet.SpreadsheetService service) throws IOException, ServiceException;
}
