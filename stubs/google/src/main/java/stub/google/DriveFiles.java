/*
 * Part of the stand-in Google server (see GoogleStub): the Drive API v2 calls the Google connector makes, kept in
 * memory (uploaded content is also written to <data folder>/drive/<file id>):
 * - GET  /drive/v2/files?q=...   lists the files matching the query: clauses joined by "and", each one of
 *   mimeType = / != '...', title = / != '...' (with \' and \\ escapes), trashed = true/false, '<id>' in parents;
 * - POST /drive/v2/files         creates a file (e.g. a folder) from the JSON metadata;
 * - POST /upload/drive/v2/files?uploadType=resumable   starts a resumable upload (JSON metadata), answering its URL in
 *   Location; PUT to that URL sends the bytes (Content-Range), answering 308 until all have arrived, then the file.
 * The root folder's id is "root".
 */
package stub.google;

import com.sun.net.httpserver.HttpExchange;
import org.json.JSONObject;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class DriveFiles implements HttpHandler {
    static final String FOLDER_TYPE = "application/vnd.google-apps.folder";
    private static final Pattern TOKEN = Pattern.compile("\\s*('((?:[^'\\\\]|\\\\.)*)'|!=|=|[A-Za-z]+)");
    private static final Pattern RANGE = Pattern.compile("bytes (\\*|(\\d+)-(\\d+))/(\\*|\\d+)");

    private final File dataDir;
    private final Predicate<HttpExchange> authorizer;
    private final List<Map<String, Object>> files = new ArrayList<>();
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();

    private static class Upload {
        Map<String, Object> metadata;
        String contentType;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
    }

    DriveFiles(File dataDir, Predicate<HttpExchange> authorizer) {
        this.dataDir = dataDir;
        this.authorizer = authorizer;
        dataDir.mkdirs();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            if (!authorizer.test(exchange)) return;
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = GoogleStub.form(exchange.getRequestURI().getRawQuery());
            String method = exchange.getRequestMethod();
            boolean upload = path.startsWith("/upload/");
            if (path.endsWith("/files") && !upload && method.equals("GET")) {
                list(exchange, query.get("q"));
            } else if (path.endsWith("/files") && !upload && method.equals("POST")) {
                send(exchange, 200, insert(metadata(exchange), null, null));
            } else if (path.endsWith("/files") && upload && method.equals("POST") && "resumable".equals(query.get("uploadType"))) {
                start(exchange);
            } else if (path.endsWith("/files") && upload && method.equals("PUT") && uploads.containsKey(query.get("upload_id"))) {
                put(exchange, query.get("upload_id"));
            } else {
                error(exchange, 404, "notFound", "Not Found");
            }
        } catch (IllegalArgumentException e) {
            error(exchange, 400, "invalid", "Invalid Value: " + e.getMessage());
        }
    }

    private static Map<String, Object> metadata(HttpExchange exchange) throws IOException {
        String body = new String(GoogleStub.body(exchange), StandardCharsets.UTF_8);
        return body.isBlank() ? new LinkedHashMap<>() : new JSONObject(body).toMap();
    }

    private synchronized void list(HttpExchange exchange, String q) throws IOException {
        Predicate<Map<String, Object>> filter = q == null || q.isBlank() ? f -> true : parse(q);
        // All matches come back in one answer with no nextPageToken, unlike Drive, which pages
        // list results; maxResults and other list parameters are ignored here.
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> file : files) {
            if (filter.test(file)) items.add(file);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("kind", "drive#fileList");
        answer.put("items", items);
        send(exchange, 200, answer);
    }

    /** Parses the query's clauses (joined by "and") into one filter. */
    private static Predicate<Map<String, Object>> parse(String q) {
        List<String> tokens = new ArrayList<>();
        Matcher m = TOKEN.matcher(q);
        int end = 0;
        while (m.regionStart() < q.length() && m.lookingAt()) {
            tokens.add(m.group(2) != null ? "'" + m.group(2).replaceAll("\\\\(.)", "$1") : m.group(1));
            end = m.end();
            m.region(end, q.length());
        }
        if (!q.substring(end).isBlank()) throw new IllegalArgumentException("cannot read query at: " + q.substring(end));
        Predicate<Map<String, Object>> filter = f -> true;
        // Only clauses joined by "and" are accepted. Drive's query language also has "or", "not",
        // parentheses, "contains" and more fields, all of which give 400 here.
        for (int i = 0; i < tokens.size(); i += 4) {
            if (i + 3 > tokens.size() || (i + 3 < tokens.size() && !tokens.get(i + 3).equals("and"))) {
                throw new IllegalArgumentException("expected clauses joined by 'and': " + q);
            }
            filter = filter.and(clause(tokens.get(i), tokens.get(i + 1), tokens.get(i + 2)));
        }
        return filter;
    }

    @SuppressWarnings("unchecked")
    private static Predicate<Map<String, Object>> clause(String left, String op, String right) {
        if (left.startsWith("'") && op.equals("in") && right.equals("parents")) {
            String id = left.substring(1);
            return f -> ((List<Map<String, Object>>) f.get("parents")).stream().anyMatch(p -> id.equals(p.get("id")));
        }
        boolean equal = op.equals("=");
        if (!equal && !op.equals("!=")) throw new IllegalArgumentException("unknown operator " + op);
        if (left.equals("trashed") && (right.equals("true") || right.equals("false"))) {
            return f -> ((Map<String, Object>) f.get("labels")).get("trashed").equals(Boolean.valueOf(right)) == equal;
        }
        if ((left.equals("mimeType") || left.equals("title")) && right.startsWith("'")) {
            String value = right.substring(1);
            return f -> value.equals(f.get(left)) == equal;
        }
        throw new IllegalArgumentException("unknown clause " + left + " " + op + " " + right);
    }

    @SuppressWarnings("unchecked")
    private synchronized Map<String, Object> insert(Map<String, Object> metadata, String contentType, byte[] content) throws IOException {
        // Files get only kind, id, title, mimeType, parents, labels and, when there is content,
        // fileSize, whereas Drive answers with many more fields such as dates and owners. trashed
        // is always false here because nothing can trash a file.
        Map<String, Object> file = new LinkedHashMap<>();
        String id = UUID.randomUUID().toString().replace("-", "");
        file.put("kind", "drive#file");
        file.put("id", id);
        file.put("title", metadata.getOrDefault("title", "Untitled"));
        file.put("mimeType", metadata.getOrDefault("mimeType", contentType != null ? contentType : "application/octet-stream"));
        List<Map<String, Object>> parents = new ArrayList<>();
        List<Map<String, Object>> given = (List<Map<String, Object>>) metadata.get("parents");
        for (Map<String, Object> parent : given == null || given.isEmpty() ? List.of(Map.<String, Object>of("id", "root")) : given) {
            String parentId = String.valueOf(parent.get("id"));
            if (!parentId.equals("root") && files.stream().noneMatch(f -> parentId.equals(f.get("id")) && FOLDER_TYPE.equals(f.get("mimeType")))) {
                throw new IllegalArgumentException("no folder " + parentId);
            }
            parents.add(Map.of("kind", "drive#parentReference", "id", parentId, "isRoot", parentId.equals("root")));
        }
        file.put("parents", parents);
        file.put("labels", Map.of("trashed", false));
        if (content != null) {
            file.put("fileSize", String.valueOf(content.length));
            Files.write(new File(dataDir, id).toPath(), content);
        }
        files.add(file);
        return file;
    }

    private void start(HttpExchange exchange) throws IOException {
        Upload upload = new Upload();
        upload.metadata = metadata(exchange);
        upload.contentType = exchange.getRequestHeaders().getFirst("X-Upload-Content-Type");
        String id = UUID.randomUUID().toString();
        uploads.put(id, upload);
        // The upload URL is built as plain http from the Host header, whereas Drive hands out an
        // https upload URL.
        exchange.getResponseHeaders().set("Location", "http://" + exchange.getRequestHeaders().getFirst("Host")
                + exchange.getRequestURI().getPath() + "?uploadType=resumable&upload_id=" + id);
        GoogleStub.send(exchange, 200, "text/plain", "");
    }

    private void put(HttpExchange exchange, String id) throws IOException {
        Upload upload = uploads.get(id);
        String range = exchange.getRequestHeaders().getFirst("Content-Range");
        byte[] bytes = GoogleStub.body(exchange);
        Long total = (long) bytes.length;
        if (range != null) {
            Matcher m = RANGE.matcher(range.trim());
            if (!m.matches()) throw new IllegalArgumentException("Content-Range " + range);
            if (m.group(2) != null && Long.parseLong(m.group(2)) != upload.data.size()) {
                throw new IllegalArgumentException("Content-Range " + range + " does not follow the " + upload.data.size() + " bytes received");
            }
            total = m.group(4).equals("*") ? null : Long.valueOf(m.group(4));
        }
        upload.data.write(bytes);
        if (total == null || upload.data.size() < total) {
            if (upload.data.size() > 0) exchange.getResponseHeaders().set("Range", "bytes=0-" + (upload.data.size() - 1));
            GoogleStub.send(exchange, 308, "text/plain", "");
            return;
        }
        uploads.remove(id);
        send(exchange, 200, insert(upload.metadata, upload.contentType, upload.data.toByteArray()));
    }

    private static void send(HttpExchange exchange, int status, Object json) throws IOException {
        GoogleStub.send(exchange, status, "application/json; charset=UTF-8", JSONObject.wrap(json).toString());
    }

    private static void error(HttpExchange exchange, int status, String reason, String message) throws IOException {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("errors", List.of(Map.of("domain", "global", "reason", reason, "message", message)));
        error.put("code", status);
        error.put("message", message);
        send(exchange, status, Map.of("error", error));
    }
}
