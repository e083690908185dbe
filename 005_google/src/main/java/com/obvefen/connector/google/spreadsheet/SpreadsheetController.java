/*
 * Exposes REST endpoints under /spreadsheets to list spreadsheets and worksheets, read rows as
 * JSON or XML, and append, update or save rows. Spreadsheets are addressed by key or found by name
 * through fileDao; worksheets are addressed by title or numeric sheet id. Row reads and writes go
 * to SpreadsheetDao, and spreadsheetService handles the XML side: it parses uploaded files into
 * row maps, builds XML from Rows and produces a schema. Each deprecated mapping only forwards its
 * path values to the current handler with the same role.
 */
package com.obvefen.connector.google.spreadsheet;

import com.obvefen.connector.google.drive.FileDao;
import com.google.api.services.drive.model.File;
import com.google.api.services.sheets.v4.model.Sheet;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

@RestController
@RequestMapping("/spreadsheets")
public class SpreadsheetController {

	private static final Logger LOG = LoggerFactory.getLogger(SpreadsheetController.class);
	private SpreadsheetService spreadsheetService;
	private SpreadsheetDao dao;
	private FileDao fileDao;

	@Autowired
	public void setSpreadsheetService(SpreadsheetService spreadsheetService) {
		this.spreadsheetService = spreadsheetService;
	}

	@Autowired
	public void setDao(SpreadsheetDao dao) {
		this.dao = dao;
	}

	@Autowired
	public void setFileDao(FileDao fileDao) {
		this.fileDao = fileDao;
	}

	/**
	 * Lists spreadsheet files as a JSON array of objects, each with the file name and, under key,
	 * the Drive file id.
	 */
	@RequestMapping(value="/names", method = RequestMethod.GET, produces="application/json")
	public String spreadsheetNames() throws JSONException {
		List<File> sheets = fileDao.findAllSheets();
		JSONArray jarr = new JSONArray();
		JSONObject de;
		for (File sheet : sheets) {
			de = new JSONObject();
			// The object is added to the array before it is filled; the array holds a reference,
			// so the later puts still show in the output.
			jarr.put(de);
			de.put("name", sheet.getName());
			de.put("key", sheet.getId());
		}
		return jarr.toString();
	}

	@RequestMapping(value="/key/{sskey}/w/names", method = RequestMethod.GET, produces="application/json")
	public String worksheetNames(@PathVariable String sskey) throws JSONException {
		List<Sheet> worksheets = dao.getWorksheetNames(sskey);
		JSONArray jarr = new JSONArray();
		JSONObject we;
		for (Sheet worksheet : worksheets) {
			we = new JSONObject();
			jarr.put(we);
			we.put("name", worksheet.getProperties().getTitle());
			// key here is the numeric sheet id, the value getWorksheetRows takes as wsid.
			we.put("key", worksheet.getProperties().getSheetId());
		}
		return jarr.toString();
	}

	@Deprecated
	@RequestMapping(value={"/query/u/{user}/p/{password}/s/{ssname}/w/{wsname}", "/query/s/{ssname}/w/{wsname}"}, method=RequestMethod.GET, produces="application/json")
	public String getWorksheetRowsByName0(@PathVariable String ssname,
										@PathVariable String wsname,
											@RequestParam(required = false) String query) throws Exception {
		return getWorksheetRowsByName(ssname, wsname, query);
	}

	@RequestMapping(value="/query", method=RequestMethod.GET, produces="application/json")
	public String getWorksheetRowsByName(@RequestParam String ssname,
										 @RequestParam String wsname,
										 @RequestParam(required = false) String query) throws Exception {
		File ss = fileDao.findSheetByName(ssname);
		// An unknown spreadsheet name yields a null body instead of JSON.
		if(ss == null) return null;

		return toJson(dao.getRows(
				ss.getId(),
				wsname, query));
	}

	/**
	 * Shapes rows as {"results":[...]}, one object per row, keyed by column tag rather than header
	 * text. Header "First Name" with row ["Ann"] gives {"results":[{"firstname":"Ann"}]}. Keys are
	 * assigned by position, so a row shorter than the header yields fewer keys.
	 */
	private String toJson(Rows rows) throws JSONException {
		JSONObject j = new JSONObject();
		JSONArray j1 = new JSONArray();
		j.put("results", j1);
		JSONObject j2;
		Iterator<List<Object>> iter = rows.values.iterator();
		while (iter.hasNext()) {
			j2 = new JSONObject();
			j1.put(j2);
			List<Object> row = iter.next();
			for (int i = 0; i < row.size(); i++) {
				j2.put(rows.tagName(i), row.get(i));
			}
		}
		return j.toString();
	}

