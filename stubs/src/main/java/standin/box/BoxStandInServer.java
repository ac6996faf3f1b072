// Stand-in for Box's cloud API, not Box itself: a small HTTP server on 127.0.0.1 that answers the
// requests the Box Java SDK 2.58.0 sends for the connector (OAuth token, users, memberships, folders,
// files, collaborations, metadata, admin_logs events) plus the changes used to make events (upload,
// new version, rename/move, delete, new folder, new collaboration), from a JSON data file.
// Usage: java standin.box.BoxStandInServer <data.json> [port]   (port 8765 by default, 0 = any free)
package standin.box;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BoxStandInServer {
    public static final int DEFAULT_PORT = 8765;

    private final BoxData data;
    private final BoxTokens tokens;
    private final HttpServer server;
    private final ExecutorService executor;
    private volatile boolean verbose;

    private record Reply(int status, String contentType, byte[] body) { }

    private record Actor(BoxData.User user, BoxData.User via) { }

    private BoxStandInServer(BoxData data, int port) throws IOException {
        this.data = data;
        this.tokens = new BoxTokens(data);
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        this.executor = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "box-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Loads the data file and serves it on 127.0.0.1:port (0 = any free port). */
    public static BoxStandInServer start(Path dataFile, int port) throws IOException {
        BoxStandInServer s = new BoxStandInServer(BoxData.load(dataFile), port);
        s.server.start();
        return s;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The value for the connector's system property box.api.url: "http://127.0.0.1:<port>/". */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1 || args.length > 2) {
            System.err.println("Usage: java standin.box.BoxStandInServer <data.json> [port]  (default port "
                + DEFAULT_PORT + ")");
            System.exit(2);
        }
        BoxStandInServer s = start(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT);
        s.verbose = true;
        System.out.println("Box API stand-in (not Box) serving " + args[0] + " at " + s.getUrl()
            + "  (API " + s.getUrl() + "2.0/, token " + s.getUrl() + "oauth2/token, uploads " + s.getUrl() + "api/2.0/)");
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (data) {
                reply = route(ex, body);
            }
        } catch (ApiError e) {
            reply = json(e.status, e.body);
        } catch (RuntimeException e) {
            e.printStackTrace(); // a bug of this stand-in: Box would not answer 500 here
            reply = json(500, ApiError.api(500, "internal_server_error", String.valueOf(e)).body);
        }
        if (verbose) {
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + reply.status());
        }
        try {
            if (reply.status() == 401) {
                ex.getResponseHeaders().add("WWW-Authenticate", "Bearer realm=\"Service\", error=\"invalid_token\"");
            }
            if (reply.contentType() != null) {
                ex.getResponseHeaders().add("Content-Type", reply.contentType());
            }
            boolean empty = reply.body().length == 0;
            ex.sendResponseHeaders(reply.status(), empty ? -1 : reply.body().length);
            if (!empty) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(reply.body());
                }
            }
        } finally {
            ex.close();
        }
    }

    private static Reply json(int status, JsonValue body) {
        return new Reply(status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> map = new HashMap<>();
        for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) {
                map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static JsonObject jsonBody(byte[] body) {
        try {
            return Json.parse(new String(body, StandardCharsets.UTF_8)).asObject();
        } catch (RuntimeException e) {
            throw ApiError.badRequest("bad_request", "The body must be a JSON object");
        }
    }

    /**
     * multipart/form-data parts by name: {filename or null, bytes}. Bytes are kept as they are by
     * reading the body as ISO-8859-1.
     */
    private static Map<String, Object[]> multipart(String contentType, byte[] body) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (!b.find()) {
            throw ApiError.badRequest("bad_request", "A multipart/form-data body is required");
        }
        Map<String, Object[]> parts = new HashMap<>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("(\r\n)?--" + Pattern.quote(b.group(1)))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0) {
                continue;
            }
            String headers = part.substring(0, end);
            Matcher name = Pattern.compile("(?i)content-disposition:[^\r\n]*?[; ]name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                String fileName = !file.find() ? null : file.group(1).contains("%") // the SDK URL-encodes it
                    ? URLDecoder.decode(file.group(1), StandardCharsets.UTF_8) : file.group(1);
                parts.put(name.group(1), new Object[] {fileName,
                    part.substring(end + 4).getBytes(StandardCharsets.ISO_8859_1)});
            }
        }
        return parts;
    }

    private static Set<String> fields(Map<String, String> q) {
        String f = q.get("fields");
        return f == null || f.isBlank() ? null : new LinkedHashSet<>(Arrays.asList(f.split("\\s*,\\s*")));
    }

    private static int number(Map<String, String> q, String name, int dflt, int max) {
        try {
            return Math.max(0, Math.min(max, Integer.parseInt(q.getOrDefault(name, Integer.toString(dflt)))));
        } catch (NumberFormatException e) {
            throw ApiError.badRequest("bad_request", "Invalid value for " + name);
        }
    }

    /** offset/limit paging as Box answers it: {total_count, entries, offset, limit}. */
    private static JsonObject page(List<JsonObject> all, Map<String, String> q, int dfltLimit, int maxLimit) {
        int offset = number(q, "offset", 0, Integer.MAX_VALUE);
        int limit = number(q, "limit", dfltLimit, maxLimit);
        JsonArray entries = new JsonArray();
        all.stream().skip(offset).limit(limit).forEach(entries::add);
        return Json.object().add("total_count", all.size()).add("entries", entries).add("offset", offset)
            .add("limit", limit);
    }

    private Actor authenticate(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String userId = auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7) ? tokens.userOf(auth.substring(7).trim())
            : null;
        if (userId == null) {
            throw ApiError.unauthorized();
        }
        BoxData.User caller = data.users.get(userId);
        String asUser = ex.getRequestHeaders().getFirst("As-User");
        if (asUser == null || asUser.isBlank() || asUser.trim().equals(caller.id)) {
            return new Actor(caller, null);
        }
        BoxData.User target = data.users.get(asUser.trim());
        if (!data.isAdmin(caller) || target == null) {
            throw ApiError.forbidden();
        }
        return new Actor(target, caller);
    }

    // ---------------------------------------------------------------- routes

    private Reply route(HttpExchange ex, byte[] body) {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
        if (path.startsWith("/api/2.0/")) {
            path = path.substring(4); // the upload host's prefix, served on the same port
        }
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        if (path.equals("/oauth2/token") && method.equals("POST")) {
            return json(200, tokens.grant(form(new String(body, StandardCharsets.UTF_8)), getUrl() + "oauth2/token"));
        }
        if (!path.startsWith("/2.0/")) {
            throw ApiError.notFound();
        }
        Actor a = authenticate(ex);
        BoxData.User me = a.user();
        String[] p = path.substring(5).split("/");
        String what = method + " " + p[0] + "/" + (p.length > 1 ? (p[1].equals("content") ? p[1] : "{id}") : "")
            + (p.length > 2 ? "/" + p[2] : "") + (p.length > 3 ? "/..." : "");
        String id = p.length > 1 ? p[1] : null;
        switch (what) {
            case "GET users/":
                if (!data.isAdmin(me)) {
                    throw ApiError.forbidden();
                }
                String term = q.getOrDefault("filter_term", "").toLowerCase();
                List<JsonObject> users = data.users.values().stream()
                    .filter(u -> u.login.toLowerCase().startsWith(term) || u.name.toLowerCase().startsWith(term))
                    .map(u -> BoxData.select(data.userJson(u), fields(q))).toList();
                return json(200, page(users, q, 100, 1000));
            case "GET users/{id}/memberships":
                BoxData.User u = data.users.get(id);
                if (!data.isAdmin(me) && !me.id.equals(id)) {
                    throw ApiError.forbidden();
                } else if (u == null) {
                    throw ApiError.notFound();
                }
                // Every membership is reported with role "member" in this stub, while Box also
                // reports "admin" for group admins.
                List<JsonObject> memberships = data.groups.values().stream().filter(g -> g.members.contains(u.id))
                    .map(g -> Json.object().add("type", "group_membership").add("id", g.id + "0" + u.id)
                        .add("user", data.miniUser(u.id)).add("group", data.miniGroup(g)).add("role", "member"))
                    .toList();
                return json(200, page(memberships, q, 100, 1000));
            case "GET folders/{id}":
                return json(200, BoxData.select(id.equals(BoxData.ROOT) ? data.rootJson(me.id)
                    : data.itemJson(data.visible(me, id, true), me.id), fields(q)));
            case "GET folders/{id}/items":
                if (!id.equals(BoxData.ROOT)) {
                    data.visible(me, id, true);
                }
                Set<String> itemFields = fields(q) == null ? Set.of("name") : fields(q);
                List<JsonObject> children = data.children(me.id, id).stream()
                    .map(it -> BoxData.select(data.itemJson(it, me.id), itemFields)).toList();
                return json(200, page(children, q, 100, 1000));
            case "GET folders/{id}/collaborations":
                if (!id.equals(BoxData.ROOT)) {
                    data.visible(me, id, true);
                }
                List<JsonObject> collabs = data.collabs.values().stream().filter(c -> c.folder.equals(id))
                    .map(data::collabJson).toList();
                return json(200, page(collabs, Map.of(), 100, 1000));
            case "POST folders/":
                return json(201, data.itemJson(data.create(me, a.via(), true, jsonBody(body), null, new byte[0]), me.id));
            case "PUT folders/{id}":
            case "PUT files/{id}":
                boolean folder = p[0].equals("folders");
                return json(200, data.itemJson(data.update(me, a.via(), id, folder, jsonBody(body)), me.id));
            case "DELETE folders/{id}":
            case "DELETE files/{id}":
                data.delete(me, a.via(), id, p[0].equals("folders"), "true".equals(q.get("recursive")));
                return new Reply(204, null, new byte[0]);
            case "GET files/{id}":
                return json(200, BoxData.select(data.itemJson(data.visible(me, id, false), me.id), fields(q)));
            case "GET files/{id}/content":
                BoxData.Item file = data.visible(me, id, false);
                if (!BoxData.canDownload(data.role(me.id, file))) {
                    throw ApiError.forbidden();
                }
                // The file bytes come back directly with 200 in this stub, while Box answers the
                // content request with a redirect to a download URL.
                return new Reply(200, "application/octet-stream", file.content);
            case "GET files/{id}/metadata":
                return json(200, data.metadataJson(data.visible(me, id, false)));
            case "POST files/content":
            case "POST files/{id}/content":
                Map<String, Object[]> parts = multipart(ex.getRequestHeaders().getFirst("Content-Type"), body);
                Object[] filePart = parts.get("file");
                if (filePart == null) {
                    throw ApiError.badRequest("bad_request", "The multipart body needs a 'file' part");
                }
                JsonObject attributes = parts.containsKey("attributes")
                    ? jsonBody((byte[]) parts.get("attributes")[1]) : new JsonObject();
                BoxData.Item uploaded = id.equals("content")
                    ? data.create(me, a.via(), false, attributes, (String) filePart[0], (byte[]) filePart[1])
                    : data.newVersion(me, a.via(), id, attributes, (byte[]) filePart[1]);
                return json(id.equals("content") ? 201 : 200, Json.object().add("total_count", 1)
                    .add("entries", Json.array().add(data.itemJson(uploaded, me.id))));
            case "POST collaborations/":
                return json(201, data.collabJson(data.collaborate(me, a.via(), jsonBody(body))));
            case "GET events/":
                // Any stream_type other than admin_logs gets a 400 here, while Box's events
                // endpoint also serves other streams such as all, changes and sync.
                if (!"admin_logs".equals(q.get("stream_type"))) {
                    throw ApiError.badRequest("bad_request", "Only stream_type=admin_logs is served by this stand-in");
                } else if (!data.isAdmin(me)) {
                    throw ApiError.forbidden();
                }
                return json(200, data.events(q));
            default:
                throw ApiError.notFound();
        }
    }
}
