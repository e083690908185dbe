/*
 * Static JDBC helpers. They build literal SQL by filling brace placeholders with escaped values
 * taken from a row map, the request query string or both. They also log driver warnings and
 * database or driver metadata, check that a data source answers a validation query, and fetch the
 * first result set of a statement that may also yield update counts. All three placeholder methods
 * share one pattern and one escaper, and each URL-decodes a value before escaping it.
 */
package com.obvefen.connector.database.util;

import com.obvefen.connector.database.configuration.Operation;
import com.obvefen.connector.database.configuration.QuerySet;
import com.obvefen.connector.database.configuration.RetrieveOperation;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.restlet.resource.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.jdbc.DatabaseDriver;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.util.StringUtils;

public final class DBUtil {
  private DBUtil()
  {
  }

  private static final Logger LOGGER = LoggerFactory.getLogger(DBUtil.class);

  /**
   * Fills each {name} placeholder with the row's value for name, URL-decoded and
   * backslash-escaped, or with nothing when the row lacks it. The matcher walks the original
   * template while replace rewrites every copy of that placeholder at once, so repeats are filled
   * on the first hit. Example: with x = O'Brien, a='{x}' becomes a='O\'Brien', and with x absent
   * it becomes a=''. Any exception, such as a malformed percent escape during decoding, is logged
   * and the template is returned as far as it was resolved.
   */
  public static String resolveQuery(final Map<String, String> row, String queryTemplate) {
    Matcher m = templatePattern.matcher(queryTemplate);
    try {
      while (m.find()) {
        // The lookup key is the match with its braces stripped, so {a/b} looks up a/b.
        String param = row.get(m.group().substring(1, m.group().length() - 1));
        if (param != null) {
          param = Utilities.decodeURIParameter(param);
          queryTemplate = queryTemplate.replace(m.group(), escapeString(param));
        } else {
          queryTemplate = queryTemplate.replace(m.group(), "");
        }
      }
    } catch (final Exception e) {
      LOGGER.warn("Could not resolve queryTemplate: " + queryTemplate, e);
    }
    return queryTemplate;
  }

  /**
   * Same substitution, but each value is the first matching parameter of the request's query
   * string; failures are logged and the partly resolved template is returned as above.
   */
  public static String resolveQuery(String queryTemplate, final Resource resource) throws SQLException {
    Matcher m = templatePattern.matcher(queryTemplate);
    try {
      while (m.find()) {
        String param = resource.getRequest().getResourceRef().getQueryAsForm().getFirstValue(
                m.group().substring(1, m.group().length() - 1));
        if (param != null) {
          param = Utilities.decodeURIParameter(param);
          queryTemplate = queryTemplate.replace(m.group(), escapeString(param));
        } else {
          queryTemplate = queryTemplate.replace(m.group(), "");
        }
      }
    } catch (final Exception e) {
      LOGGER.warn("Could not resolve queryTemplate: " + queryTemplate, e);
    }
    return queryTemplate;
  }

  /**
   * The query string is consulted first and the row second, so a URI parameter overrides a row
   * value of the same name; the placeholder is removed only when both lack it.
   */
  public static String resolveQuery(final Map<String, String> row, String queryTemplate, final Resource resource) {
    Matcher m = templatePattern.matcher(queryTemplate);
    try {
      while (m.find()) {
        String param = null;
        param = resource.getRequest().getResourceRef().getQueryAsForm().getFirstValue(
                m.group().substring(1, m.group().length() - 1));
        if (param == null) {
          param = row.get(m.group().substring(1, m.group().length() - 1));
        }
        if (param != null) {
          param = Utilities.decodeURIParameter(param);
          queryTemplate = queryTemplate.replace(m.group(), escapeString(param));
        } else {
          queryTemplate = queryTemplate.replace(m.group(), "");
        }
      }
    } catch (final Exception e) {
      LOGGER.warn("Could not resolve queryTemplate: " + queryTemplate, e);
    }
    return queryTemplate;
  }

