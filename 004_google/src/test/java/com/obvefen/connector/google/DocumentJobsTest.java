/*
 * Tests the Google connector's document jobs against a GoogleStub server, started on a free port
 * with a temporary data folder, whose URL is set as the OAuth endpoints in client.secrets and as
 * the Drive root. tokens signs in through the connector. create and drive set up and read files
 * through the stub's Drive v2 files API directly. post sends a job to the connector with the token
 * in a named header and turns the JSON answer into a map from name to key. The tests cover refused
 * credentials, listing documents and folders, and a multipart upload into one submission folder.
 */
package com.obvefen.connector.google;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import stub.google.GoogleStub;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class DocumentJobsTest {
    /**
     * MIME type that marks a folder in Drive; document listings leave these out.
     */
    private static final String FOLDER = "application/vnd.google-apps.folder";
    /**
     * Follows redirects so the sign-in chain through /consent ends in a single response.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();
    /**
     * Static because it is set in the DynamicPropertySource before any test instance exists.
     */
    private static GoogleStub google;
    /**
     * Folder where the stub keeps file contents, read back under drive/<id>.
     */
    private static File data;

    @LocalServerPort
    private int port;

    @Autowired
    private TestRestTemplate rest;

    @DynamicPropertySource
    static void google(DynamicPropertyRegistry registry) throws Exception {
        data = Files.createTempDirectory("google").toFile();
        google = new GoogleStub(0, data);
        String url = "http://localhost:" + google.getPort() + "/";
        // Client secrets in the "web" format, with the authorization and token URIs on the stub.
        registry.add("client.secrets", () -> "{\"web\":{\"client_id\":\"connector\",\"client_secret\":\"secret\",\"auth_uri\":\"" + url
                + "o/oauth2/auth\",\"token_uri\":\"" + url + "token\"}}");
        registry.add("connector.google.drive.root.url", () -> url);
    }

    @AfterAll
    static void stop() {
        // Runs once after all tests and stops the stub server.
        google.stop();
    }

    /** Signs in through /consent, which ends at /credential answering the tokens. */
    private JSONObject tokens() throws Exception {
        // A plain HttpClient is used because the redirects lead through the stub and back to the
        // connector.
        HttpResponse<String> response = HTTP.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/consent")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode());
        return new JSONObject(response.body());
    }

    /** Creates a file in the stand-in's Drive directly, through its API. */
    private String create(String token, String title, String mimeType, String parent) throws Exception {
        // Drive v2 names a file by title and gives parents as a list of objects with an id.
        JSONObject file = new JSONObject().put("title", title).put("mimeType", mimeType);
        if (parent != null) file.put("parents", new JSONArray().put(new JSONObject().put("id", parent)));
        // An empty query with a body posts to the files collection, whose answer holds the new id.
        return new JSONObject(drive(token, "", HttpRequest.BodyPublishers.ofString(file.toString()))).getString("id");
    }

    private String drive(String token, String query, HttpRequest.BodyPublisher body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + google.getPort() + "/drive/v2/files" + query))
                .header("Authorization", "Bearer " + token).header("Content-Type", "application/json");
        // A null body sends a GET, which lists files; any other body is POSTed.
        return HTTP.send(body == null ? request.build() : request.POST(body).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    /**
     * header null sends no credential; a non-200 answer fails with its body as the message, a null
     * body gives an empty map, and a repeated name keeps the last key.
     */
    private Map<String, String> post(String path, String header, String token, Object body) {
        HttpHeaders headers = new HttpHeaders();
        if (header != null) headers.set(header, token);
        ResponseEntity<String> response = rest.postForEntity(path, new HttpEntity<>(body, headers), String.class);
        assertEquals(200, response.getStatusCodeValue(), response.getBody());
        Map<String, String> result = new HashMap<>();
        if (response.getBody() != null) {
            for (Object entry : new JSONArray(response.getBody())) {
                result.put(((JSONObject) entry).getString("name"), ((JSONObject) entry).getString("key"));
            }
        }
        return result;
    }

    @Test
    void consentGivesTokensAndACallWithoutThemIsRefused() throws Exception {
        JSONObject tokens = tokens();
        assertEquals("Bearer", tokens.getString("token_type"));
        assertTrue(tokens.has("access_token") && tokens.has("refresh_token"));

        // Without any token the connector answers 401.
        assertEquals(401, rest.postForEntity("/documents/list", null, String.class).getStatusCodeValue());
        HttpHeaders headers = new HttpHeaders();
        headers.set("access_token", "not-issued");
        // A token the stub never issued gets 500, not 401.
        assertEquals(500, rest.postForEntity("/documents/list", new HttpEntity<>(headers), String.class).getStatusCodeValue());
    }

    @Test
    void listsDocumentsButNotFolders() throws Exception {
        String token = tokens().getString("access_token");
        String report = create(token, "Report", "application/vnd.google-apps.document", null);
        create(token, "Archive", FOLDER, null);

        Map<String, String> documents = post("/documents/list", "access_token", token, null);
        assertEquals(report, documents.get("Report"));
        assertTrue(!documents.containsKey("Archive"));
    }

    @Test
    void listsRootFoldersOrAllFoldersWithARefreshTokenAlone() throws Exception {
        JSONObject tokens = tokens();
        String top = create(tokens.getString("access_token"), "Top", FOLDER, null);
        // Inner is created inside Top, so it is not a root folder.
        String inner = create(tokens.getString("access_token"), "Inner", FOLDER, top);

        // The refresh token alone in its header is enough for this job.
        Map<String, String> root = post("/documents/upload/list", "refresh_token", tokens.getString("refresh_token"), null);
        assertEquals(top, root.get("Top"));
        assertTrue(!root.containsKey("Inner"));
        // deep=true lists nested folders too; here the refresh token is passed as a query
        // parameter.
        Map<String, String> all = post("/documents/upload/list?deep=true&refresh_token=" + tokens.getString("refresh_token"), null, null, null);
        assertEquals(inner, all.get("Inner"));
    }

    /**
     * ByteArrayResource has no file name, so getFilename is overridden; with a name the form
     * converter sends the part as a file with its own content type.
     */
    private static HttpEntity<ByteArrayResource> part(String name, String contentType, String content) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("Content-Type", contentType);
        return new HttpEntity<>(new ByteArrayResource(content.getBytes()) {
            @Override
            public String getFilename() {
                return name;
            }
        }, headers);
    }

    @Test
    void uploadsIntoOneSubmissionFolderSkippingSignaturesAndFormXml() throws Exception {
        String token = tokens().getString("access_token");
        String parent = create(token, "Forms", FOLDER, null);
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("obvefen.google.folderUrl", parent);
        form.add("f1", part("scan.pdf", "application/pdf", "%PDF scan"));
        // obvefen-attachment=true marks this XML to be uploaded.
        form.add("f2", part("note.xml", "text/xml; obvefen-attachment=true", "<note/>"));
        // A plain text/xml part is left out, like the two signature parts.
        form.add("f3", part("form.xml", "text/xml", "<form/>"));
        form.add("f4", part("sig.xml", "text/xml; obvefen-signature=true", "<sig/>"));
        form.add("f5", part("sig.png", "image/png; obvefen-signature-image=true", "png"));

        HttpHeaders headers = new HttpHeaders();
        headers.set("access_token", token);
        // Without a submission folder name the upload answers 400.
        assertEquals(400, rest.postForEntity("/documents/upload/upload", new HttpEntity<>(form, headers), String.class).getStatusCodeValue());
        form.add("obvefen.google.submission.folder.name", "Bob's form");
        post("/documents/upload/upload", "access_token", token, form);
        form.remove("obvefen.google.submission.folder.name");
        // The underscored form of the folder name parameter is accepted too, and the second upload
        // goes into the same folder.
        form.add("obvefen_google_submission_folder_name", "Bob's form");
        post("/documents/upload/upload", "access_token", token, form);

        // Drive's query "'<id>' in parents" lists the children of the parent folder.
        JSONArray folders = new JSONObject(drive(token, "?q=" + java.net.URLEncoder.encode("'" + parent + "' in parents", "UTF-8"), null))
                .getJSONArray("items");
        // Only one submission folder exists after both uploads.
        assertEquals(1, folders.length());
        JSONArray files = new JSONObject(drive(token, "?q=" + java.net.URLEncoder.encode("'" + folders.getJSONObject(0).getString("id")
                + "' in parents", "UTF-8"), null)).getJSONArray("items");
        // Two uploads of two kept files each give four files.
        assertEquals(4, files.length());
        for (Object file : files) {
            String title = ((JSONObject) file).getString("title");
            // Each stored file must hold the content of its part.
            assertEquals(title.equals("scan.pdf") ? "%PDF scan" : "<note/>",
                    new String(Files.readAllBytes(new File(data, "drive/" + ((JSONObject) file).getString("id")).toPath())));
        }
    }
}
