/*
 * Stand-in for the SharePoint REST API calls that the SharePoint connector (006_sp) makes, for runs and tests
 * on this machine. It holds one site in memory, loaded from a plain data file, answers under any
 * <siteUrl>/_api/ in the odata=verbose JSON shapes, and keeps what is uploaded (files, metadata, list items,
 * attachments), which GET .../items and GetFileByServerRelativeUrl('...')/$value show afterwards.
 * Sign-in is a plain stand-in: a request without an Authorization header answers 401; any token is accepted.
 *
 * Data file: one entry a line, values separated by "|"; blank lines and lines starting with # are skipped.
 *   library | <title> | <root folder URL, relative to the site>
 *   folder | <library title> | <folder URL, relative to the site>
 *   list | <title> | <ListItemEntityTypeFullName> [| hidden]
 *   contenttype | <list or library title> | <StringId> | <Name>
 *   field | <list or library title> | <content type StringId> | <Title> | <EntityPropertyName> | <TypeAsString>
 *         [| hidden] [| readonly]
 *
 * Run: java -jar sharepoint-1.0.0-SNAPSHOT.jar <port> <dataFile>
 */
package stub.sharepoint;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SharePointServer {

    private static final String LIST = "web/lists/GetByTitle\\('(.+)'\\)";
    private static final Pattern CONDITION = Pattern.compile("(\\w+) (eq|ne) (?:'(.*)'|(\\S+))");
    private static final Pattern VIEW_EQ = Pattern.compile(
            "<Eq><FieldRef Name='(\\w+)'\\s*/><Value[^>]*>([^<]*)</Value></Eq>");

    private final Map<String, SpList> lists = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final HttpServer server;

    public static void main(String[] args) throws IOException {
        SharePointServer server = new SharePointServer(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("SharePoint stand-in listening on http://localhost:" + server.port() + "/");
    }

    public SharePointServer(int port, Path dataFile) throws IOException {
        load(dataFile);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static final class SpList {
        final Map<String, Object> props = new LinkedHashMap<>();
        String url;
        final List<Map<String, Object>> contentTypes = new ArrayList<>();
        final Map<String, List<Map<String, Object>>> fields = new HashMap<>();
        final List<Map<String, Object>> items = new ArrayList<>();

        Map<String, Object> addItem(Object... keyValues) {
            Map<String, Object> item = map("ID", items.size() + 1);
            item.putAll(map(keyValues));
            items.add(item);
            return item;
        }
    }

    private record Created(Object body) {
    }

    private static final class SpException extends RuntimeException {
        final int status;
        final String code;

        SpException(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private void load(Path dataFile) throws IOException {
        for (String line : Files.readAllLines(dataFile)) {
            if (line.isBlank() || line.strip().startsWith("#")) {
                continue;
            }
            List<String> v = new ArrayList<>();
            for (String value : line.split("\\|")) {
                v.add(value.strip());
            }
            switch (v.get(0)) {
                case "library":
                case "list":
                    SpList list = new SpList();
                    boolean library = v.get(0).equals("library");
                    list.url = library ? v.get(2) : "Lists/" + v.get(1);
                    list.props.putAll(map("Title", v.get(1), "BaseType", library ? 1 : 0,
                            "Hidden", v.subList(3, v.size()).contains("hidden"), "ListItemEntityTypeFullName",
                            library ? "SP.Data." + v.get(2).replace(" ", "_x0020_") + "Item" : v.get(2)));
                    lists.put(v.get(1).toLowerCase(), list);
                    break;
                case "folder":
                    list(v.get(1), "").addItem("FSObjType", 1, "FileLeafRef",
                            v.get(2).substring(v.get(2).lastIndexOf('/') + 1), "FileRef", v.get(2));
                    break;
                case "contenttype":
                    list(v.get(1), "").contentTypes.add(map("StringId", v.get(2), "Name", v.get(3)));
                    break;
                case "field":
                    list(v.get(1), "").fields.computeIfAbsent(v.get(2), k -> new ArrayList<>())
                            .add(map("Title", v.get(3), "EntityPropertyName", v.get(4), "TypeAsString", v.get(5),
                                    "Hidden", v.subList(6, v.size()).contains("hidden"),
                                    "ReadOnlyField", v.subList(6, v.size()).contains("readonly")));
                    break;
                default:
                    throw new IllegalArgumentException("Unknown entry in " + dataFile + ": " + line);
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object body;
        try {
            String path = exchange.getRequestURI().getPath();
            int api = path.indexOf("/_api/");
            // Only calls under /_api/ are answered; any other path gets 404, where SharePoint also
            // serves pages and files at such URLs.
            if (api < 0) {
                throw new SpException(404, "-2147024894, System.IO.FileNotFoundException", "File Not Found.");
            }
            // Any non-blank Authorization header passes unchecked, while SharePoint validates the
            // token and answers 401 for an expired or invalid one.
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization == null || authorization.isBlank()) {
                throw new SpException(401, "-2147024891, System.UnauthorizedAccessException",
                        "Access denied. You do not have permission to perform this action or access this resource.");
            }
            // Only the @v and @v1 aliases and $filter are read from the query; $select, $expand,
            // $top and $orderby are ignored here, where SharePoint applies them.
            body = answer(exchange.getRequestMethod() + " " + path.substring(api + 6), path.substring(0, api),
                    query(exchange.getRequestURI().getRawQuery()), exchange.getRequestBody().readAllBytes());
            if (body instanceof Created) {
                status = 201;
                body = ((Created) body).body;
            }
        } catch (SpException e) {
            status = e.status;
            body = map("error", map("code", e.code, "message", map("lang", "en-US", "value", e.getMessage())));
        } catch (RuntimeException e) {
            status = 400;
            body = map("error", map("code", "-1, Microsoft.SharePoint.Client.InvalidClientQueryException",
                    "message", map("lang", "en-US", "value", String.valueOf(e.getMessage()))));
        }
        byte[] bytes;
        if (body instanceof byte[]) {
            bytes = (byte[]) body;
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        } else {
            bytes = JSONObject.wrap(body).toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json;odata=verbose;charset=utf-8");
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object answer(String call, String site, Map<String, String> query, byte[] content) {
        Matcher m;
        if ((m = match(call, "GET sp\\.web\\.GetDocumentLibraries\\(@v\\)")) != null) {
            if (query.get("@v") == null) {
                throw new SpException(400, "-1, Microsoft.SharePoint.Client.InvalidClientQueryException",
                        "The parameter webFullUrl does not exist in method GetDocumentLibraries.");
            }
            List<Map<String, Object>> results = new ArrayList<>();
            for (SpList list : lists.values()) {
                if (list.props.get("BaseType").equals(1)) {
                    results.add(map("Title", list.props.get("Title"), "ServerRelativeUrl", site + "/" + list.url));
                }
            }
            return map("d", map("GetDocumentLibraries", map("results", results)));
        }
        if ((m = match(call, "GET web/lists")) != null) {
            List<Map<String, Object>> all = new ArrayList<>();
            lists.values().forEach(list -> all.add(list.props));
            return results(filter(all, query.get("$filter")));
        }
        if ((m = match(call, "POST " + LIST + "/GetItems\\(query=@v1\\)")) != null) {
            SpList list = list(m.group(1), site);
            if (query.get("@v1") == null) {
                throw new SpException(400, "-1, Microsoft.SharePoint.Client.InvalidClientQueryException",
                        "The parameter query does not exist in method GetItems.");
            }
            // Only the first Eq on a FieldRef in ViewXml is applied, as a text comparison; any
            // other CAML, such as Or, Neq or RowLimit, is ignored and every item is returned,
            // where SharePoint evaluates the whole query.
            Matcher eq = VIEW_EQ.matcher(String.valueOf(new JSONObject(query.get("@v1")).opt("ViewXml")));
            List<Map<String, Object>> results = new ArrayList<>();
            for (Map<String, Object> item : list.items) {
                if (!eq.find(0) || eq.group(2).equals(String.valueOf(item.get(eq.group(1))))) {
                    results.add(item(item, site));
                }
            }
            return results(results);
        }
        if ((m = match(call, "GET " + LIST + "/contenttypes")) != null) {
            return results(filter(list(m.group(1), site).contentTypes, query.get("$filter")));
        }
        if ((m = match(call, "GET " + LIST + "/contenttypes\\('(.+)'\\)/fields")) != null) {
            SpList list = list(m.group(1), site);
            return results(filter(fields(list, contentType(list, m.group(2))), query.get("$filter")));
        }
        if ((m = match(call, "GET " + LIST + "/items")) != null) {
            List<Map<String, Object>> results = new ArrayList<>();
            // Every item comes back in one response with no __next link, where SharePoint pages
            // item collections, by default 100 at a time.
            list(m.group(1), site).items.forEach(item -> results.add(item(item, site)));
            return results(results);
        }
        if ((m = match(call, "POST " + LIST + "/items")) != null) {
            return new Created(map("d", addListItem(list(m.group(1), site), json(content))));
        }
        if ((m = match(call, "POST " + LIST + "/items\\((\\d+)\\)/AttachmentFiles/add\\(FileName='(.+)'\\)")) != null) {
            SpList list = list(m.group(1), site);
            String id = m.group(2);
            Map<String, Object> item = list.items.stream().filter(i -> i.get("ID").toString().equals(id))
                    .findFirst().orElseThrow(() -> new SpException(404, "-2130575338, System.ArgumentException",
                            "Item does not exist. It may have been deleted by another user."));
            String url = list.url + "/Attachments/" + m.group(2) + "/" + literal(m.group(3));
            // A name already on the item overwrites the stored bytes and is listed a second time,
            // where SharePoint refuses a duplicate attachment name.
            files.put(url, content);
            ((List<Object>) item.computeIfAbsent("AttachmentFiles", k -> new ArrayList<>())).add(literal(m.group(3)));
            return map("d", map("FileName", literal(m.group(3)), "ServerRelativeUrl", site + "/" + url));
        }
        if ((m = match(call, "POST web/GetFolderByServerRelativeUrl\\('(.+)'\\)/files/add\\(url='(.+)',overwrite=(true|false)\\)")) != null) {
            String folder = relative(site, m.group(1));
            SpList library = libraryOf(folder);
            if (library == null || !folder.equals(library.url) && library.items.stream()
                    .noneMatch(i -> i.get("FSObjType").equals(1) && i.get("FileRef").equals(folder))) {
                throw new SpException(404, "-2147024894, System.IO.FileNotFoundException", "File Not Found.");
            }
            String name = literal(m.group(2));
            String url = folder + "/" + name;
            if (files.containsKey(url) && m.group(3).equals("false")) {
                throw new SpException(400, "-2130575257, Microsoft.SharePoint.SPException",
                        "A file with the name " + site + "/" + url + " already exists.");
            }
            if (files.put(url, content) == null) {
                // A new file's item gets the first content type loaded for the library, or an
                // empty id, where SharePoint gives it the library's default content type.
                library.addItem("FSObjType", 0, "FileLeafRef", name, "FileRef", url, "ContentTypeId",
                        library.contentTypes.isEmpty() ? "" : library.contentTypes.get(0).get("StringId"));
            }
            // Only Name, ServerRelativeUrl and Length are returned, a small part of the file
            // properties SharePoint sends.
            return map("d", map("Name", name, "ServerRelativeUrl", site + "/" + url, "Length", content.length));
        }
        if ((m = match(call, "POST web/GetFileByServerRelativeUrl\\('(.+)'\\)/ListItemAllFields/ValidateUpdateListItem")) != null) {
            return map("d", map("ValidateUpdateListItem", map("results",
                    validateUpdate(relative(site, m.group(1)), json(content)))));
        }
        if ((m = match(call, "GET web/GetFileByServerRelativeUrl\\('(.+)'\\)/\\$value")) != null) {
            byte[] file = files.get(relative(site, m.group(1)));
            if (file == null) {
                throw new SpException(404, "-2147024894, System.IO.FileNotFoundException", "File Not Found.");
            }
            return file;
        }
        throw new SpException(404, "-1, Microsoft.SharePoint.Client.ResourceNotFoundException",
                "Cannot find resource for the request " + call + ".");
    }

    private Map<String, Object> addListItem(SpList list, Map<String, Object> body) {
        Object metadata = body.remove("__metadata");
        Object type = metadata instanceof Map ? ((Map<?, ?>) metadata).get("type") : null;
        if (!list.props.get("ListItemEntityTypeFullName").equals(type)) {
            throw new SpException(400, "-1, Microsoft.SharePoint.Client.InvalidClientQueryException",
                    "A type named '" + type + "' could not be resolved by the model.");
        }
        List<Map<String, Object>> fields = new ArrayList<>();
        list.fields.values().forEach(fields::addAll);
        if (body.containsKey("ContentTypeId")) {
            fields = fields(list, contentType(list, String.valueOf(body.get("ContentTypeId"))));
        }
        for (String property : body.keySet()) {
            if (!property.equals("ContentTypeId") && fields.stream().noneMatch(f -> property.equals(f.get("EntityPropertyName")))) {
                throw new SpException(400, "-1, Microsoft.SharePoint.Client.InvalidClientQueryException",
                        "The property '" + property + "' does not exist on type '" + type
                                + "'. Make sure to only use property names that are defined by the type.");
            }
        }
        Map<String, Object> item = list.addItem();
        item.putAll(body);
        Map<String, Object> created = map("__metadata", map("type", type), "Id", item.get("ID"));
        created.putAll(item);
        return created;
    }

    private List<Map<String, Object>> validateUpdate(String url, Map<String, Object> body) {
        SpList library = libraryOf(url);
        Map<String, Object> item = library == null ? null : library.items.stream()
                .filter(i -> url.equals(i.get("FileRef"))).findFirst().orElse(null);
        if (item == null) {
            throw new SpException(404, "-2147024894, System.IO.FileNotFoundException", "File Not Found.");
        }
        List<Map<String, Object>> results = new ArrayList<>();
        Map<String, Object> values = new LinkedHashMap<>();
        Object[] contentTypeId = { item.get("ContentTypeId") };
        List<?> formValues = (List<?>) body.get("formValues");
        formValues.stream().map(v -> (Map<?, ?>) v).filter(v -> "ContentTypeId".equals(v.get("FieldName")))
                .forEach(v -> contentTypeId[0] = v.get("FieldValue"));
        List<Map<String, Object>> fields = library.contentTypes.stream()
                .anyMatch(c -> c.get("StringId").equals(contentTypeId[0]))
                ? fields(library, String.valueOf(contentTypeId[0])) : List.of();
        boolean failed = false;
        for (Object entry : formValues) {
            Object name = ((Map<?, ?>) entry).get("FieldName");
            Object value = ((Map<?, ?>) entry).get("FieldValue");
            boolean known = name.equals("ContentTypeId") ? !fields.isEmpty() : fields.stream()
                    .anyMatch(f -> name.equals(f.get("EntityPropertyName")) && f.get("ReadOnlyField").equals(false));
            results.add(map("__metadata", map("type", "SP.ListItemFormUpdateValue"), "ErrorCode", known ? 0 : -2147024809,
                    "ErrorMessage", known ? null : name.equals("ContentTypeId") ? "Content type not found."
                            : "Column '" + name + "' does not exist. It may have been deleted by another user.",
                    "FieldName", name, "FieldValue", value, "HasException", !known, "ItemId", item.get("ID")));
            values.put(String.valueOf(name), value);
            failed |= !known;
        }
        if (!failed) {
            item.putAll(values);
        }
        return results;
    }

    private SpList list(String title, String site) {
        SpList list = lists.get(literal(title).toLowerCase());
        if (list == null) {
            throw new SpException(404, "-1, System.ArgumentException",
                    "List '" + literal(title) + "' does not exist at site with URL '" + site + "'.");
        }
        return list;
    }

    private SpList libraryOf(String url) {
        return lists.values().stream()
                .filter(l -> l.props.get("BaseType").equals(1) && (url + "/").startsWith(l.url + "/"))
                .findFirst().orElse(null);
    }

    private static String contentType(SpList list, String id) {
        String stringId = literal(id);
        if (list.contentTypes.stream().noneMatch(c -> c.get("StringId").equals(stringId))) {
            throw new SpException(404, "-2146232832, Microsoft.SharePoint.SPException",
                    "Content type '" + stringId + "' not found in list '" + list.props.get("Title") + "'.");
        }
        return stringId;
    }

    private static List<Map<String, Object>> fields(SpList list, String contentTypeId) {
        return list.fields.getOrDefault(contentTypeId, List.of());
    }

    private static Map<String, Object> item(Map<String, Object> item, String site) {
        Map<String, Object> result = new LinkedHashMap<>(item);
        if (item.containsKey("FileRef")) {
            result.put("FileRef", site + "/" + item.get("FileRef"));
        }
        // Folder and AttachmentFiles are always written inline, where SharePoint sends such
        // navigation properties as __deferred links unless $expand names them.
        if (item.get("FSObjType") != null && item.get("FSObjType").equals(1)) {
            result.put("Folder", map("Name", item.get("FileLeafRef"), "ServerRelativeUrl", result.get("FileRef")));
        }
        if (item.containsKey("AttachmentFiles")) {
            List<Map<String, Object>> attachments = new ArrayList<>();
            ((List<?>) item.get("AttachmentFiles")).forEach(name -> attachments.add(map("FileName", name)));
            result.put("AttachmentFiles", map("results", attachments));
        }
        return result;
    }

    private static List<Map<String, Object>> filter(List<Map<String, Object>> entities, String filter) {
        List<Map<String, Object>> results = new ArrayList<>();
        for (Map<String, Object> entity : entities) {
            boolean keep = true;
            // Only eq and ne conditions joined by " and " are understood, compared as text; or,
            // gt, startswith or parentheses answer 400, where SharePoint's OData $filter accepts
            // them.
            for (String condition : filter == null ? new String[0] : filter.split(" and ")) {
                Matcher m = CONDITION.matcher(condition.strip());
                if (!m.matches()) {
                    throw new SpException(400, "-1, Microsoft.SharePoint.Client.InvalidClientQueryException",
                            "The expression \"" + filter + "\" is not valid.");
                }
                String literal = m.group(3) != null ? literal(m.group(3)) : m.group(4);
                keep &= literal.equals(String.valueOf(entity.get(m.group(1)))) == m.group(2).equals("eq");
            }
            if (keep) {
                results.add(entity);
            }
        }
        return results;
    }

    private static String relative(String site, String serverRelativeUrl) {
        String url = literal(serverRelativeUrl);
        if (!url.startsWith(site + "/")) {
            throw new SpException(404, "-2147024894, System.IO.FileNotFoundException", "File Not Found.");
        }
        return url.substring(site.length() + 1);
    }

    private static Map<String, Object> results(List<Map<String, Object>> results) {
        return map("d", map("results", results));
    }

    private static Map<String, Object> json(byte[] content) {
        return new JSONObject(new String(content, StandardCharsets.UTF_8)).toMap();
    }

    private static Matcher match(String call, String regex) {
        Matcher m = Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(call);
        return m.matches() ? m : null;
    }

    private static String literal(String quoted) {
        return quoted.replace("''", "'");
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return query;
    }

    private static String decode(String text) {
        return URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }
}