  /**
   * Puts a backslash before NUL, single quote, double quote, backspace, newline, carriage return,
   * tab, character code 26, backslash, percent and underscore. After each insert, i++ steps onto
   * the original character, so the loop's own increment moves past it rather than escaping it
   * again. Example: 5%_a'b becomes 5\%\_a\'b. Null input gives null.
   */
  private static CharSequence escapeString(String param) {
    if (param == null) {
      return null;
    }

    StringBuffer sb = new StringBuffer(param);
    for (int i = 0; i < sb.length(); i++) {
      if (sb.charAt(i) == '\0')
        sb.insert(i++, '\\');
      else if (sb.charAt(i) == '\'')
        sb.insert(i++, '\\');
      else if (sb.charAt(i) == '\"')
        sb.insert(i++, '\\');
      else if (sb.charAt(i) == '\b')
        sb.insert(i++, '\\');
      else if (sb.charAt(i) == '\n')
        sb.insert(i++, '\\');
      else if (sb.charAt(i) == '\r')
        sb.insert(i++, '\\');
      else if (sb.charAt(i) == '\t')
        sb.insert(i++, '\\');
      else if (sb.charAt(i) == 26)
        sb.insert(i++, '\\');
      else if (sb.charAt(i) == '\\')
        sb.insert(i++, '\\');
      else if (sb.charAt(i) == '%')
        sb.insert(i++, '\\');
      else if(sb.charAt(i)=='_')
        sb.insert(i++, '\\');
    }
    return sb.toString();
  }

  /**
   * Accepts only letters, digits, underscores and slashes between the braces, such as {id} or
   * {a/b}; a name with a dot or space is left in the SQL unchanged.
   */
  private static final Pattern templatePattern = Pattern.compile("\\{[/a-zA-Z0-9_]+\\}");

  /**
   * Connection and result set warnings are read and logged only when debug is enabled, following
   * the chain through getNextWarning.
   */
  public static void logWarnings(Logger logger, Connection cn, String name) throws SQLException {
    if(logger.isDebugEnabled()) {
      SQLWarning warn = cn.getWarnings();
      while(warn != null) {
        String warnStr = "ErrorCode=" + warn.getErrorCode() +
                ",SQLState=" + warn.getSQLState() +
                ",Message=" + warn.getMessage();
        logger.debug("JDBC Connection warning for {}: {}", name, warnStr);
        warn = warn.getNextWarning();
      }
    }
  }

  /**
   * Statement warnings log at warn level. The return value reads the warning chain again
   * regardless of log level, so it is true whenever the statement holds any warning, even if
   * nothing was logged.
   */
  public static boolean logWarnings(Logger logger, Statement s, String name) throws SQLException {
    if(logger.isWarnEnabled()) {
      SQLWarning warn = s.getWarnings();
      while(warn != null) {
        String warnStr = "ErrorCode=" + warn.getErrorCode() +
                ",SQLState=" + warn.getSQLState() +
                ",Message=" + warn.getMessage();
        logger.warn("JDBC Statement warning for {}: {}", name, warnStr);
        warn = warn.getNextWarning();
      }
    }
    return s.getWarnings() != null;
  }

  public static void logWarnings(Logger logger, ResultSet rs, String name) throws SQLException {
    if(logger.isDebugEnabled()) {
      SQLWarning warn = rs.getWarnings();
      while(warn != null) {
        String warnStr = "ErrorCode=" + warn.getErrorCode() +
                ",SQLState=" + warn.getSQLState() +
                ",Message=" + warn.getMessage();
        logger.debug("JDBC ResultSet warning for {}: {}", name, warnStr);
        warn = warn.getNextWarning();
      }
    }
  }

  public static void logDatabaseInfo(Logger logger, DatabaseMetaData meta) throws SQLException {
    logger.info("DatabaseProductName: {}", meta.getDatabaseProductName());
    logger.info("DatabaseProductVersion: {}", meta.getDatabaseProductVersion());
    logger.info("DatabaseMajorVersion: {}", meta.getDatabaseMajorVersion());
    logger.info("DatabaseMinorVersion: {}", meta.getDatabaseMinorVersion());
  }

