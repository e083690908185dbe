/*
 * Turns a JDBC result set into a JSON object holding a resultSet array, with one object per row
 * keyed by column label, and a totalResultsAvailable count of the rows written. The count lives in
 * a field that is reset on each emit, so getRowCount reports the last document built.
 */
package com.obvefen.connector.database.util;

import com.obvefen.connector.database.configuration.Query;
import com.obvefen.connector.database.configuration.QueryMetaData;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONEmitter {
  private static final String RESULT_SET_TOTAL_RESULTS = "totalResultsAvailable";
  private static final String RESULT_SET_ELEMENT_NAME = "resultSet";

  private final Query query;
  private final QueryMetaData metaData;
  private int rowCount;

  public JSONEmitter(final Query query, final QueryMetaData meta) {
    this.query = query;
    this.metaData = meta;
  }

  public Query getQuery() {
    return this.query;
  }

  public QueryMetaData getMetaData() {
    return this.metaData;
  }

  public int getRowCount() {
    return this.rowCount;
  }

  public JSONObject emitDocument(final ResultSet resultSet) throws JSONException, SQLException {
    final JSONArray jarr = new JSONArray();
    emitRows(resultSet, jarr);
    final JSONObject j = new JSONObject();
    j.put(RESULT_SET_TOTAL_RESULTS, this.rowCount);
    j.put(RESULT_SET_ELEMENT_NAME, jarr);
    return j;
  }

  /**
   * Every value is read with getString, so non-null columns appear as JSON strings. A null column
   * is written as JSON null only when the query asks to emit nulls; otherwise it is left out of
   * the row. Columns sharing a label overwrite each other, and the later one wins. A null result
   * set gives zero rows.
   */
  private void emitRows(final ResultSet resultSet, final JSONArray jarr) throws SQLException, JSONException {
    this.rowCount = 0;
    if (resultSet == null) {
      return;
    }

    final ResultSetMetaData metaData = resultSet.getMetaData();
    while (resultSet.next()) {
      JSONObject row = new JSONObject();
      for (int column = 1; column <= metaData.getColumnCount(); column++) {
        Object value = resultSet.getString(column);

        if (value == null && this.query.isEmitNullColumns()) {
          value = JSONObject.NULL;
        }

        if (value != null) {
          row.putOpt(metaData.getColumnLabel(column), value);
        }
      }
      jarr.put(row);
      ++this.rowCount;
    }
  }

}
