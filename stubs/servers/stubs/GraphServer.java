// Stand-in for Facebook's Graph API, which can't be had here: the app token, a page's feed and the
// page, answered from a JSON data file. Start:
// java -cp target/backend.jar stubs/servers/stubs/GraphServer.java PORT APP_ID:SECRET PAGES.json USER_TOKEN...
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class GraphServer {

    private final String appId;
    private final String appSecret;
    private final Set<String> tokens = new HashSet<>();
    private final Map<String, JsonObject> pages = new HashMap<>();

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1], Paths.get(args[2]), Arrays.copyOfRange(args, 3, args.length));
    }

    /** Starts on 127.0.0.1 at the port (0 for a free one), serving the array of pages in the data file. */
    public static HttpServer start(int port, String app, Path data, String... userTokens) throws IOException {
        String[] part = app.split(":", 2);
        GraphServer graph = new GraphServer(part[0], part[1]);
        graph.tokens.addAll(List.of(userTokens));
        for (JsonElement page : JsonParser.parseString(Files.readString(data)).getAsJsonArray()) {
            graph.pages.put(page.getAsJsonObject().get("id").getAsString(), page.getAsJsonObject());
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", graph::handle);
        server.start();
        return server;
    }

    private GraphServer(String appId, String appSecret) {
        this.appId = appId;
        this.appSecret = appSecret;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
        if (path.length == 2 && path[0].equals("oauth") && path[1].equals("access_token")) {
            if (!appId.equals(query.get("client_id")) || !appSecret.equals(query.get("client_secret"))
                    || !"client_credentials".equals(query.get("grant_type"))) {
                answer(exchange, 400, error("Error validating client secret.", 1));
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            JsonObject json = new JsonObject();
            json.addProperty("access_token", token);
            json.addProperty("token_type", "bearer");
            answer(exchange, 200, json);
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String token = query.getOrDefault("access_token",
                authorization == null ? null : authorization.replaceFirst("^\\S+\\s+", ""));
        if (!tokens.contains(token)) {
            answer(exchange, 400, error("Invalid OAuth access token.", 190));
            return;
        }
        JsonObject page = pages.get(path[0]);
        // Only a page id or id/feed is matched, with no version segment. So /v2.12/PAGE/feed,
        // which the Graph API accepts, finds no page named v2.12 here and gets 404.
        if (page == null || path.length > 2 || (path.length == 2 && !path[1].equals("feed"))) {
            answer(exchange, 404, error("Unknown path components: " + exchange.getRequestURI().getPath(), 2500));
            return;
        }
        // Fields are matched by whole name only. The Graph API's nested modifiers, as in
        // comments.summary(true), are not parsed here, so such a string matches no key.
        Set<String> fields = new HashSet<>(List.of(query.getOrDefault("fields", "").split(",")));
        if (path.length == 1) {
            answer(exchange, 200, select(page, fields));
            return;
        }
        int limit = Integer.parseInt(query.getOrDefault("limit", "25"));
        JsonArray data = new JsonArray();
        JsonArray posts = page.has("posts") ? page.getAsJsonArray("posts") : new JsonArray();
        for (int i = 0; i < posts.size() && i < limit; i++) {
            JsonObject post = select(posts.get(i).getAsJsonObject(), fields);
            // Here a summary is attached whenever comments are selected, and all comments come
            // back in one list. The Graph API gives a summary only when asked and pages long
            // comment lists.
            if (post.has("comments")) {
                JsonObject comments = new JsonObject();
                JsonObject summary = new JsonObject();
                summary.addProperty("order", "chronological");
                summary.addProperty("total_count", post.getAsJsonArray("comments").size());
                comments.add("data", post.get("comments"));
                comments.add("summary", summary);
                post.add("comments", comments);
            }
            data.add(post);
        }
        // The feed carries no paging object, unlike the Graph API, so posts past the limit cannot
        // be reached.
        JsonObject feed = new JsonObject();
        feed.add("data", data);
        answer(exchange, 200, feed);
    }

    /** The id and the asked fields of an object. */
    private static JsonObject select(JsonObject object, Set<String> fields) {
        JsonObject result = new JsonObject();
        for (Map.Entry<String, JsonElement> field : object.entrySet()) {
            if (field.getKey().equals("id") || fields.contains(field.getKey())) {
                result.add(field.getKey(), field.getValue().deepCopy());
            }
        }
        return result;
    }

    private static JsonObject error(String message, int code) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        error.addProperty("type", "OAuthException");
        error.addProperty("code", code);
        JsonObject json = new JsonObject();
        json.add("error", error);
        return json;
    }

    private static void answer(HttpExchange exchange, int code, JsonObject json) throws IOException {
        byte[] data = new Gson().toJson(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.getResponseHeaders().set("facebook-api-version", "v2.12");
        exchange.sendResponseHeaders(code, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}
