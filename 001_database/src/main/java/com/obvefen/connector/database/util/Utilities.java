/*
 * Helpers that bind request data to SQL and read request input. processParameters turns a query
 * template into JDBC SQL with ? markers plus an ordered SqlParameter list; resolveQuery prepares
 * such SQL, and setParameters binds each marker by position from the row map first, then the URI
 * parameters. The rest checks query keys, parses a request body (multipart, XML or JSON) into rows
 * of string maps, collects named query or header parameters, and handles charsets, URL decoding
 * and slash-joined names.
 */
package com.obvefen.connector.database.util;

import com.obvefen.connector.database.XmlHandler;
import com.obvefen.connector.database.configuration.Operation;
import com.obvefen.connector.database.configuration.Query;
import com.obvefen.connector.database.configuration.QueryMetaData;
import com.obvefen.connector.database.configuration.QuerySet;
import com.obvefen.connector.database.configuration.SqlParameter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.validation.Schema;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.ext.fileupload.RestletFileUpload;
import org.restlet.resource.Representation;
import org.restlet.resource.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.util.StringUtils;
import org.xml.sax.SAXException;

public final class Utilities
{
  private Utilities()
  {
  }

  private static final Logger LOGGER = LoggerFactory.getLogger(Utilities.class);
  /**
   * Group 1 is the placeholder with its optional % wildcards and group 2 is the dotted name; any
   * single quotes around it are part of the match, so they disappear from the SQL.
   */
  public static final Pattern TEMPLATE_PATTERN =
          Pattern.compile("'?(%?\\{([a-zA-Z0-9_\\.]+)\\}%?)'?");
  public static final String QUERY_KEY = "queryKey";

  /**
   * Appends one SqlParameter per placeholder, in order of appearance, and replaces the whole
   * match, quotes included, with ?. Example: where a like '%{q}%' and b={id} becomes where a like
   * ? and b=?, adding q as quoted with both wildcards, then id unquoted with none. setParameters
   * binds entry i to marker i+1, so entries already in params would shift every binding.
   */
  public static String processParameters(String queryTemplate, List<SqlParameter> params)
  {
    StringBuffer sb = new StringBuffer();
    Matcher m = TEMPLATE_PATTERN.matcher(queryTemplate);
    while (m.find())
    {
      String name = m.group(2);
      if (name != null)
      {
        boolean quoted = m.group(0).startsWith("'") && m.group().endsWith("'");
        params.add(new SqlParameter(name, quoted, m.group(1).startsWith("%"), m.group(1).endsWith("%")));
        m.appendReplacement(sb, "?");
      }
    }
    m.appendTail(sb);
    return sb.toString();
  }

  public static PreparedStatement createStatement(Connection c, final int resultSetType, final int resultSetConcurrency, String sql)
          throws SQLException
  {
    // -1 means the driver's default type/concurrency
    if (resultSetType == -1 || resultSetConcurrency == -1)
    {
      return c.prepareStatement(sql);
    } else
    {
      return c.prepareStatement(sql, resultSetType, resultSetConcurrency);
    }
  }
  /**
   * All values are resolved before any is bound, then bound to markers 1..n by list position. A
   * null value binds as a VARCHAR null. An empty value for a parameter the driver reports as
   * numeric also binds as null, so the driver is not handed an empty string for a number. Anything
   * else binds as a string.
   */
  public static void setParameters(PreparedStatement ps, List<SqlParameter> params, Map<String, String> row, Map<String, String> uriParams,
                                 boolean emitNullColumns) throws SQLException
  {
      if(params != null)
      {
          List<String> values = new ArrayList<>(params.size());
          for(int i = 0; i < params.size(); i++)
          {
              SqlParameter param = params.get(i);
              String paramValue = getParam(row, uriParams, param, emitNullColumns);
              values.add(paramValue);
          }
          for(int i = 0; i < values.size(); i++)
          {
              String value = values.get(i);
              if(value == null && emitNullColumns)
              {
                  ps.setNull(i + 1, Types.VARCHAR);
              } else if(StringUtils.isEmpty(value) && isNumericType(ps, i + 1))
              {
                  ps.setNull(i + 1, Types.VARCHAR);
              } else
              {
                  if(value == null)
                      value = "";
                  ps.setString(i + 1, value);
              }
          }
      }
  }

