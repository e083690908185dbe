/*
 * Wraps a gdata SpreadsheetService so that each remote call runs inside a Spring RetryTemplate and
 * any failure surfaces as a Spring DataAccessException. Lookup methods find spreadsheets and
 * worksheets by title, key or id. They build feed URLs through the FeedURLFactory and send each
 * request through executeFeed, executeQuery or an inline callback into execute. Row methods read
 * list feeds, optionally with a structured query and a row limit. They also build ListEntry
 * objects from name/value pairs before inserting or updating them. setRetryTemplate must be called
 * before any remote method, because execute uses that field directly.
 */
package com.obvefen.connector.google.spreadsheet;

import com.google.gdata.client.Query;
import com.google.gdata.client.spreadsheet.FeedURLFactory;
import com.google.gdata.client.spreadsheet.ListQuery;
import com.google.gdata.client.spreadsheet.SpreadsheetQuery;
import com.google.gdata.client.spreadsheet.SpreadsheetService;
import com.google.gdata.client.spreadsheet.WorksheetQuery;
import com.google.gdata.data.IFeed;
import com.google.gdata.data.spreadsheet.ListEntry;
import com.google.gdata.data.spreadsheet.ListFeed;
import com.google.gdata.data.spreadsheet.SpreadsheetEntry;
import com.google.gdata.data.spreadsheet.SpreadsheetFeed;
import com.google.gdata.data.spreadsheet.WorksheetEntry;
import com.google.gdata.data.spreadsheet.WorksheetFeed;
import com.google.gdata.util.RateLimitExceededException;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.NonTransientDataAccessResourceException;
import org.springframework.dao.TransientDataAccessResourceException;
import org.springframework.retry.RetryCallback;
import org.springframework.retry.RetryContext;
import org.springframework.retry.support.RetryTemplate;

public class SpreadsheetTemplate {

    /**
     * Value for maxRows meaning no limit: getRows(URL, ...) sees it and sets no max-results value
     * on the query.
     */
    protected static final int ALL = -1;

    private FeedURLFactory urlfactory = FeedURLFactory.getDefault();
    private SpreadsheetService service;
    private RetryTemplate retryTemplate;

    public SpreadsheetTemplate(SpreadsheetService service) {
        this.service = service;
    }

    /**
     * Runs the callback inside the retry template and translates gdata failures. IOException,
     * rate-limit errors and plain ServiceException instances become
     * TransientDataAccessResourceException. Any other ServiceException subclass becomes
     * NonTransientDataAccessResourceException. Whether a translated error is retried depends on
     * the policy the template was configured with.
     */
    public <T> T execute(final SpreadsheetCallback<T> action) {
        return retryTemplate.execute(new RetryCallback<T, DataAccessException>() {
            public T doWithRetry(RetryContext context) throws DataAccessException {
                try {
                    return action.doInService(service);
                } catch (IOException e) {
                    throw new TransientDataAccessResourceException("IO Exception", e);
                } catch (RateLimitExceededException e) {
                    throw new TransientDataAccessResourceException("Rate limit exceeded", e);
                } catch (ServiceException se) {
                    // Exact class check, not instanceof: only a bare ServiceException counts as
                    // transient, and every subclass that reaches this branch is treated as a
                    // permanent processing failure.
                    if (se.getClass() == ServiceException.class) {
                        throw new TransientDataAccessResourceException("Uncategorized exception", se);
                    } else {
                        throw new NonTransientDataAccessResourceException("Processing exception", se);
                    }
                }
            }
        });
    }

    /**
     * Fetches the whole spreadsheets feed in one call; getSpreadSheetByKey scans the returned
     * list.
     */
    public List<SpreadsheetEntry> listSpreadSheets() {
        SpreadsheetFeed feed = executeFeed(urlfactory.getSpreadsheetsFeedUrl(), SpreadsheetFeed.class);
        return feed.getEntries();
    }

    /**
     * Reads the worksheets through the entry itself, not through the callback's service argument;
     * the callback gives the call retry and exception translation.
     */
    public List<WorksheetEntry> getWorksheets(final SpreadsheetEntry spreadsheet) {
        return execute(new SpreadsheetCallback<List<WorksheetEntry>>() {
            @Override
            public List<WorksheetEntry> doInService(SpreadsheetService service) throws IOException, ServiceException {
                return spreadsheet.getWorksheets();
            }
        });
    }

