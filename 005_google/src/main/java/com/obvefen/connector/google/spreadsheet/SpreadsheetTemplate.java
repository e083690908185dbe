/*
 * Wraps calls to the Google Sheets spreadsheets and values API behind one execute method. That
 * method runs each callback under a RetryTemplate and turns client exceptions into Spring
 * data-access exceptions, marking rate-limit errors as transient. Reads fetch a worksheet range
 * and, when a query is given, pass the rows to Expression for filtering. Appends map each
 * column-name to value map onto the worksheet's header row, so callers need not know the column
 * order. Conditional updates read the sheet first, turn the matched rows into ranges, and send one
 * batch update.
 */
package com.obvefen.connector.google.spreadsheet;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpStatusCodes;
import com.google.api.services.sheets.v4.Sheets;
import com.google.api.services.sheets.v4.model.BatchUpdateValuesRequest;
import com.google.api.services.sheets.v4.model.BatchUpdateValuesResponse;
import com.google.api.services.sheets.v4.model.Sheet;
import com.google.api.services.sheets.v4.model.Spreadsheet;
import com.google.api.services.sheets.v4.model.ValueRange;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.NonTransientDataAccessResourceException;
import org.springframework.dao.TransientDataAccessResourceException;
import org.springframework.retry.support.RetryTemplate;

/**
 * Helper class that simplifies access to Google Spreadsheet API. A single point of access
 * for the {@link Sheets} service interface. Throws consistent runtime Spring exceptions.
 */
public class SpreadsheetTemplate {

    private Sheets service;
    /**
     * Null until setRetryTemplate is called; execute dereferences it, so that setter must run
     * before any API call.
     */
    private RetryTemplate retryTemplate;

    public SpreadsheetTemplate(Sheets service) {
        this.service = service;
    }

    /**
     * Runs the callback inside the retry template. A 403 whose first error reason is
     * rateLimitExceeded or userRateLimitExceeded becomes TransientDataAccessResourceException,
     * which a retry policy can tell apart; any other JSON error or I/O failure becomes
     * NonTransientDataAccessResourceException. All API calls in this class go through here.
     */
    public <T> T execute(SpreadsheetCallback<T> action) {
     return  retryTemplate.execute(context -> {
            try  {
                return action.doInService(service);
            } catch (GoogleJsonResponseException e) {
                if (e.getDetails() != null && e.getDetails().getCode() == HttpStatusCodes.STATUS_CODE_FORBIDDEN && e.getDetails().getErrors() != null &&
                        !e.getDetails().getErrors().isEmpty() &&
                        (e.getDetails().getErrors().get(0).getReason().equals("rateLimitExceeded") ||
                                e.getDetails().getErrors().get(0).getReason().equals("userRateLimitExceeded"))) {
                    throw new TransientDataAccessResourceException("Rate limit exceeded. Please retry later.", e);
                }
                throw new NonTransientDataAccessResourceException("Processing failure.", e);
            } catch (IOException e) {
                throw new NonTransientDataAccessResourceException("Communication failure.", e);
            }
        });
    }

    /**
     * Asks only for each sheet's title and sheetId, without grid data, so the returned Sheet
     * objects carry just those properties; a null response yields an empty list.
     */
    public List<Sheet> getWorksheetNames(String ssKey) {
        Spreadsheet ss = execute(service->
                service.spreadsheets().get(ssKey).
                        setIncludeGridData(false).
                        setFields("sheets.properties(title,sheetId)").execute());
        return ss == null ? Collections.emptyList() : ss.getSheets();
    }

    /**
     * Reads only row 1, which the write methods treat as the column names.
     */
    public Rows getHeaderRow(String sskey, String wsname) {
        return getRows(sskey, new Range(wsname).startAndEnd(1));
    }

    /**
     * Uses List.indexOf equality, so the result is -1 when the name is absent.
     */
    protected int getColumnIndex(String columnName, List<Object> header) {
        return header.indexOf(columnName);
    }

    /**
     * Reads the range row by row and wraps the raw value lists in Rows.
     */
    private Rows getRows(String sskey, Range range) {
        return execute(service -> {
            ValueRange result = service.spreadsheets().values().
                    get(sskey, range.row()).setMajorDimension("ROWS").execute();

            return new Rows(result.getValues());
        });
    }

    /**
     * A blank or null query returns the rows unfiltered; otherwise the tokenized expression
     * filters them.
     */
    public Rows getRows(String sskey, String wsname, String query) {
        Rows rows = getRows(sskey, new Range(wsname));
        return StringUtils.isBlank(query) ? rows : Expression.tokenize(query).evaluate(rows);
    }

    public void addRow(String sskey, String wsname, Map<String, String> columnValue) {
        // An empty map returns before any request, so no header is read and no blank row is
        // appended.
        if(columnValue.isEmpty()) return;

        // USER_ENTERED makes Sheets parse the strings as if typed, so numbers and formulas are not
        // stored as plain text.
        execute(service -> service.spreadsheets().
                    values().
                    append(sskey, new Range(wsname).row(),
                        new ValueRange()
                                .setMajorDimension("ROWS").
                                setValues(ImmutableList.of(row(sskey, wsname, columnValue)))).
                                setValueInputOption("USER_ENTERED").execute());
    }