	@Deprecated
	@RequestMapping(value={"/query/u/{user}/p/{password}/key/{sskey}/w/{wsname}", "/query/key/{sskey}/w/{wsname}"}, method=RequestMethod.GET, produces="application/json")
	public String getWorksheetRowsByKey0(@PathVariable String sskey,
										@PathVariable String wsname,
										@RequestParam(required = false) String query) throws JSONException {
		return getWorksheetRowsByKey(sskey, wsname, query);
	}

	@RequestMapping(value="/query/key/{sskey}", method=RequestMethod.GET, produces="application/json")
	public String getWorksheetRowsByKey(@PathVariable String sskey,
										@RequestParam String wsname,
										@RequestParam(required = false) String query) throws JSONException {
		return toJson(dao.getRows(sskey, wsname, query));
	}

	@RequestMapping(value="/xml/key/{sskey}", method=RequestMethod.GET, produces="application/xml")
	public Source getWorksheetXmlRowsByKey(@PathVariable String sskey,
											   @RequestParam String wsname,
										@RequestParam(required = false) String query) {
		// Same lookup as the JSON query, but spreadsheetService turns the Rows into XML, which is
		// wrapped in a DOMSource for the response.
		return new DOMSource(spreadsheetService.rows(dao.getRows(sskey, wsname, query), sskey, wsname));
	}

	@RequestMapping(value="/query/key/{sskey}/wid/{wsid}", method=RequestMethod.GET, produces="application/json")
	public String getWorksheetRows(@PathVariable String sskey,
										@PathVariable Integer wsid,
										@RequestParam(required = false) String query) throws JSONException {
		// Resolves the sheet id to its title because getRows takes a worksheet name. orElseThrow
		// throws NoSuchElementException when no worksheet has that id.
		List<Sheet> worksheets = dao.getWorksheetNames(sskey);
		String wsname = worksheets.stream()
				.filter(ws -> ws.getProperties().getSheetId().equals(wsid))
				.map(ws -> ws.getProperties().getTitle())
				.findFirst()
				.orElseThrow();
		return toJson(dao.getRows(sskey, wsname, query));
	}

	@Deprecated
	@RequestMapping(value={"/u/{user}/p/{password}/key/{sskey}/w/{wsname}", "/key/{sskey}/w/{wsname}"}, method = RequestMethod.POST)
	public void addRow0(MultipartHttpServletRequest request,
						@PathVariable String sskey,
						@PathVariable String wsname) throws IOException {
		addRow(request, sskey, wsname);
	}

	@RequestMapping(value="/key/{sskey}", method = RequestMethod.POST)
	public void addRow(MultipartHttpServletRequest request,
					   @PathVariable String sskey,
					   @RequestParam String wsname) throws IOException {
		// The row comes from the first uploaded part whose content type starts with text/xml, so a
		// type that carries a charset parameter also matches. If there are several such parts, the
		// map's iteration order decides which one is used.
		MultipartFile file = getFirstWithContentType(request, "text/xml");
		if (file == null) {
			throw new IllegalArgumentException("Missing XML file");
		}
		// spreadsheetService turns the XML into a column-to-value map, and dao appends it as a new
		// row.
		Map<String, String> row = spreadsheetService.row(file);
		dao.addRow(sskey, wsname, row);
	}

	@Deprecated
	@RequestMapping(value={"/update/u/{user}/p/{password}/key/{sskey}/w/{wsname}", "/update/key/{sskey}/w/{wsname}"}, method=RequestMethod.PUT, produces="application/json")
	public String updateRowsByKey0(@PathVariable String sskey,
								   @PathVariable String wsname,
								   @RequestParam(required = false) String query,
								   @RequestParam String updates) throws JSONException {
		return updateRowsByKey(sskey, wsname, query, updates);
	}

