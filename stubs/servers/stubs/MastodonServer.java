// Stand-in for a Mastodon server, which can't be had here: the four calls that register, media and
// toot make, kept in memory. Start: java -cp target/backend.jar stubs/servers/stubs/MastodonServer.java PORT USER:PASSWORD...
package stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MastodonServer {

    private final Gson gson = new Gson();
    private final PrintStream log;
    private final Map<String, String> accounts = new HashMap<>();
    private final Map<String, String> apps = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<Long, Map<String, Object>> media = new HashMap<>();
    private long nextId = 1;
    private String base;

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), System.out, Arrays.copyOfRange(args, 1, args.length));
    }

    /** Starts on 127.0.0.1 at the port (0 for a free one) with the USER:PASSWORD accounts. */
    public static HttpServer start(int port, PrintStream log, String... accounts) throws IOException {
        MastodonServer mastodon = new MastodonServer(log);
        for (String account : accounts) {
            String[] part = account.split(":", 2);
            mastodon.accounts.put(part[0], part[1]);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mastodon.base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", mastodon::handle);
        server.start();
        log.println("mastodon stand-in on " + mastodon.base);
        return server;
    }

    private MastodonServer(PrintStream log) {
        this.log = log;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        // Every method other than POST gets 405 here, including GETs that a Mastodon server
        // answers, such as fetching a status.
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, error("method not allowed"));
            return;
        }
        switch (path) {
        case "/api/v1/apps":
            createApp(exchange, form(body));
            return;
        case "/oauth/token":
            token(exchange, form(body));
            return;
        case "/api/v1/media":
        case "/api/v1/statuses":
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization == null || !tokens.containsKey(authorization.replaceFirst("^Bearer ", ""))) {
                answer(exchange, 401, error("The access token is invalid"));
            } else if (path.equals("/api/v1/media")) {
                upload(exchange, body);
            } else {
                status(exchange, form(body));
            }
            return;
        default:
            answer(exchange, 404, error("Record not found"));
        }
    }

    /**
     * Any form gets an app here, even one without client_name or redirect_uris, which a Mastodon
     * server requires.
     */
    private void createApp(HttpExchange exchange, Map<String, List<String>> form) throws IOException {
        String clientId = UUID.randomUUID().toString();
        String clientSecret = UUID.randomUUID().toString();
        apps.put(clientId, clientSecret);
        log.printf("app %s %s%n", clientId, first(form, "client_name"));
        Map<String, Object> app = new LinkedHashMap<>();
        app.put("id", Long.toString(nextId++));
        app.put("name", first(form, "client_name"));
        app.put("website", first(form, "website"));
        app.put("redirect_uri", first(form, "redirect_uris"));
        app.put("client_id", clientId);
        app.put("client_secret", clientSecret);
        answer(exchange, 200, app);
    }

    private void token(HttpExchange exchange, Map<String, List<String>> form) throws IOException {
        String clientId = first(form, "client_id");
        String username = first(form, "username");
        if (clientId == null || !first(form, "client_secret").equals(apps.get(clientId))) {
            answer(exchange, 401, error("invalid_client"));
        } else if (!"password".equals(first(form, "grant_type")) || username == null
                || !first(form, "password").equals(accounts.get(username))) {
            answer(exchange, 400, error("invalid_grant"));
        } else {
            String accessToken = UUID.randomUUID().toString();
            tokens.put(accessToken, username);
            log.printf("token for %s%n", username);
            Map<String, Object> token = new LinkedHashMap<>();
            token.put("access_token", accessToken);
            token.put("token_type", "Bearer");
            token.put("scope", first(form, "scope"));
            token.put("created_at", System.currentTimeMillis() / 1000);
            answer(exchange, 200, token);
        }
    }

    /** Keeps the size and type of the multipart field "file". */
    private void upload(HttpExchange exchange, byte[] body) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        if (at >= 0) {
            for (String part : text.split("--" + contentType.substring(at + 9).replace("\"", ""))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0 || !part.substring(0, split).contains("name=\"file\"")) {
                    continue;
                }
                String type = "application/octet-stream";
                for (String header : part.substring(0, split).split("\r\n")) {
                    if (header.toLowerCase().startsWith("content-type:")) {
                        type = header.substring(13).trim();
                    }
                }
                long id = nextId++;
                int size = part.length() - split - 6;
                Map<String, Object> attachment = new LinkedHashMap<>();
                attachment.put("id", Long.toString(id));
                attachment.put("type", type.startsWith("image/") ? "image"
                        : type.startsWith("video/") ? "video" : "unknown");
                // Nothing is served at this url: a GET to it gets 405 here. Mastodon serves the
                // file and returns more fields, such as a preview url.
                attachment.put("url", base + "/media/" + id);
                attachment.put("size", size);
                media.put(id, attachment);
                log.printf("media %d %s %d%n", id, type, size);
                answer(exchange, 200, attachment);
                return;
            }
        }
        answer(exchange, 422, error("Validation failed: File can't be blank"));
    }

    private void status(HttpExchange exchange, Map<String, List<String>> form) throws IOException {
        String text = first(form, "status");
        List<Object> attachments = new ArrayList<>();
        // Any number of media ids is accepted here, while Mastodon limits how many attachments one
        // status may have.
        for (String mediaId : form.getOrDefault("media_ids[]", List.of())) {
            Map<String, Object> attachment = mediaId.matches("\\d+") ? media.get(Long.parseLong(mediaId)) : null;
            if (attachment == null) {
                answer(exchange, 422, error("Validation failed: media " + mediaId + " not found"));
                return;
            }
            attachments.add(attachment);
        }
        // Blank text is rejected here even when media are attached, while Mastodon accepts a
        // status made only of media.
        if (text == null || text.isBlank()) {
            answer(exchange, 422, error("Validation failed: Text can't be blank"));
            return;
        }
        long id = nextId++;
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("id", Long.toString(id));
        // The text is stored as sent, while Mastodon returns content rendered as HTML.
        status.put("content", text);
        status.put("in_reply_to_id", first(form, "in_reply_to_id"));
        status.put("visibility", form.containsKey("visibility") ? first(form, "visibility") : "public");
        status.put("sensitive", "true".equals(first(form, "sensitive")));
        status.put("spoiler_text", form.containsKey("spoiler_text") ? first(form, "spoiler_text") : "");
        status.put("media_attachments", attachments);
        log.printf("status %d %s sensitive=%s spoiler=%s media=%s %s%n", id, status.get("visibility"),
                status.get("sensitive"), status.get("spoiler_text"), form.getOrDefault("media_ids[]", List.of()), text);
        answer(exchange, 200, status);
    }

    private static Map<String, List<String>> form(byte[] body) {
        Map<String, List<String>> form = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            if (!pair.isEmpty()) {
                String[] kv = pair.split("=", 2);
                form.computeIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
                        .add(kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return form;
    }

    private static String first(Map<String, List<String>> form, String name) {
        List<String> values = form.get(name);
        return values == null ? null : values.get(0);
    }

    private static Map<String, Object> error(String message) {
        return Map.of("error", message);
    }

    private void answer(HttpExchange exchange, int code, Object json) throws IOException {
        byte[] data = gson.toJson(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}