    /**
     * Fetches the header again on every addRow call.
     */
    private List<Object> row(String sskey, String wsname, Map<String, String> columnValue) {
        Rows rows = getHeaderRow(sskey, wsname); // Aware of schema where columns can be changed,
        // reordered. The column values must be matching header row.
        return rows.toRow(columnValue);
    }

    /**
     * Reads the header once for the whole batch and sends all rows in a single append; an empty
     * list sends nothing.
     */
    public void addRows(String sskey, String wsname, List<Map<String, String>> columnValue) {
        if(columnValue.isEmpty()) return;

        execute(service ->  service.spreadsheets().
                    values().
                    append(sskey, new Range(wsname).row(),
                            new ValueRange()
                                .setMajorDimension("ROWS").
                                        setValues(rows(sskey, wsname, columnValue)))
                           .setValueInputOption("USER_ENTERED").execute());
    }

    private List<List<Object>> rows(String sskey, String wsname, List<Map<String, String>> columnValues) {
        Rows rows = getHeaderRow(sskey, wsname);
        // Aware of schema where columns can be changed, reordered.
        // The column values must be matching header row.
        return columnValues.stream().map(cv->rows.toRow(cv)).collect(Collectors.toList());
    }

    /**
     * Sets each given column to the same value in every row the query matches, or in all data rows
     * when the query is blank. Returns the row count Sheets reports as updated, or 0 when the map
     * is empty or nothing matches.
     */
    public int updateRows(String sskey, String wsname, String query, Map<String, String> columnValue) {
        if(columnValue.isEmpty()) return 0;
        return batchUpdate(sskey, valueRanges(sskey, wsname, query, columnValue));
    }

    private int batchUpdate(String sskey, List<ValueRange> ranges) {
        // Skipping the request on an empty list is what makes updateRows return 0 for a sheet with
        // no data rows.
        if (ranges.isEmpty()) return 0;
        BatchUpdateValuesRequest body =
                new BatchUpdateValuesRequest()
                        .setValueInputOption("USER_ENTERED")
                        .setData(ranges);

        BatchUpdateValuesResponse result = execute(service ->
                service.spreadsheets().
                        values().
                        batchUpdate(sskey, body).execute());

        return result.getTotalUpdatedRows();
    }


    private List<ValueRange> valueRanges(String sskey, String wsname, String query, Map<String, String> columnValue) {
        Rows rows = getRows(sskey, wsname, null); // evaluate only when needed.

        // A sheet without data rows produces no updates at all.
        if(rows.isEmpty()) return Collections.emptyList();

        // Each column gets one range over all data rows; with 10 data rows the range ends at row
        // 11, since row 1 is the header.
        if(StringUtils.isBlank(query)) {
                                            // The whole thing since StringUtils.isBlank ensures that.
            return columnValue.entrySet().stream().map(
                    e -> columnValues(
                            new Range(wsname).end(rows.values.size() + 1), // Number of values + header row
                            rows.columnId(e.getKey()),
                            e.getValue())).collect(Collectors.toList());
        }

        /*
          For T range segments and C columns, T*C value ranges are produced:
          one ValueRange per column for each segment.
        */

        List<Range> ranges = Range.ranges(wsname, Expression.tokenize(query).impacts(rows));
        // Example: 2 segments and 3 columns give 6 ValueRanges, with segments as the outer loop
        // and columns as the inner one.
        List<ValueRange> result = new ArrayList<>();
        for (Range range : ranges) {
            for(Map.Entry<String, String> cv: columnValue.entrySet()) {
                result.add(columnValues(range, rows.columnId(cv.getKey()), cv.getValue()));
            }
        }
        return result;
    }

    /**
     * COLUMNS-major with one inner list of range.size() copies; for size 3 and value "x" the
     * values are [["x","x","x"]].
     */
    private ValueRange columnValues(Range range, String columnId, String columnValue) {
        return new ValueRange().
                setMajorDimension("COLUMNS").
                setRange(range.column(columnId)).  // A1 notation for the column within the range
                setValues(ImmutableList.of( // Single column values updated at a time.
                        Collections.nCopies(range.size(), columnValue)));
    }

    /**
     * Replaces whole rows by number: rowNums.get(i) receives updates.get(i), so updates must be at
     * least as long as rowNums. Each row becomes its own single-row range, and all of them go in
     * one batch; an empty rowNums sends nothing and returns 0.
     */
    public int updateRows(String sskey, String wsname,
                          List<Integer> rowNums, List<List<Object>> updates) {
        List<ValueRange> ranges = new ArrayList<>(rowNums.size());
        for(int i=0; i<rowNums.size(); i++) {
            ranges.add(new ValueRange().
                    setMajorDimension("ROWS").
                    setRange(new Range(wsname).startAndEnd(rowNums.get(i)).row()).
                    setValues(ImmutableList.of(updates.get(i))));
        }

        return batchUpdate(sskey, ranges);
    }

    public void setRetryTemplate(RetryTemplate retryTemplate) {
        this.retryTemplate = retryTemplate;
    }
}
