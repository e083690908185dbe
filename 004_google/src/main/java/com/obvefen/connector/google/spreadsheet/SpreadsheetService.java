/*
 * Converts between uploaded XML, row maps, and generated XML documents or schemas for the
 * spreadsheet endpoints, and derives the names and ids the spreadsheet side needs. Single-row
 * uploads go through XmlHandler and have their element names turned into column names. Multi-row
 * uploads, row documents and schemas go through SpreadsheetXmlHandler, with the worksheet name
 * made into a valid XML name first. Both handlers are set through setters and must be present
 * before the matching methods are used.
 */
package com.obvefen.connector.google.spreadsheet;

import com.obvefen.connector.google.XmlHandler;
import com.google.gdata.data.spreadsheet.ListEntry;
import com.google.gdata.data.spreadsheet.WorksheetEntry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.multipart.MultipartFile;
import org.w3c.dom.Document;

public class SpreadsheetService {

  private static final Logger LOGGER = LoggerFactory.getLogger(SpreadsheetService.class);

  private XmlHandler xmlHandler;
  private SpreadsheetXmlHandler ssXmlHandler;

  public void setXmlHandler(XmlHandler xmlHandler) {
    this.xmlHandler = xmlHandler;
  }

  public void setSsXmlHandler(SpreadsheetXmlHandler ssXmlHandler) {
    this.ssXmlHandler = ssXmlHandler;
  }

  /**
   * Null from the XML handler becomes an empty map. Each key is normalized against the names
   * already taken, so which key gets a suffix on a collision depends on the iteration order of the
   * handler's map.
   */
  public Map<String, String> row(MultipartFile xmlFile) throws IOException {
    Map<String, String> document = xmlHandler.toMap(xmlFile.getInputStream());
    if (document == null) {
      return Collections.emptyMap();
    }
    Map<String, String> result = new HashMap<String, String>();
    for (Map.Entry<String, String> entry : document.entrySet()) {
      String name = normalizeColumnName(entry.getKey(), result.keySet());
      if (!entry.getKey().equals(name)) {
        LOGGER.info("Changed column name from " + entry.getKey() + " to " + name);
      }
      result.put(name, entry.getValue());
    }
    return result;
  }

  public Document rows(List<ListEntry> entries, String ssKey, String wsName) {
    // Checked exceptions from the handler are wrapped in RuntimeException, while unchecked ones
    // pass through unwrapped.
    try {
      return ssXmlHandler.generateDocument(entries, ssKey, toValidQName(wsName));
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public List<Map<String, String>> rows(MultipartFile file) {
    // Same wrapping as the document overload: checked exceptions become RuntimeException, and
    // unchecked ones are rethrown as they are.
    try {
      return ssXmlHandler.rows(file.getInputStream());
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public String schema(String ssKey, String wsName, ListEntry entry) {
    // ByteArrayOutputStream.toString decodes the bytes with the platform default charset.
    OutputStream out = new ByteArrayOutputStream();
    ssXmlHandler.generateSchema(entry, out, ssKey, toValidQName(wsName));
    return out.toString();
  }

  /**
   * Drops every underscore and any leading digits, then appends _2, _3 and so on until the name is
   * unused: "1_name" becomes "name", or "name_2" if "name" is taken. The suffix itself brings an
   * underscore back.
   */
  private String normalizeColumnName(String element, Set<String> columns) {
    String column = element.replaceAll("_", "");
    column = column.replaceAll("^[0-9]*", "");
    String suffix = "";
    int i = 2;
    while (columns.contains(column + suffix)) {
      suffix = "_" + i;
      i++;
    }
    column = column + suffix;
    return column;

  }

  /**
   * Trims, collapses runs of spaces, maps '.' and '-' to '_', replaces every other character that
   * is not a letter, digit or underscore (spaces included) with '_', and adds the prefix X_ when
   * the result starts with a digit. For example, "3 big.rows" becomes "X_3_big_rows". Null and
   * empty strings come back unchanged.
   */
  public String toValidQName(String name) {
    if ((name == null) || (name.length() == 0))
      return name;
    name = name.trim();
    name = name.replaceAll(" [ ]+", " ");
    name = name.replace('.', '_');
    name = name.replace('-', '_');
    for (int i = 0; i < name.length(); i++) {
      char ch = name.charAt(i);
      if (!(Character.isLetterOrDigit(ch) || (ch == '_'))) {
        // String.replace swaps every occurrence of ch at once, and since the replacement is a
        // single char, the string length and the loop bound stay the same.
        name = name.replace(ch, '_');
      }
    }
    if (Character.isDigit(name.charAt(0))) {
      name = "X_" + name;
    }
    return name;
  }

  /**
   * Takes the last path segment of the entry id URL: an id ending in /private/full/abc gives
   * "abc". Returns null when the id is not a valid URL or its path has no slash, and an empty
   * string when the path ends in a slash.
   */
  public String getWorksheetId(WorksheetEntry entry) {
    URL url;
    try {
      url = new URL(entry.getId());
    } catch (MalformedURLException e) {
      return null;
    }
    String path = url.getPath();
    int index = path.lastIndexOf('/');
    if (index == -1) {
      return null;
    }
    return path.substring(index + 1);
  }
}
