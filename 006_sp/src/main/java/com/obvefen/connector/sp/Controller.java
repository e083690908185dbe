/*
 * Exposes HTTP endpoints that pass a caller-supplied token to a site's `_api` REST service. Five
 * browsing endpoints (libraries, folders, lists, content types and fields) each build an OData
 * URI, fetch it through `doGetRequest` and reduce the verbose JSON reply to a small array of
 * name/url, type or id entries. The `/submission` endpoint reads a JSON array of routes and
 * selects the uploaded multipart files for each route by content-type parameters. It then either
 * uploads each file to a library folder and sets its metadata, or creates a list item and attaches
 * the files to it. Every outbound call goes through the shared injected `RestTemplate`, with the
 * token copied unchanged into the Authorization header.
 */
package com.obvefen.connector.sp;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.entity.ContentType;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.util.UriComponentsBuilder;

@RestController
public class Controller {

	/**
	 * Prefix looked for inside a part's content type; a name from `GenFormNames` is appended to it
	 * to match one generated form.
	 */
	private static final String OBVEFEN_GEN_FORM_ID = "obvefen-gen-form-id=";

	/**
	 * Content-type parameter whose value is matched against the route's `UploadControls` entries.
	 */
	private static final String CONTROL_NAME = "controlName";

	/**
	 * Key of the value in each field entry of a route's `fields` array; `FIELD_NAME` below is the
	 * key of the field name.
	 */
	static final String FIELD_VALUE = "Value";

	static final String FIELD_NAME = "Name";

	/**
	 * Route keys; a route holding `Library` goes to a document library, and any other route must
	 * hold `List`.
	 */
	static final String LIST = "List";

	static final String LIBRARY = "Library";

	private static final Logger LOGGER = LoggerFactory.getLogger(Controller.class);

	@Autowired
	private RestTemplate restTemplate;