    public List<WorksheetEntry> getWorksheets(String ssKey) {
        WorksheetFeed feed = executeFeed(worksheetBasicFeedUrl(ssKey), WorksheetFeed.class);
        // A null feed becomes an empty list, so callers can iterate without a null check.
        return feed == null ? Collections.<WorksheetEntry> emptyList() : feed.getEntries();
    }

    private <T extends IFeed> T executeFeed(final URL url, final Class<T> feedClass) {

        return execute(new SpreadsheetCallback<T>() {
            @Override
            public T doInService(SpreadsheetService service) throws IOException, ServiceException {
                return service.getFeed(url, feedClass);
            }
        });
    }

    /**
     * Returns null for a blank name or when no title matches exactly; if several spreadsheets
     * share the title, the first entry of the feed is returned.
     */
    public SpreadsheetEntry getSpreadsheetByName(String name) {
        if (StringUtils.isBlank(name)) return null;

        SpreadsheetQuery spreadsheetQuery = new SpreadsheetQuery(urlfactory.getSpreadsheetsFeedUrl());
        spreadsheetQuery.setTitleQuery(name);
        spreadsheetQuery.setTitleExact(true);
        SpreadsheetFeed spreadsheetFeed = executeQuery(spreadsheetQuery, SpreadsheetFeed.class);
        List<SpreadsheetEntry> spreadsheets = spreadsheetFeed.getEntries();

        return spreadsheets.isEmpty() ? null : spreadsheets.get(0);
    }

    private <T extends IFeed> T executeQuery(final Query query, final Class<T> feedClass) {
        return execute(new SpreadsheetCallback<T>() {
            @Override
            public T doInService(SpreadsheetService service) throws IOException, ServiceException {
                return service.query(query, feedClass);
            }
        });
    }

    /**
     * Lookup is by key, not title, so this scans every spreadsheet in turn; returns null for a
     * blank key or when nothing matches.
     */
    public SpreadsheetEntry getSpreadSheetByKey(String key) {
        if (StringUtils.isBlank(key)) return null;

        List<SpreadsheetEntry> spreadsheets = listSpreadSheets();
        for (SpreadsheetEntry entry : spreadsheets) {
            if (key.equals(entry.getKey())) return entry;
        }
        return null;
    }

    public WorksheetEntry getWorksheet(String spreadsheet, String worksheet) {
        SpreadsheetEntry spreadsheetEntry = getSpreadsheetByName(spreadsheet);
        return getWorksheet(worksheet, spreadsheetEntry);
    }

    /**
     * Same exact-title lookup as getSpreadsheetByName, but scoped to this spreadsheet's worksheet
     * feed. A null entry, e.g. from a failed name lookup in the two-string overload, returns null
     * without any remote call.
     */
    public WorksheetEntry getWorksheet(String worksheet, SpreadsheetEntry spreadsheetEntry) {
        if (spreadsheetEntry == null) return null;

        WorksheetQuery worksheetQuery = new WorksheetQuery(spreadsheetEntry.getWorksheetFeedUrl());
        worksheetQuery.setTitleQuery(worksheet);
        worksheetQuery.setTitleExact(true);
        WorksheetFeed worksheetFeed = executeQuery(worksheetQuery, WorksheetFeed.class);
        List<WorksheetEntry> worksheets = worksheetFeed.getEntries();

        return worksheets.isEmpty() ? null : worksheets.get(0);
    }

    public List<ListEntry> getRows(WorksheetEntry worksheet) {
        ListFeed feed = executeFeed(worksheet.getListFeedUrl(), ListFeed.class);
        return feed.getEntries();
    }

    public List<ListEntry> getRows(WorksheetEntry worksheet, String query, int maxRows) {
        return getRows(worksheet.getListFeedUrl(), query, maxRows);
    }

    public List<ListEntry> getRows(String ssKey, String wsId, String query) {
        // A blank query falls back to the plain list feed. Otherwise the structured query runs
        // with ALL, so every matching row is requested with no limit.
        return StringUtils.isBlank(query) ? getRows(ssKey, wsId) : getRows(listFeedUrl(ssKey, wsId), query, ALL);
    }

