/*
 * Builds A1-notation range strings for one quoted worksheet name, and groups row numbers into runs
 * of consecutive rows. While end is 0 the range means the whole sheet. Otherwise, for start 2 and
 * end 4 on sheet Data, row() gives 'Data'!2:4, column("B") gives 'Data'!B2:B4 and size() gives 3.
 */
package com.obvefen.connector.google.spreadsheet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class Range {
	private StringBuilder value;
	private int start = 2; // first row after header

	private int end;

	public Range(String wsname) {
		value = new StringBuilder("'").append(wsname).append("'");
	}

	public Range start(int value) {
		start = value;
		return this;
	}

	public Range end(int value) {
		end = value;
		return this;
	}

	public Range startAndEnd(int value) {
		end = value;
		start = value;
		return this;
	}

	public String column(final String column) {
		return (end == 0) ? value.toString()
				: new StringBuilder(value).append("!").append(column)
						.append(start).append(":").append(column).append(end)
						.toString();
	}

	public String row() {
		return (end == 0) ? value.toString()
				: new StringBuilder(value).append("!").append(start)
						.append(":").append(end).toString();
	}

	public int size() {
		return end - start + 1;
	}

	/**
	 * Expects ascending row numbers; any step other than +1, a repeat included, closes the current
	 * range. So [2,3,4,7] gives 2..4 and 7..7.
	 */
	static List<Range> ranges(final String wsname, final List<Integer> rows) {
		if (rows.isEmpty()) {
			return Collections.emptyList();
		}

		List<Range> result = new ArrayList<>();
		Iterator<Integer> iter = rows.iterator();
		int previous = iter.next();
		Range range = new Range(wsname).start(previous);
		while (iter.hasNext()) {
			int next = iter.next();
			if (previous + 1 != next) {
				range.end(previous);
				result.add(range);
				range = new Range(wsname).start(next);
			}
			previous = next;
		}
		range.end(previous);
		result.add(range);
		return result;
	}
}