	@RequestMapping(value = "/libraries", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
	public String libraries(@RequestParam String token, @RequestParam String siteUrl) throws JSONException {
		// The site URL is also passed, quoted, as the `@v` alias argument of
		// `GetDocumentLibraries`.
		UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromUriString(siteUrl)
				.pathSegment("_api", "sp.web.GetDocumentLibraries(@v)").queryParam("@v", "'" + siteUrl + "'");
		String response = doGetRequest(HttpMethod.GET, token, uriBuilder);
		JSONArray libraries = new JSONArray();

		// A null body yields the empty array `[]` instead of an error; the same holds in the other
		// browsing endpoints.
		if (response != null) {
			JSONArray results = new JSONObject(response).getJSONObject("d").getJSONObject("GetDocumentLibraries")
					.getJSONArray("results");
			for (int i = 0; i < results.length(); i++) {
				JSONObject entry = new JSONObject().put("url", results.getJSONObject(i).getString("ServerRelativeUrl"))
						.put("name", results.getJSONObject(i).getString("Title"));
				libraries.put(entry);
			}
		}

		return libraries.toString();
	}

	@RequestMapping(value = "/folders", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
	public String folders(@RequestParam String token, @RequestParam String siteUrl, @RequestParam String library)
			throws JSONException {
		// Single quotes in the title are doubled to keep the OData string literal closed, e.g.
		// "Bob's" becomes "Bob''s"; later URI builders do the same for titles, ids, folders and
		// file names.
		UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromUriString(siteUrl)
				.pathSegment("_api", "web", "lists", "GetByTitle('" + library.replace("'", "''") + "')", "GetItems(query=@v1)")
				.queryParam("$expand", "Folder").queryParam("$select", "Folder/Name,Folder/ServerRelativeUrl")
				.queryParam("@v1",
						"{\"ViewXml\":\"<View Scope='RecursiveAll'><Query><Where><Eq><FieldRef Name='FSObjType' /><Value Type='Integer'>1</Value></Eq></Where></Query></View>\"}");
		// `GetItems` is called with POST through the same helper as the GET lookups; the ViewXml
		// query runs with `RecursiveAll` scope, filtered on `FSObjType`.
		String response = doGetRequest(HttpMethod.POST, token, uriBuilder);
		JSONArray folders = new JSONArray();

		if (response != null) {
			JSONArray results = new JSONObject(response).getJSONObject("d").getJSONArray("results");
			for (int i = 0; i < results.length(); i++) {
				// Each result's name and URL are read from its expanded `Folder` object, which the
				// `$expand` and `$select` parameters request.
				JSONObject entry = new JSONObject()
						.put("url", results.getJSONObject(i).getJSONObject("Folder").getString("ServerRelativeUrl"))
						.put("name", results.getJSONObject(i).getJSONObject("Folder").getString("Name"));
				folders.put(entry);
			}
		}

		return folders.toString();
	}

	@RequestMapping(value = "/lists", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
	public String lists(@RequestParam String token, @RequestParam String siteUrl) throws JSONException {
		// Only lists that are not hidden and whose `BaseType` is not 1 are returned; the entity
		// type name is kept because `addFormData` needs it for `__metadata`.
		UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromUriString(siteUrl)
				.pathSegment("_api", "web", "lists").queryParam("$filter", "Hidden eq false and BaseType ne 1")
				.queryParam("$select", "Title,ListItemEntityTypeFullName");
		String response = doGetRequest(HttpMethod.GET, token, uriBuilder);
		JSONArray lists = new JSONArray();

		if (response != null) {
			JSONArray results = new JSONObject(response).getJSONObject("d").getJSONArray("results");
			for (int i = 0; i < results.length(); i++) {
				JSONObject entry = new JSONObject()
						.put("type", results.getJSONObject(i).getString("ListItemEntityTypeFullName"))
						.put("name", results.getJSONObject(i).getString("Title"));
				lists.put(entry);
			}
		}

		return lists.toString();
	}

	@RequestMapping(value = "/contenttypes", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
	public String contentTypes(@RequestParam String token, @RequestParam String siteUrl, @RequestParam String list)
			throws JSONException {
		UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromUriString(siteUrl)
				.pathSegment("_api", "web", "lists", "GetByTitle('" + list.replace("'", "''") + "')", "contenttypes")
				.queryParam("$filter", "Name ne 'Folder'").queryParam("$select", "StringId,Name");
		String response = doGetRequest(HttpMethod.GET, token, uriBuilder);
		JSONArray contentTypes = new JSONArray();

		if (response != null) {
			JSONArray results = new JSONObject(response).getJSONObject("d").getJSONArray("results");
			for (int i = 0; i < results.length(); i++) {
				JSONObject contentType = new JSONObject().put("id", results.getJSONObject(i).getString("StringId"))
						.put("name", results.getJSONObject(i).getString("Name"));
				contentTypes.put(contentType);
			}
		}

		return contentTypes.toString();
	}

	@RequestMapping(value = "/fields", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
	public String fields(@RequestParam String token, @RequestParam String siteUrl, @RequestParam String list,
			@RequestParam String contentTypeId) throws JSONException {
		// Hidden and read-only fields are excluded, as are `FileLeafRef`, `Attachments` and
		// `ContentType`, so only user-editable properties are offered.
		UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromUriString(siteUrl)
				.pathSegment("_api", "web", "lists", "GetByTitle('" + list.replace("'", "''") + "')",
						"contenttypes('" + contentTypeId.replace("'", "''") + "')", "fields")
				.queryParam("$filter",
						"Hidden eq false and ReadOnlyField eq false and EntityPropertyName ne 'FileLeafRef' and "
								+ "EntityPropertyName ne 'Attachments' and EntityPropertyName ne 'ContentType'")
				.queryParam("$select", "Title,EntityPropertyName,TypeAsString");
		String response = doGetRequest(HttpMethod.GET, token, uriBuilder);
		JSONArray fields = new JSONArray();

		if (response != null) {
			JSONArray results = new JSONObject(response).getJSONObject("d").getJSONArray("results");
			for (int i = 0; i < results.length(); i++) {
				JSONObject field = new JSONObject().put("type", results.getJSONObject(i).getString("TypeAsString"))
						.put("property", results.getJSONObject(i).getString("EntityPropertyName"))
						.put("name", results.getJSONObject(i).getString("Title"));
				fields.put(field);
			}
		}

		return fields.toString();
	}

	@RequestMapping(value = "/submission", method = RequestMethod.POST)
	public void upload(@RequestParam String token, @RequestParam String routes, MultipartHttpServletRequest request)
			throws JSONException {

		// Extracts all uploaded files
		List<MultipartFile> allFiles = allFiles(request);

		// Processes all routes
		JSONArray routeArr = new JSONArray(routes);
		// Routes are processed in order; an exception stops the loop, so earlier routes stay
		// written and later ones are skipped.
		for (int i = 0; i < routeArr.length(); i++) {
			JSONObject route = routeArr.getJSONObject(i);

			String siteUrl = route.getString("SiteURL");
			JSONArray fields = route.getJSONArray("fields");

			// Sets ContentTypeId
			fields.put(new JSONObject().put(FIELD_NAME, "ContentTypeId").put(FIELD_VALUE, route.getString("ContentType")));

			if (route.has(LIBRARY)) { // Handles document library destination
				JSONObject library = route.getJSONObject(LIBRARY);
				// Uses the library's `Folder` path when present, otherwise the library's `url`.
				uploadFiles(token, siteUrl, library.has("Folder") ? library.getString("Folder") : library.getString("url"), fields,
						files(route, allFiles));
			} else { // Handles list destination
				JSONObject list = route.getJSONObject(LIST);

				// Creates a new item and attaches all files
				addListItem(token, siteUrl, list.getString("name"), list.getString("type"), fields,
						files(route, allFiles));
			}
		}
	}

	private List<MultipartFile> allFiles(MultipartHttpServletRequest request) {
		return request.getMultiFileMap().values().stream().flatMap(Collection::stream).collect(Collectors.toList());
	}

	/**
	 * Keeps the files that `filter` accepts for this route; the checked `JSONException` is wrapped
	 * because a stream lambda cannot throw it.
	 */
	private List<MultipartFile> files(JSONObject route, List<MultipartFile> files) {
		return files.stream().filter(f -> {
			try {
				return filter(route, f);
			} catch (JSONException e) {
				throw new IllegalArgumentException(e);
			}
		}).collect(Collectors.toList());
	}

	/**
	 * Checks run in order and the first match accepts the file, so a file accepted as data is
	 * never tested against the later rules.
	 */
	private boolean filter(JSONObject route, MultipartFile file) throws JSONException {

		// Checks obvefen-data content-type
		if (route.has("Data") && file.getContentType().contains("text/xml; target-namespace=")) {
			return true;
		}

		// Checks obvefen-snapshot content-type
		if (route.has("Snapshot") && file.getContentType().contains("obvefen-snapshot=true")) {
			return true;
		}

		// Checks obvefen-gen-form content-type based on IDs
		if (route.has("GenForms")) {
			// With `GenFormNames` the file needs the prefix followed by one of the names; without
			// it, any content type holding the prefix matches.
			if (route.has("GenFormNames")) {
				JSONArray genFormNames = route.getJSONArray("GenFormNames");
				for (int i = 0; i < genFormNames.length(); i++) {
					if (file.getContentType().contains(OBVEFEN_GEN_FORM_ID + genFormNames.getString(i))) {
						return true;
					}
				}
			} else if (file.getContentType().contains(OBVEFEN_GEN_FORM_ID)) { // All generated forms
				return true;
			}
		}

		// Checks upload controls based on control names
		if (route.has("Files")) {
			if (route.has("UploadControls")) {
				JSONArray uploadControls = route.getJSONArray("UploadControls");
				for (int i = 0; i < uploadControls.length(); i++) {
					// Parses the content-type parameters so the control name is compared exactly,
					// e.g. "application/pdf; controlName=upload1" matches only the entry
					// "upload1".
					ContentType ct = ContentType.parse(file.getContentType());
					if (ct.getParameter(CONTROL_NAME) != null
							&& ct.getParameter(CONTROL_NAME).equals(uploadControls.getString(i))) {
						return true;
					}
				}
			} else if (file.getContentType().contains(CONTROL_NAME)) { // All upload files
				return true;
			}
		}

		// Filters out the file if nothing matched
		return false;
	}

	private void uploadFiles(String token, String siteUrl, String folder, JSONArray metadata, List<MultipartFile> files) {
		files.stream().forEach(file -> {
			try {
				// Upload must come first, because `addFileMetadata` finds the file by its new
				// path, folder + "/" + original file name.
				uploadFile(token, siteUrl, folder, file);
				addFileMetadata(token, siteUrl, folder, file, metadata);
			} catch (Exception ex) {
				throw new IllegalArgumentException(ex);
			}
		});
	}

	private void addListItem(String token, String siteUrl, String list, String type, JSONArray data,
			List<MultipartFile> files) {
		try {
			// The item is created before any attachment, since each attachment URI needs the
			// returned item ID.
			String itemId = addFormData(token, siteUrl, list, type, data);
			files.stream().forEach(file -> attachFile(token, siteUrl, list, itemId, file));
		} catch (Exception ex) {
			throw new IllegalArgumentException(ex);
		}
	}

	private String addFormData(String token, String siteUrl, String list, String type, JSONArray data)
			throws JSONException {
		UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromUriString(siteUrl).pathSegment("_api", "web",
				"lists", "GetByTitle('" + list.replace("'", "''") + "')", "items");

		HttpHeaders headers = new HttpHeaders();
		addAuthorization(headers, token);
		headers.add(HttpHeaders.ACCEPT, MediaType.APPLICATION_JSON_VALUE + "; odata=verbose");
		headers.add(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_VALUE + "; odata=verbose");

		JSONObject body = new JSONObject();
		body.put("__metadata", new JSONObject().put("type", type));
		JSONObject field = null;
		String value = null;
		// Entries with a missing or blank `Value` are left out (`optString` gives ""), so those
		// columns keep their defaults.
		for (int i = 0; i < data.length(); i++) {
			field = data.getJSONObject(i);
			value = field.optString(FIELD_VALUE);
			if (StringUtils.isNotBlank(value)) {
				body.put(field.getString(FIELD_NAME), value);
			}
		}

		ResponseEntity<String> result = restTemplate.exchange(uriBuilder.build().toUri(), HttpMethod.POST,
				new HttpEntity<>(body.toString(), headers), String.class);

		// Returns the new item's `ID` from the `d` object as a string to place in `items(...)`.
		return new JSONObject(result.getBody()).getJSONObject("d").get("ID").toString();
	}

	private void uploadFile(String token, String siteUrl, String folder, MultipartFile file) {
		// `overwrite=true` replaces a file of the same name in the folder instead of failing.
		UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromUriString(siteUrl).pathSegment("_api", "web",
				"GetFolderByServerRelativeUrl('" + folder.replace("'", "''") + "')", "files",
				"add(url='" + file.getOriginalFilename().replace("'", "''") + "',overwrite=true)");

		HttpHeaders headers = new HttpHeaders();
		addAuthorization(headers, token);
		// Content-Length is set from the part's size because the raw bytes form the whole request
		// body.
		headers.add(HttpHeaders.CONTENT_LENGTH, String.valueOf(file.getSize()));
		try {
			restTemplate.exchange(uriBuilder.build().toUri(), HttpMethod.POST,
					new HttpEntity<>(file.getBytes(), headers), Void.class);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private void addFileMetadata(String token, String siteUrl, String folder, MultipartFile file, JSONArray data)
			throws JSONException {
		// The file is located by folder path plus original file name, which must equal the name
		// used in `uploadFile`.
		UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromUriString(siteUrl)
				.pathSegment("_api", "web",
						"GetFileByServerRelativeUrl('" + (folder + "/" + file.getOriginalFilename()).replace("'", "''") + "')",
						"ListItemAllFields", "ValidateUpdateListItem");

		HttpHeaders headers = new HttpHeaders();
		addAuthorization(headers, token);
		headers.add(HttpHeaders.ACCEPT, MediaType.APPLICATION_JSON_VALUE + "; odata=verbose");
		headers.add(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_VALUE + "; odata=verbose");

		ResponseEntity<String> updateResultEntity = restTemplate.exchange(uriBuilder.build().toUri(), HttpMethod.POST,
				new HttpEntity<>(metadata(data), headers), String.class);

		// A successful HTTP reply can still carry field-level failures, so the body is checked
		// separately.
		validateResult(updateResultEntity.getBody());
	}

	private void attachFile(String token, String siteUrl, String list, String itemId, MultipartFile file) {
		// The item ID is inserted unquoted, as returned by `addFormData`.
		UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromUriString(siteUrl)
				.pathSegment("_api", "web", "lists", "GetByTitle('" + list.replace("'", "''") + "')", "items(" + itemId + ")",
						"AttachmentFiles", "add(FileName='" + file.getOriginalFilename().replace("'", "''") + "')");

		HttpHeaders headers = new HttpHeaders();
		addAuthorization(headers, token);
		headers.add(HttpHeaders.CONTENT_LENGTH, String.valueOf(file.getSize()));
		try {
			restTemplate.exchange(uriBuilder.build().toUri(), HttpMethod.POST,
					new HttpEntity<>(file.getBytes(), headers), Void.class);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Builds the `ValidateUpdateListItem` body, with one form value per field entry sharing one
	 * `__metadata` object. Unlike `addFormData`, every entry must have a `Value`, or `getString`
	 * throws, and blank values are sent.
	 */
	private String metadata(JSONArray data) throws JSONException {
		JSONObject json = new JSONObject();
		JSONArray child = new JSONArray();
		json.put("formValues", child);
		JSONObject metadata = new JSONObject().put("type", "SP.ListItemFormUpdateValue");
		for (int i = 0; i < data.length(); i++) {
			JSONObject entry = new JSONObject();
			entry.put("__metadata", metadata);
			entry.put("FieldName", data.getJSONObject(i).getString(FIELD_NAME));
			entry.put("FieldValue", data.getJSONObject(i).getString(FIELD_VALUE));
			child.put(entry);
		}
		// `bNewDocumentUpdate` is set to true for every call.
		json.put("bNewDocumentUpdate", true);
		return json.toString();
	}

	/**
	 * Collects every result whose `HasException` is true and throws once listing them all, so one
	 * error message reports each failing field.
	 */
	private void validateResult(String validationResult) throws JSONException {
		JSONObject entity = new JSONObject(validationResult);
		JSONArray results = entity.getJSONObject("d").getJSONObject("ValidateUpdateListItem").getJSONArray("results");
		JSONArray errors = new JSONArray();
		for (int i = 0; i < results.length(); i++) {
			if (results.getJSONObject(i).getBoolean("HasException")) {
				errors.put(results.getJSONObject(i));
			}
		}
		if (errors.length() > 0) {
			throw new IllegalArgumentException("Metadata update has validation errors: " + errors.toString());
		}
	}

	/**
	 * Returns the raw body. `method` lets `folders` send POST through the same header setup; only
	 * Accept is set, so no request body is sent.
	 */
	private String doGetRequest(HttpMethod method, String authToken, UriComponentsBuilder builder)
			throws JSONException {
		HttpHeaders headers = new HttpHeaders();
		addAuthorization(headers, authToken);
		headers.add(HttpHeaders.ACCEPT, MediaType.APPLICATION_JSON_VALUE + "; odata=verbose");

		ResponseEntity<String> entity = restTemplate.exchange(builder.build().toUri(), method,
				new HttpEntity<>(headers), String.class);

		return entity.getBody();
	}

	private void addAuthorization(HttpHeaders headers, String token) {
		headers.add(HttpHeaders.AUTHORIZATION, token);
	}

	/**
	 * A remote call that fails with an HTTP status is logged and its status and body are passed
	 * back unchanged to the caller.
	 */
	@ExceptionHandler(HttpStatusCodeException.class)
	public ResponseEntity<String> handleRestClientException(HttpStatusCodeException ex) {
		LOGGER.error(ex.getResponseBodyAsString(), ex);
		return ResponseEntity.status(ex.getRawStatusCode()).body(ex.getResponseBodyAsString());
	}
}
