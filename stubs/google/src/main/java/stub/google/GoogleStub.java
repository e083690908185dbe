/*
 * Stand-in for Google's servers, for running and testing the Google connector (004_google) on this machine:
 * - OAuth 2.0 sign-in, as a plain stand-in: the authorization URL (/o/oauth2/auth) asks nobody and redirects straight
 *   back to redirect_uri with a new code and the state; the token URL (/token) exchanges such a code, or a refresh
 *   token it issued, for an access token (standard OAuth JSON answer).
 * - Drive API v2 (/drive/v2/files, /upload/drive/v2/files), see DriveFiles.
 * - Spreadsheet feeds (GData, /feeds/), see SpreadsheetFeeds.
 * API calls must carry "Authorization: Bearer <access token>" with a token issued here, else they get 401.
 * Start: java -jar google-1.0.0-SNAPSHOT.jar <port> <data folder>; in-process: new GoogleStub(port, dataFolder).
 */
package stub.google;

import com.sun.net.httpserver.HttpExchange;
import org.json.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

public class GoogleStub {
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Access tokens never expire here. expires_in is announced, but authorized accepts a token for
     * as long as the server runs, unlike Google's tokens, which stop working after that time.
     */
    private static final int EXPIRES_IN = 3600;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, String> codes = new ConcurrentHashMap<>(); // code -> redirect_uri
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();

    public GoogleStub(int port, File dataDir) throws IOException {
        dataDir.mkdirs();
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.setExecutor(executor);
        server.createContext("/o/oauth2/auth", this::authorize);
        server.createContext("/token", this::token);
        DriveFiles drive = new DriveFiles(new File(dataDir, "drive"), this::authorizedQuietly);
        server.createContext("/drive/v2/files", drive);
        server.createContext("/upload/drive/v2/files", drive);
        server.createContext("/feeds/", new SpreadsheetFeeds(dataDir, this::authorizedQuietly));
        server.start();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java -jar google-1.0.0-SNAPSHOT.jar <port> <data folder>");
            System.exit(2);
        }
        GoogleStub stub = new GoogleStub(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Stand-in Google listening on port " + stub.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Checks the request's bearer token; when it is not one issued here, answers 401 itself and returns false. */
    public boolean authorized(HttpExchange exchange) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.startsWith("Bearer ") && accessTokens.contains(header.substring(7).trim())) {
            return true;
        }
        exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"stand-in\", error=\"invalid_token\"");
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("code", 401);
        error.put("message", "Invalid Credentials");
        error.put("errors", java.util.List.of(Map.of("domain", "global", "reason", "authError", "message", "Invalid Credentials")));
        send(exchange, 401, "application/json; charset=UTF-8", JSONObject.wrap(Map.of("error", error)).toString());
        return false;
    }

    public boolean authorizedQuietly(HttpExchange exchange) {
        try {
            return authorized(exchange);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void authorize(HttpExchange exchange) throws IOException {
        // client_id and scope are neither required nor checked here, unlike Google, which rejects
        // an authorization request without a valid client_id.
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String redirect = query.get("redirect_uri");
        if (redirect == null || !"code".equals(query.get("response_type"))) {
            send(exchange, 400, "text/plain", "redirect_uri and response_type=code are required");
            return;
        }
        String code = newToken();
        codes.put(code, redirect);
        String location = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + encode(code)
                + (query.containsKey("state") ? "&state=" + encode(query.get("state")) : "");
        exchange.getResponseHeaders().set("Location", location);
        send(exchange, 302, "text/plain", "");
    }

    private void token(HttpExchange exchange) throws IOException {
        // The client's id and secret are not checked here, unlike Google's token endpoint, which
        // requires the client to authenticate.
        Map<String, String> form = form(new String(body(exchange), StandardCharsets.UTF_8));
        String grant = form.get("grant_type");
        Map<String, Object> answer = new LinkedHashMap<>();
        if ("authorization_code".equals(grant) && form.get("code") != null
                && form.getOrDefault("redirect_uri", "").equals(codes.remove(form.get("code")))) {
            // A refresh token is issued on every code exchange here, whereas Google returns one
            // only for offline-access requests.
            String refresh = newToken();
            refreshTokens.add(refresh);
            answer.put("refresh_token", refresh);
        } else if (!"refresh_token".equals(grant) || !refreshTokens.contains(form.get("refresh_token"))) {
            send(exchange, 400, "application/json", JSONObject.wrap(Map.of("error", "invalid_grant")).toString());
            return;
        }
        String access = newToken();
        accessTokens.add(access);
        answer.put("access_token", access);
        answer.put("expires_in", EXPIRES_IN);
        answer.put("token_type", "Bearer");
        send(exchange, 200, "application/json; charset=UTF-8", JSONObject.wrap(answer).toString());
    }

    private static String newToken() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    static Map<String, String> form(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            String[] parts = pair.split("=", 2);
            map.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }

    /** The request body, decoded when the client sent it gzip-encoded. */
    static byte[] body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
