package com.obvefen.connector.google.spreadsheet;

import com.google.api.services.sheets.v4.Sheets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Map points to a single record
 */
public class SpreadsheetDao extends SpreadsheetTemplate {

	public SpreadsheetDao(Sheets service) {
		super(service);
	}

	/**
	 * row updates identified by a column:value pair, basically assumes that a column is unique.
	 * rows updates not found by the column are added as new rows
	 */
	public void saveRows(final String sskey,
							final String wsname, final String query,
							final List<Map<String, String>> rowUpdates,
							final String keyColumnName) {
		// An empty batch returns before the sheet is read.
		if(rowUpdates.isEmpty()) return;

		Rows rows = getRows(sskey, wsname, query);
		List<Map<String,String>> adds = new ArrayList<>();
		List<List<Object>> updates = new ArrayList<>();
		List<Integer> impacts = new ArrayList<>();
		int row;
		for (Map<String,String> rowUpdate : rowUpdates) {
			// Only the first matching row counts. A map without the key column looks up null,
			// which matches only null cells.
			row = rows.rowNumWithUniqueColumnEquals(keyColumnName, 
					rowUpdate.get(keyColumnName));
			// The lookup returns -1 for no match, and real row numbers start at 2.
			if(row > 0) {
				// toRow gives a full-width row with "" for columns the map lacks. impacts stays
				// parallel to updates, in the same order.
				updates.add(rows.toRow(rowUpdate));
				impacts.add(row);
			} else {
				adds.add(rowUpdate);
			}
		}

		// Appends run before in-place updates.
		if(!adds.isEmpty()) addRows(sskey, wsname, adds);
		if(!updates.isEmpty()) updateRows(sskey, wsname, impacts, updates);
	}
}