	@RequestMapping(value="/update/key/{sskey}", method=RequestMethod.PUT, produces="application/json")
	public String updateRowsByKey(@PathVariable String sskey, @RequestParam String wsname, @RequestParam(required = false) String query, @RequestParam String updates) throws JSONException {
		int count = 0;
		// A blank updates value skips the write and reports a count of 0.
		if (StringUtils.isNotBlank(updates)) {
			count = dao.updateRows(sskey, wsname, query, NVPairstoMap(updates));
		}
		return toJson(count);
	}

	@Deprecated
	@RequestMapping(value={"/update/u/{user}/p/{password}/s/{ssname}/w/{wsname}", "/update/s/{ssname}/w/{wsname}"}, method=RequestMethod.PUT, produces="application/json")
	public String updateRowsByName0(@PathVariable String ssname,
									@PathVariable String wsname,
									@RequestParam(required = false) String query,
									@RequestParam String updates) throws JSONException {
		return updateRowsByName(ssname, wsname, query, updates);
	}

	@RequestMapping(value="/update", method=RequestMethod.PUT, produces="application/json")
	public String updateRowsByName(@RequestParam String ssname,
								   @RequestParam String wsname,
								   @RequestParam(required = false) String query,
								   @RequestParam String updates) throws JSONException {
		int count = 0;
		if (StringUtils.isNotBlank(updates)) {
			File ss = fileDao.findSheetByName(ssname);
			// The name lookup only runs when there is something to update; an unknown name then
			// yields a null body instead of a count.
			if(ss == null) return null;

			count = dao.updateRows(ss.getId(), wsname, query, NVPairstoMap(updates));
		}
		return toJson(count);
	}

	/**
	 * Wraps a count as {"count":n}.
	 */
	private String toJson(int count) throws JSONException {
		JSONObject j = new JSONObject();
		j.put("count", count);
		return j.toString();
	}

	/**
	 * Parses comma-separated name=value pairs: "status=done,owner=Ann" maps status to done and
	 * owner to Ann. Splitting only at the first '=' turns "a=b=c" into a mapped to b=c. Values
	 * cannot contain commas, a repeated name keeps its last value, and a pair without '=' is
	 * rejected.
	 */
	private Map<String, String> NVPairstoMap(String nameValuePairs) {
		Map<String, String> pairs = new HashMap<String, String>();
		for (String nameValuePair: nameValuePairs.split(",")) {
			String[] parts = nameValuePair.split("=", 2);
			if (parts.length < 2) {
				throw new IllegalArgumentException("No value in update " + nameValuePair);
			}
			pairs.put(parts[0], parts[1]);
		}
		return pairs;
	}

	@RequestMapping(value="/schema/key/{sskey}", method=RequestMethod.POST, produces="application/xml")
	public String getSchema(@PathVariable String sskey,
											@RequestParam String wsname,
											@RequestParam(required = false) String query) {
		// Only the header row is read, and its tags, not the raw header text, go into the schema.
		Rows row = dao.getHeaderRow(sskey, wsname);
		return spreadsheetService.schema(sskey, wsname, row.tags);
	}

	@RequestMapping(value="/xml/key/{sskey}", method=RequestMethod.POST)
	public void saveRows(MultipartHttpServletRequest request, @PathVariable String sskey,
								@RequestParam String wsname,
								@RequestParam String entrykey,
								@RequestParam(required = false) String query) {
		MultipartFile file = getFirstWithContentType(request, "text/xml");
		if(file == null) {
			throw new IllegalArgumentException("Missing XML file");
		}
		// entrykey names the key column: dao updates the rows whose key value matches an incoming
		// row and appends the rest.
		dao.saveRows(sskey, wsname, query, spreadsheetService.rows(file), entrykey);
	}

	/**
	 * Returns null when no part matches, and both callers turn that into an
	 * IllegalArgumentException.
	 */
	private MultipartFile getFirstWithContentType(MultipartHttpServletRequest request, String contentType) {
		Map<String, MultipartFile> fileMap = request.getFileMap();
		for (Map.Entry<String, MultipartFile> entry : fileMap.entrySet()) {
			MultipartFile file = entry.getValue();

			if (file != null &&
					file.getContentType() != null &&
					file.getContentType().startsWith(contentType)) {
				return file;
			}
		}
		return null;
	}
}