  public static void logDriverInfo(Logger logger, DatabaseMetaData meta) throws SQLException {
    logger.info("DriverName: {}", meta.getDriverName());
    logger.info("DriverVersion: {}", meta.getDriverVersion());
    logger.info("DriverMajorVersion: {}", meta.getDriverMajorVersion());
    logger.info("DriverMinorVersion: {}", meta.getDriverMinorVersion());
  }

  /**
   * If the datasource includes a validationQuery, use it.
   * If not, attempt to retrieve a validation query from the Spring's DatabaseDriver class
   * If we are unable to determine a query, attempt the Connection's isValid method.
   * @param qs
   * @param ds
   * @return
   */
  public static boolean validateDataSource(QuerySet qs, DataSource ds) {
    // The connection comes from Spring's DataSourceUtils and is closed by try-with-resources
    // whichever branch returns.
    try (Connection c = DataSourceUtils.getConnection(ds);) {
      String validationQuery = null;
      if(qs.getDataSourceDefinition() != null)
        validationQuery = qs.getDataSourceDefinition().getValidationQuery();
      // A query from the data source definition wins; otherwise Spring Boot's DatabaseDriver is
      // looked up by the product name the driver reports, which can still give no query for an
      // unrecognised product.
      if (StringUtils.isEmpty(validationQuery)) {
        String product = c.getMetaData().getDatabaseProductName();
        DatabaseDriver specific = DatabaseDriver.fromProductName(product);
        validationQuery = specific.getValidationQuery();
      }

      if (StringUtils.hasText(validationQuery)) {
        LOGGER.debug("Validating datasource for {} with query {}", qs.getId(), validationQuery);
        try (PreparedStatement s = c.prepareStatement(validationQuery)) {
          try (ResultSet rs = s.executeQuery()) {
            ResultSetMetaData metaData = rs.getMetaData();
            int columns = metaData.getColumnCount();
            if(columns < 1) {
              LOGGER.debug("No columns returned by validation query for {}", qs.getId());
              return false;
            }
            // Reading the first column of the first row, when one exists, makes the driver
            // actually fetch data; an empty result still counts as valid.
            if (rs.next()) {
              rs.getObject(1);
            }
          }
          return true;
        }
      } else {
        // With no query known, this falls back to JDBC isValid with a 10 second timeout.
        return c.isValid(10);
      }
    } catch(Exception e) {
      LOGGER.warn("Could not validate " + qs.getId() + " datasource", e);
      return false;
    }
  }

  /**
   * Executes the statement and returns its first result set, logging any update counts it steps
   * past and warning when a retrieve operation changed rows. The loop ends on the JDBC rule that
   * there are no more results once getMoreResults is false and the update count is -1, and then
   * null is returned. Example: an update of 3 rows followed by a select returns the select's rows.
   * A lone update of 3 rows logs 3, then on the next pass reads -1 and returns null.
   */
  public static ResultSet getResultSet(Operation op, PreparedStatement ps) throws SQLException {
    int count = 0;
    boolean hasResults = ps.execute();
    while (true) {
      if (hasResults) {
        return ps.getResultSet();
      } else {
        count = ps.getUpdateCount();
        if (count < 0) {
          LOGGER.debug("No more resultsets to process");
        } else if(op instanceof RetrieveOperation) {
          LOGGER.warn("Operation {} affected {} rows! Retrieve operations should be idempotent", op, count);
        } else
          LOGGER.debug("Operation {} affected {} rows", op.getName(), count);
      }
      hasResults = ps.getMoreResults();
      if (hasResults) {
        continue;
      }
      // A non-negative count means the step may have moved to another update count, so the loop
      // goes round to read it.
      if (count < 0) {
        break;
      }
    }
    return null;
  }
}