    /**
     * Relies on the driver's parameter metadata; if the driver cannot supply it, or reports fewer
     * parameters than the index, this returns false and the value is bound as a string.
     */
    private static boolean isNumericType(PreparedStatement ps, int paramIndex)
    {
        try
        {
            ParameterMetaData meta = ps.getParameterMetaData();
            return meta != null && meta.getParameterCount() >= paramIndex
                    && JdbcUtils.isNumeric(meta.getParameterType(paramIndex));
        } catch(SQLException e)
        {
            LOGGER.debug("Could you retrieve ParameterMetaData: {}", e.getMessage());
            return false;
        }
    }

  /**
   * Parameters are bound by position, so the ? markers in op.getSql() and the entries of
   * op.getParameters() must line up one to one. A type or concurrency of -1 keeps the driver
   * defaults.
   */
  public static PreparedStatement resolveQuery(final Operation op, final Map<String, String> row,
                                               final Map<String, String> uriParams, Connection c,
                                               final int resultSetType, final int resultSetConcurrency, final boolean emitNullColumns)
          throws SQLException
  {
      PreparedStatement ps = createStatement(c, resultSetType, resultSetConcurrency, op.getSql());
      setParameters(ps, op.getParameters(), row, uriParams, emitNullColumns);
      return ps;
  }

  public static PreparedStatement resolveQuery(final Operation op, final Map<String, String> row,
                               final Map<String, String> uriParams, Connection c, final boolean emitNullColumns) throws SQLException
  {
      return resolveQuery(op, row, uriParams, c, -1, -1, emitNullColumns);
  }

  /**
   * Looks in the row map first, then the URI parameters. A missing value becomes an empty string
   * unless nulls are emitted, in which case null is returned untouched. Wildcards are added
   * afterwards: q=abc with both flags gives %abc%, and a missing value with both flags and nulls
   * off gives %%.
   */
  public static String getParam(final Map<String, String> row, final Map<String, String> uriParams,
                                final SqlParameter p, final boolean emitNullColumns)
  {
    String param = null;
    if (row != null)
    {
      param = row.get(p.getName());
    }
    if (param == null && uriParams != null)
    {
      param = uriParams.get(p.getName());
    }
    if (param == null && !emitNullColumns)
    {
      param = "";
    }
    if (param != null)
    {
      if (p.isWildcardPrefixed())
      {
        param = "%" + param;
      }
      if (p.isWildcardSuffixed())
      {
        param = param + "%";
      }
    }
    return param;
  }

  /**
   * Returns true to deny. A query without a key is open to all. Otherwise the request must carry a
   * queryKey parameter exactly equal to it, and a missing, empty or different key sets 403
   * Forbidden on the response.
   */
  public static boolean denyQuery(final Query qc, final Resource r)
  {
    if (qc.getQueryKey() == null || qc.getQueryKey().length() == 0)
    {
      return false; // if no key specified in query, allow query
    }
    String param = r.getRequest().getResourceRef().getQueryAsForm().getFirstValue(QUERY_KEY);
    if (param == null || param.length() == 0)
    {
      r.getResponse().setStatus(Status.CLIENT_ERROR_FORBIDDEN);
      return true; // no queryKey parameter specified, fail the query
    }

    if (param.equals(qc.getQueryKey()))
    {
      return false;
    }
    r.getResponse().setStatus(Status.CLIENT_ERROR_FORBIDDEN);
    return true;
  }

  public static List<Map<String, String>> parseXml(final Query query, final QueryMetaData metaData,
                                                   final Reader xmlReader, final Schema schema) throws ParserConfigurationException,
          SAXException,
          IOException
  {
    return new XmlHandler(query, metaData).parseXml(xmlReader, schema);
  }

