/*
 * Holds a sheet's header row and data rows, and derives one tag per header cell by lowercasing it
 * and removing whitespace. Columns are then found by name ignoring case and spaces: "First Name"
 * and "firstname" both match the tag firstname. Column lookups return 0-based indexes, while row
 * numbers given back to callers are sheet row numbers with the header as row 1.
 */
package com.obvefen.connector.google.spreadsheet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/*
 * adds tags, a convenience wrapper over values
 */
public class Rows {
	public List<String> tags;
	private List<Object> header;
	/**
	 * Stays an empty list when the constructor gets null values, so callers can iterate without a
	 * null check.
	 */
	public List<List<Object>> values = Collections.emptyList();

	public Rows(List<Object> header, List<List<Object>> values) {
		if (header == null || header.isEmpty()) {
			throw new IllegalStateException("Sheet has no header");
		}
		setHeader(header);
		if (values != null) {
			this.values = values;
		}
	}

	private void setHeader(List<Object> header) {
		this.header = header;
		this.tags = header.stream().map(h -> tagName(h.toString()))
				.collect(Collectors.toList());
	}

	private String tagName(String columnName) {
		return (columnName == null) ? null : columnName.toLowerCase()
				.replaceAll("\\s", "");
	}

	/*
	 * first row of values is assumed to be header
	 */
	public Rows(List<List<Object>> data) {
		if (data == null || data.isEmpty()) {
			throw new IllegalStateException("Sheet has no header");
		}
		setHeader(data.get(0));
		// values is a view backed by data, minus the header row.
		values = data.subList(1, data.size());
	}

	public boolean isEmpty() {
		return values.isEmpty();
	}

	public String tagName(int position) {
		return tags.get(position);
	}

	public String columnName(int position) {
		return header.get(position).toString();
	}

	// 0-based
	protected int getColumnIndex(final String columnName) {
		return tags.indexOf(tagName(columnName));
	}

	// 0-based
	public String columnId(final String columnName) {
		String id = "";
		// Converts the 0-based index to base-26 letters with no zero digit. Index 27 gives n=28,
		// which yields B and then A, so "AB". An unknown column gives index -1, so n=0 and the
		// result is an empty string.
		for (int n = getColumnIndex(columnName) + 1; n > 0; n = (n - 1) / 26) {
			id = (char) ('A' + (n - 1) % 26) + id;
		}
		return id;
	}

	public List<Object> toRow(Map<String, String> columnValue) {
		// Cells for columns missing from the map stay empty strings, which keeps the row as wide
		// as the header.
		List<Object> row = new ArrayList<>(
				Collections.nCopies(tags.size(), ""));
		int pos = 0;
		for (Map.Entry<String, String> cv : columnValue.entrySet()) {
			pos = getColumnIndex(cv.getKey());
			if (pos >= 0) { // drop if column not present
				row.set(pos, cv.getValue());
			}
		}
		return row;
	}

	/*
	 * for header, row number is 1, data starts at 2
	 * 
	 * returns -1 if no result, the first match otherwise
	 */
	public int rowNumWithUniqueColumnEquals(final String name,
			final String value) {
		int index = getColumnIndex(name);
		// Only the first match is returned, so if a column meant to be unique holds duplicates,
		// the earliest row wins.
		for (int i = 0; i < values.size(); i++) {
			if (Objects.equals(values.get(i).get(index), value)) {
				return (i + 2); // skip header
			}
		}
		return -1;
	}

	public Rows subSet(List<List<Object>> values) {
		return new Rows(header, values);
	}
}
