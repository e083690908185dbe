/*
 * Data access over the GData spreadsheet client, built on the inherited SpreadsheetTemplate
 * lookups. Public methods resolve a spreadsheet by title or key and then a worksheet by title, and
 * then read, update, add or upsert list-feed rows. The by-title and by-key readers report a
 * missing spreadsheet as IllegalArgumentException, and every path that resolves a worksheet does
 * the same for a missing worksheet. Update counts are the number of rows selected, and upserts
 * match rows on a column the caller names.
 */
package com.obvefen.connector.google.spreadsheet;

import com.google.gdata.data.spreadsheet.ListEntry;
import com.google.gdata.data.spreadsheet.SpreadsheetEntry;
import com.google.gdata.data.spreadsheet.WorksheetEntry;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SpreadsheetDao extends SpreadsheetTemplate {

	public SpreadsheetDao(com.google.gdata.client.spreadsheet.SpreadsheetService service) {
		super(service);
	}

	public List<ListEntry> getRowsBySheetName(final String ssname, final String wsname, final String query) {
		SpreadsheetEntry se = getSpreadsheetByName(ssname);
		if (se == null) {
			throw new IllegalArgumentException("Spreadsheet " + ssname + " not found");
		}
		return getRows(se, wsname, query);
	}

	public List<ListEntry> getRowsBySheetKey(final String sskey, final String wsname, final String query) {
		SpreadsheetEntry se = getSpreadSheetByKey(sskey);
		if (se == null) {
			throw new IllegalArgumentException("Spreadsheet " + sskey + " not found");
		}
		return getRows(se, wsname, query);
	}

	/**
	 * A null spreadsheet yields an empty immutable list rather than an error. With a blank query,
	 * the unfiltered getRows(we) is used and maxRows is ignored; otherwise the query and the limit
	 * go to the template's filtered read.
	 */
	public List<ListEntry> getRows(SpreadsheetEntry se, final String wsname, final String query, int maxRows) {
		List<ListEntry> rows = Collections.emptyList();
		if (se == null) {
			return rows;
		}
		WorksheetEntry we = getWorksheet(wsname, se);
		if (we == null) {
			throw new IllegalArgumentException("No worksheet " + wsname + " found in spreadsheet " + se);
		}
		return StringUtils.isBlank(query) ? getRows(we) :  getRows(we, query, maxRows);
	}
	
	public List<ListEntry> getRows(SpreadsheetEntry se, String wsname, String query) {
		// ALL is the template's limit constant for an unbounded read.
		return getRows(se, wsname, query, ALL);
	}
	public int updateRowsBySheetName(String ssname, String wsname, String query, Map<String, String> updateNVPairs) {
		return updateRows(getRowsBySheetName(ssname, wsname, query), updateNVPairs);
	}

	public int updateRowsBySheetKey(String sskey, String wsname, String query, Map<String, String> updateNVPairs) {
		return updateRows(getRowsBySheetKey(sskey, wsname, query), updateNVPairs);
	}

	/**
	 * Applies the same pairs to each row in turn and returns the list size, i.e. rows selected. If
	 * updateRow throws partway, the earlier rows have already been passed to it.
	 */
	public int updateRows(List<ListEntry> rows, Map<String, String> updateNVPairs) {
		for (ListEntry row : rows) {
			updateRow(row, updateNVPairs);
		}
		return rows.size();
	}

	public void addRowBySheetKey(String sskey, String wsname, Map<String, String> row) {
		WorksheetEntry worksheet = getWorksheet(wsname, getSpreadSheetByKey(sskey));
		if (worksheet == null) {
			throw new IllegalArgumentException("No worksheet " + wsname + " found in spreadsheet " + sskey);
		}
		addRow(worksheet, row);
	}

	/**
	 * Rows are re-read with the query before each update, so each match sees the worksheet as the
	 * previous update left it. A later input row whose key equals one added earlier can then
	 * update that row instead of adding a duplicate, provided the query still selects it.
	 */
	public void saveRows(String sskey, String wsname, String query, List<Map<String, String>> rowUpdates, String keyColumnName) {
		WorksheetEntry worksheet = getWorksheet(wsname, getSpreadSheetByKey(sskey));
		if (worksheet == null) {
			throw new IllegalArgumentException("No worksheet " + wsname + " found in spreadsheet " + sskey);
		}
		for (Map<String, String> rowUpdate : rowUpdates) {
			saveRow(worksheet, getRows(worksheet, query, ALL), rowUpdate, keyColumnName);
		}
	}

	/**
	 * Upsert: with no existing row whose keyColumnName value equals the incoming one (including
	 * when the incoming map lacks that key), the row is added; otherwise the first match is
	 * updated with the whole map.
	 */
	public void saveRow(WorksheetEntry we, List<ListEntry> rows, Map<String, String> row, String keyColumnName) {
		ListEntry originalRow = getByKeyColumn(rows, keyColumnName, row.get(keyColumnName));
		if (originalRow == null) {
			addRow(we, row);
		} else {
			updateRow(originalRow, row);
		}
	}

	/**
	 * Linear scan returning the first row whose column value equals columnValue exactly; a null
	 * columnValue never matches, so the result is then always null.
	 */
	public ListEntry getByKeyColumn(List<ListEntry> rows, String columnName, String columnValue) {
		for (ListEntry row : rows) {
			if (columnValue != null && columnValue.equals(row.getCustomElements().getValue(columnName))) {
				return row;
			}
		}
		return null;
	}
}
