/*
 * Filters spreadsheet rows by a flat query of column-value equalities joined by and/or. tokenize
 * only splits the query text into tokens. Then evaluate or impacts runs, and each first calls
 * parse against the given Rows, which turns column names into 0-based indexes and reads tokens in
 * groups of column, value, operator. Each row is tested by folding the equations left to right
 * with no operator precedence, so "a 1 or b 2 and c 3" means (a or b) and c. evaluate returns the
 * matching rows; impacts returns their sheet row numbers.
 */
package com.obvefen.connector.google.spreadsheet;

import com.google.api.client.repackaged.com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Equations separated by logicops
 */
public class Expression {

	private enum OPERATOR {
		AND, OR
	}

	private List<String> tokens;
	private List<Pair<Integer, String>> equations = new ArrayList<>(1); // list of <column, value>
	private List<OPERATOR> joins = new ArrayList<>(1); // ops to join 2 equations

	private Expression(List<String> tokens) {
		this.tokens = tokens;
	}

	public static Expression tokenize(String query) {
		// Matches a run of characters that are not whitespace, quotes or '=', or else a double- or
		// single-quoted string. '=' is never matched, so it acts as a separator: "name=Bob" and
		// "name Bob" both give [name, Bob], and 'New York' gives one token.
		Pattern regex = Pattern
				.compile("[^\\s\"'=]+|\"([^\"]*)\"|'([^']*)'");
		Matcher regexMatcher = regex.matcher(query);
		List<String> tokens = new ArrayList<>();
		String token = null;
		while (regexMatcher.find()) {
			if (regexMatcher.group(1) != null) {
				// Add double-quoted string without the quotes
				token = regexMatcher.group(1);
			} else if (regexMatcher.group(2) != null) {
				// Add single-quoted string without the quotes
				token = regexMatcher.group(2);
			} else {
				// Add unquoted word
				token = regexMatcher.group();
			}
			tokens.add(token);
		}
		return new Expression(tokens);
	}

	/**
	 * The leading AND pairs with the first equation; evaluate starts from true, and true AND first
	 * gives just the first result.
	 */
	private void parse(Rows rows) {
		// by default AND is inserted between (invisible to user) equations
		joins.add(OPERATOR.AND);
		// first join is case when #eqn=1

		int pos = 0;
		MutablePair<Integer, String> equation = null;
		for (int i = 0; i < tokens.size(); i++) {
			// Token 0 of each group is a column name, 1 its value, 2 the join to the next
			// equation.
			pos = i % 3;
			switch (pos) {
			case 0:
				equation = new MutablePair<>();
				equation.left = rows.getColumnIndex(tokens.get(i));
				if (equation.left < 0) {
					throw new IllegalArgumentException("Bad query: Token "
							+ tokens.get(i) + " at position " + i
							+ " is not a valid column name");
				}
				break;

			case 1:
				equation.right = tokens.get(i);
				equations.add(equation);
				break;

			default:
				if (tokens.get(i).equalsIgnoreCase("and")) {
					joins.add(OPERATOR.AND);
				} else if (tokens.get(i).equalsIgnoreCase("or")) {
					joins.add(OPERATOR.OR);
				} else {
					throw new IllegalArgumentException(
							"Bad query: Unexpected logical operator at position "
									+ i + ", got " + tokens.get(i));
				}
			}
		}
		// Each equation needs one join, with the implicit AND counting for the first. So "a 1 and"
		// (2 joins, 1 equation) and an empty query (1 join, 0 equations) are rejected. A trailing
		// column with no value is never added, so it fails here too.
		if (equations.size() != joins.size()) {
			throw new IllegalArgumentException("Bad query: "
					+ (equations.size() > joins.size() ? "Not enough" : "Too many")
					+ " logical operators");
		}
	}

	public Rows evaluate(Rows rows) {
		parse(rows); // has to be called
		List<List<Object>> result = rows.values.stream()
				.filter(row -> evaluate(row))
				.collect(Collectors.toList());
		return rows.subSet(result);
	}

	public List<Integer> impacts(final Rows rows) {
		parse(rows); // has to be called
		List<Integer> result = new ArrayList<>();
		for (int i = 0; i < rows.values.size(); i++) {
			if (evaluate(rows.values.get(i))) {
				// Index 0 of values is sheet row 2, because row 1 holds the header.
				result.add(i + 2);
			}
		}
		return result;
	}

	private boolean evaluate(List<Object> row) {
		boolean value = true;
		boolean current;
		// Example: for "name Bob or city Paris", a row with name Alice and city Paris gives true
		// AND false = false, then false OR true = true. A cell matches only if it equals the query
		// string, so a non-string cell value never matches.
		for (int i = 0; i < equations.size(); i++) {
			current = Objects.equal(row.get(equations.get(i).getLeft()),
					equations.get(i).getRight());

			value = (OPERATOR.AND == joins.get(i)) ? (value && current)
					: (value || current);
		}
		return value;
	}
}