  /**
   * Reads the whole body, then tries it first as an array of objects, one row each, and on failure
   * as a single object giving one row. An empty array gives an immutable empty list. An array with
   * a non-object element fails both attempts and ends in an IOException whose message is the body
   * without line breaks and whose cause is the first parse error.
   */
  public static List<Map<String, String>> parseJson(final Query query, final Reader r)
          throws IOException
  {
    List<Map<String, String>> result = new ArrayList<Map<String, String>>();
    final String json = IOUtils.toString(r);

    if (LOGGER.isDebugEnabled())
    {
      LOGGER.debug("Parsing received JSON document for query {}:\n {}", query.getId(), json);
    }

    try
    {
      final JSONArray jsonArr = new JSONArray(json);
      for (int i = 0; i < jsonArr.length(); i++)
      {
        final JSONObject jsonRow = jsonArr.getJSONObject(i);
        final Map<String, String> row = parseJson(query, jsonRow);
        result.add(row);
      }
      if (!result.isEmpty())
      {
        return result;
      } else
      {
        return Collections.emptyList();
      }
    } catch (final JSONException e)
    {
      try
      {
        final JSONObject jsonRow = new JSONObject(json);
        final Map<String, String> row = parseJson(query, jsonRow);
        result.add(row);
        return result;
      } catch (final JSONException e2)
      {
        throw new IOException("Could not parse JSON: " + json.replaceAll("[\n\r]", ""), e);
      }
    }
  }

  /**
   * Each value is stored through optString, so numbers, booleans and nested objects or arrays
   * become their text form.
   */
  public static Map<String, String> parseJson(final Query query, final JSONObject jsonRow)
          throws IOException
  {
    final Map<String, String> row = new HashMap<String, String>();
    final Iterator<String> keyIter = jsonRow.keys();
    while (keyIter.hasNext())
    {
      final String key = keyIter.next();
      final String value = jsonRow.optString(key);
      row.put(key, value);
    }

    return row;
  }

  /**
   * Captures the text after charset= or charSet= up to a space or semicolon, so text/xml;
   * charset=UTF-8 gives UTF-8; a spelling such as Charset does not match.
   */
  static final Pattern charSetPattern = Pattern.compile("char[sS]et=([^ ;]*)");
  public static final String XML_CONTENT_TYPE = "text/xml";

  /**
   * Parse the Representation entity (multipart upload, XML or JSON) into a list of rows.
   *
   * @param query
   * @param metaData
   * @param schema
   * @param entity
   * @return the parsed rows, or an empty list when there is nothing to parse.
   * @throws IOException
   * @throws FileUploadException
   * @throws ParserConfigurationException
   * @throws SAXException
   */
  public static List<Map<String, String>> parseRows(final Query query, final QueryMetaData metaData,
                                                    final Schema schema, final Representation entity) throws IOException,
          FileUploadException,
          ParserConfigurationException,
          SAXException
  {

    if (entity == null)
    {
      return Collections.emptyList();
    }
    // Check format of the representation
    if (entity.getMediaType() != null
            && StringUtils.hasText(entity.getMediaType().getName())
            && entity.getMediaType().getName().startsWith("multipart/"))
    {
      // The content is a list of files
      final RestletFileUpload upload = new RestletFileUpload(new DiskFileItemFactory());

      // Get list of items uploaded as a list of FileItem
      final List<FileItem> files = upload.parseRepresentation(entity);
      // Only the first part whose content type starts with text/xml or application/json is parsed
      // and returned. Parts without a content type or with another type are skipped, and if none
      // qualifies the result is empty. Each part's charset comes from its own content type.
      for (FileItem file : files)
      {
        if (file.getContentType() != null && file.getContentType().length() != 0)
        {
          Reader r = toReader(file.getInputStream(), getContentTypeCharSet(file.getContentType(), null));
          try
          {
            if (file.getContentType().startsWith(XML_CONTENT_TYPE))
            {
              return parseXml(query, metaData, r, schema);
            } else if (file.getContentType().startsWith(MediaType.APPLICATION_JSON.getName()))
            {
              return parseJson(query, r);
            }
          } finally
          {
            r.close();
          }
        }
      }
    } else
    {
      // The body is buffered in memory so it can be read twice, first as XML and then as JSON when
      // the media type is unknown. An empty body gives no rows.
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      entity.write(baos);
      if (baos.size() > 0)
      {
        Reader r = toReader(new ByteArrayInputStream(baos.toByteArray()),
                (entity.getCharacterSet() != null) ? entity.getCharacterSet().getName() : null);
        try
        {
          if (entity.getMediaType() != null
                  && StringUtils.hasText(entity.getMediaType().getName())
                  && (entity.getMediaType().getName().startsWith(MediaType.TEXT_XML.getName())
                  || entity.getMediaType().getName().startsWith(MediaType.APPLICATION_XML.getName())))
          {
            return parseXml(query, metaData, r, schema);
          } else if (entity.getMediaType() != null
                  && StringUtils.hasText(entity.getMediaType().getName())
                  && entity.getMediaType().getName().startsWith(MediaType.APPLICATION_JSON.getName()))
          {
            return parseJson(query, r);
          } else
          // We don't know the media-type, so try to parse as XML and then JSON
          {
            // Any XML failure falls back to JSON on a fresh reader over the same bytes; a JSON
            // failure then propagates as an IOException.
            try
            {
              return parseXml(query, metaData, r, schema);
            } catch (Exception e)
            {
              return parseJson(query, toReader(new ByteArrayInputStream(baos.toByteArray()),
                      (entity.getCharacterSet() != null) ? entity.getCharacterSet().getName() : null));
            }
          }
        } finally
        {
          r.close();
        }
      }
    }
    return Collections.emptyList();
  }

