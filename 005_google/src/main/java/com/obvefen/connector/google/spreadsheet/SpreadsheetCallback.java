package com.obvefen.connector.google.spreadsheet;

import com.google.api.services.sheets.v4.Sheets;

import java.io.IOException;

/**
 * Callback interface for Spreadsheet execution.
 */
public interface SpreadsheetCallback<T> {

	/**
	 * Gets called with the Spreadsheet service instance.
	 *
	 * @param service
	 *            Spreadsheet service
	 * @return a result object or {@code null} if none
	 * @throws java.io.IOException
	 */
	T doInService(Sheets service) throws IOException;

}