    private URL listFeedUrl(String ssKey, String wsId) {
        try {
            // "private" and "full" select the visibility and projection of the list feed.
            // MalformedURLException is rethrown unchecked, so callers see a bad key or id as an
            // IllegalArgumentException.
            return urlfactory.getListFeedUrl(ssKey, wsId, "private", "full");
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private URL worksheetBasicFeedUrl(String ssKey) {
        try {
            // Same wrapping as listFeedUrl, but this builds the worksheet feed with the "basic"
            // projection.
            return urlfactory.getWorksheetFeedUrl(ssKey, "private", "basic");
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public List<ListEntry> getRows(String ssKey, String wsId) {
        ListFeed feed = executeFeed(listFeedUrl(ssKey, wsId), ListFeed.class);
        return feed.getEntries();
    }

    private List<ListEntry> getRows(URL listFeedUrl, String query, int maxRows) {
        ListQuery lq = new ListQuery(listFeedUrl);
        lq.setSpreadsheetQuery(query);
        // Example: maxRows 20 limits the query to 20 results, while maxRows -1 (ALL) leaves it
        // unlimited.
        if (maxRows != ALL) {
            lq.setMaxResults(maxRows);
        }
        ListFeed feed = executeQuery(lq, ListFeed.class);
        return feed.getEntries();
    }

    /**
     * Downloads every row of the worksheet and compares each full entry id; returns null for a
     * blank id or when nothing matches.
     */
    public ListEntry getRowById(WorksheetEntry worksheet, String id) {

        if (StringUtils.isBlank(id)) return null;

        List<ListEntry> l = getRows(worksheet);
        for (ListEntry e : l) {
            if (id.equals(e.getId())) return e;
        }
        return null;
    }

    public ListEntry addRow(final WorksheetEntry worksheet, String nameValuePairs) {
        final ListEntry row = new ListEntry();
        // Input is comma-separated name=value pairs, e.g. "name=Ann,age=30" gives the columns
        // name=Ann and age=30. The split limit of 2 keeps any further "=" in the value, so
        // "note=a=b" stores "a=b". A comma always starts a new pair. A pair without "=" makes
        // parts[1] throw ArrayIndexOutOfBoundsException before anything is sent.
        for (String nameValuePair : nameValuePairs.split(",")) {

            String[] parts = nameValuePair.split("=", 2);
            String name = parts[0];
            String value = parts[1];

            row.getCustomElements().setValueLocal(name, value);
        }

        // The row is built once, outside the callback, so every retry inserts the same local entry
        // into the worksheet's list feed.
        return execute(new SpreadsheetCallback<ListEntry>() {
            @Override
            public ListEntry doInService(SpreadsheetService service) throws IOException, ServiceException {
                return service.insert(worksheet.getListFeedUrl(), row);
            }
        });
    }

    public ListEntry addRow(final WorksheetEntry worksheet, Map<String, String> params) {
        final ListEntry row = new ListEntry();
        for (Iterator<Map.Entry<String, String>> i = params.entrySet().iterator(); i.hasNext();) {
            Map.Entry<String, String> m = i.next();
            // Entries with a null key or a null value are skipped, so they do not become columns
            // of the new row.
            if (m.getKey() != null && m.getValue() != null) {
                row.getCustomElements().setValueLocal(m.getKey(), m.getValue());
            }
        }
        return execute(new SpreadsheetCallback<ListEntry>() {
            @Override
            public ListEntry doInService(SpreadsheetService service) throws IOException, ServiceException {
                return service.insert(worksheet.getListFeedUrl(), row);
            }
        });
    }

    private boolean isEmpty(Map<String, String> row) {
        for (String value : row.values()) {
            if (StringUtils.isBlank(value)) return true;
        }
        return false;
    }

    public ListEntry updateRow(final ListEntry row, Map<String, String> params) {
        // Values are written into the caller's entry before the remote update, so the passed row
        // stays changed even if the update then fails. Unlike the map form of addRow, this does
        // not filter out null values.
        for (Map.Entry<String, String> param : params.entrySet()) {
            row.getCustomElements().setValueLocal(param.getKey(), param.getValue());
        }

        return execute(new SpreadsheetCallback<ListEntry>() {
            public ListEntry doInService(SpreadsheetService service) throws IOException, ServiceException {
                // update() sends the entry through the entry itself; the callback's service
                // argument is not used here.
                return row.update();
            }
        });
    }

    /**
     * Must be called before any remote method, because execute uses this field without a null
     * check.
     */
    public void setRetryTemplate(RetryTemplate retryTemplate) {
        this.retryTemplate = retryTemplate;
    }

    /**
     * Replaces the default factory, which changes the base of every feed URL built afterwards.
     */
    public void setFeedUrlFactory(FeedURLFactory urlfactory) {
        this.urlfactory = urlfactory;
    }

}