  /**
   * Collect the named parameters from the query string, falling back to the request headers.
   *
   * @param resource
   * @param names
   * @return map of parameter names to values
   */
  public static Map<String, String> parseUriParameters(final Resource resource,
                                                       final Iterable<String> names)
  {
    final Form headers = (Form) resource.getRequest().getAttributes().get("org.restlet.http.headers");
    final Form form = resource.getRequest().getResourceRef().getQueryAsForm();
    final Map<String, String> defaultParams = new HashMap<String, String>();
    // For each name, a query string value is preferred and is URL-decoded when non-empty; names
    // starting with _obvefen skip the query string but can still come from headers. Headers are
    // consulted only when the query string has no value at all, since an empty value is kept, and
    // header values are not decoded. Names with no value anywhere are left out of the map.
    for (final String name : names)
    {
      String value = null;
      if (form != null && !name.startsWith("_obvefen"))
      { // ignore special params _obvefen*
        value = form.getFirstValue(name);
        if (value != null && value.length() > 0)
        {
          value = decodeURIParameter(value);
        }
      }
      if (value == null && headers != null)
      {
        value = headers.getFirstValue(name);
      }
      if (value != null)
      {
        defaultParams.put(name, value);
      }
    }
    return defaultParams;
  }

  /**
   * Without a charset the reader uses the platform default encoding; a given charset is trimmed,
   * and an unknown name raises UnsupportedEncodingException.
   */
  public static Reader toReader(final InputStream is, final String charSet)
          throws UnsupportedEncodingException
  {
    if (charSet == null || charSet.length() == 0)
    {
      return new InputStreamReader(is);
    }
    return new InputStreamReader(is, charSet.trim());
  }

  /**
   * Decodes form-encoded text as UTF-8, so a+b%26c becomes a b&c; null and empty values pass
   * through. The fallbacks run only if UTF8 is unsupported, and a malformed escape such as a lone
   * % raises IllegalArgumentException to the caller.
   */
  public static String decodeURIParameter(final String value)
  {
    if (value == null || value.length() == 0)
    {
      return value;
    }
    try
    {
      return URLDecoder.decode(value, "UTF8");
    } catch (final UnsupportedEncodingException e)
    {
      try
      {
        return URIUtil.decode(value);
      } catch (final URIException e1)
      {
        return value;
      }
    }
  }

  /**
   * Returns the charset named in contentType, or defCharSet when none is found; contentType must
   * not be null.
   */
  public static String getContentTypeCharSet(final String contentType, final String defCharSet)
  {
    Matcher m;
    if ((m = charSetPattern.matcher(contentType)).find() && m.groupCount() > 0)
    {
      return m.group(1);
    }
    return defCharSet;
  }

  /**
   * Names are joined with slashes: query set sales, query orders and operation insert give
   * sales/orders/insert.
   */
  public static String name(QuerySet qs) { return qs.getName(); }
  public static String name(String querySetName) {
    return querySetName;
  }
  public static String name(QuerySet qs, Query q) {return name(qs) + "/" + q.getName(); }
  public static String name(String querySetName, String queryName) {return name(querySetName) + "/" + queryName; }

  public static String name(QuerySet qs, Query q, Operation op) {return name(qs, q) + "/" + op.getName(); }
}
