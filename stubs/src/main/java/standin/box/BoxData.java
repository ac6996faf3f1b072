// Stand-in for Box's cloud API, not Box itself: the in-memory enterprise that BoxStandInServer
// serves (users, groups, folders, files, collaborations, apps, admin_logs events), loaded from a
// JSON data file, with Box's access rules and the item JSON the Box Java SDK parses.
package standin.box;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Holds one Box enterprise in memory, read once from a JSON file by load. The role method decides
 * who may see or change an item by walking up its parent folders, looking for ownership and
 * accepted collaborations. The item, user and collaboration JSON is built in the shapes the Box
 * Java SDK parses. Each change checks that role, edits the maps and appends an admin_logs event,
 * which events() pages out. Changes are never written back to the file.
 */
final class BoxData {
    static final String ROOT = "0";
    private static final DateTimeFormatter BOX_DATE =
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX").withZone(ZoneOffset.UTC);
    /** Box's collaboration roles, weakest first. */
    private static final List<String> ROLES = List.of("uploader", "previewer", "previewer uploader", "viewer",
        "viewer uploader", "editor", "co-owner", "owner");

    static final class User { String id, login, name, status, role; long spaceUsed; }
    static final class Group { String id, name; final List<String> members = new ArrayList<>(); }
    static final class Item {
        boolean folder;
        String id, name, parent, owner, createdBy, modifiedBy, description;
        List<String> tags = new ArrayList<>();
        byte[] content = new byte[0];
        JsonObject sharedLink;
        JsonArray metadata = new JsonArray();
        Instant createdAt, modifiedAt;
        int version = 1;
        long seq;
    }
    static final class Collab { String id, folder, user, group, role, status, createdBy; Instant createdAt; }
    static final class App { String clientId, clientSecret; final Map<String, PublicKey> keys = new HashMap<>(); }
    record Event(long position, String type, Instant at, JsonObject json) { }

    String enterpriseId, enterpriseName;
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Group> groups = new LinkedHashMap<>();
    final Map<String, Item> items = new LinkedHashMap<>();
    final Map<String, Collab> collabs = new LinkedHashMap<>();
    final Map<String, App> apps = new LinkedHashMap<>();
    /** Refresh tokens written in the data file: token -> {user id, client id}. */
    final Map<String, String[]> refreshTokens = new HashMap<>();
    final List<Event> events = new ArrayList<>();
    private long lastId;

    // ---------------------------------------------------------------- loading

    static BoxData load(Path file) throws IOException {
        JsonObject root = Json.parse(Files.readString(file, StandardCharsets.UTF_8)).asObject();
        BoxData d = new BoxData();
        Instant loaded = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        d.enterpriseId = str(obj(root, "enterprise"), "id", "1");
        d.enterpriseName = str(obj(root, "enterprise"), "name", "Enterprise");
        for (JsonValue v : arr(root, "apps")) {
            App a = new App();
            a.clientId = str(v.asObject(), "client_id", null);
            a.clientSecret = str(v.asObject(), "client_secret", null);
            obj(v.asObject(), "public_keys").forEach(k -> a.keys.put(k.getName(), publicKey(k.getValue())));
            d.apps.put(a.clientId, a);
        }
        for (JsonValue v : arr(root, "refresh_tokens")) {
            JsonObject t = v.asObject();
            d.refreshTokens.put(str(t, "token", null), new String[] {str(t, "user", null), str(t, "client_id", null)});
        }
        for (JsonValue v : arr(root, "users")) {
            JsonObject o = v.asObject();
            User u = new User();
            u.id = d.id(o);
            u.login = str(o, "login", u.id);
            u.name = str(o, "name", u.login);
            u.status = str(o, "status", "active");
            u.role = str(o, "role", "user");
            u.spaceUsed = Long.parseLong(str(o, "space_used", "-1"));
            d.users.put(u.id, u);
        }
        for (JsonValue v : arr(root, "groups")) {
            Group g = new Group();
            g.id = d.id(v.asObject());
            g.name = str(v.asObject(), "name", g.id);
            arr(v.asObject(), "members").forEach(m -> g.members.add(m.asString()));
            d.groups.put(g.id, g);
        }
        for (String kind : new String[] {"folders", "files"}) { // folders first: an item may inherit its folder's owner
            for (JsonValue v : arr(root, kind)) {
                JsonObject o = v.asObject();
                Item it = new Item();
                it.folder = kind.equals("folders");
                it.id = d.id(o);
                it.name = str(o, "name", it.id);
                it.parent = str(o, "parent", ROOT);
                it.owner = str(o, "owner", d.items.containsKey(it.parent) ? d.items.get(it.parent).owner : null);
                it.createdBy = str(o, "created_by", it.owner);
                it.modifiedBy = it.createdBy;
                it.description = str(o, "description", "");
                arr(o, "tags").forEach(t -> it.tags.add(t.asString()));
                it.content = str(o, "content", "").getBytes(StandardCharsets.UTF_8);
                it.sharedLink = o.get("shared_link") != null && o.get("shared_link").isObject()
                    ? o.get("shared_link").asObject() : null;
                it.metadata = arr(o, "metadata");
                it.createdAt = date(o, "created_at", loaded);
                it.modifiedAt = date(o, "modified_at", it.createdAt);
                d.items.put(it.id, it);
            }
        }
        for (JsonValue v : arr(root, "collaborations")) {
            JsonObject o = v.asObject();
            Collab c = new Collab();
            c.id = d.id(o);
            c.folder = str(o, "folder", null);
            c.user = str(o, "user", null);
            c.group = str(o, "group", null);
            c.role = str(o, "role", "viewer");
            c.status = str(o, "status", "accepted");
            c.createdBy = d.items.containsKey(c.folder) ? d.items.get(c.folder).owner : null;
            c.createdAt = date(o, "created_at", loaded);
            d.collabs.put(c.id, c);
        }
        return d;
    }

    private String id(JsonObject o) {
        String id = str(o, "id", null);
        if (id != null && id.matches("\\d{1,18}")) {
            lastId = Math.max(lastId, Long.parseLong(id)); // new items get ids above every id of the file
        }
        return id;
    }

    private String newId() {
        return Long.toString(++lastId);
    }

    private static PublicKey publicKey(JsonValue pem) {
        String text = pem.isArray() ? String.join("\n", pem.asArray().values().stream().map(JsonValue::asString).toList())
            : pem.asString();
        try {
            byte[] der = Base64.getDecoder().decode(text.replaceAll("-----[A-Z ]+-----|\\s", ""));
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
        } catch (Exception e) {
            throw new IllegalArgumentException("Not an RSA public key in PEM ('BEGIN PUBLIC KEY'): " + text, e);
        }
    }

    // ---------------------------------------------------------------- JSON and date helpers

    static String str(JsonObject o, String name, String dflt) {
        JsonValue v = o == null ? null : o.get(name);
        return v == null || v.isNull() ? dflt : v.isString() ? v.asString() : v.toString();
    }

    static JsonObject obj(JsonObject o, String name) {
        JsonValue v = o == null ? null : o.get(name);
        return v == null || !v.isObject() ? new JsonObject() : v.asObject();
    }

    static JsonArray arr(JsonObject o, String name) {
        JsonValue v = o == null ? null : o.get(name);
        return v == null || !v.isArray() ? new JsonArray() : v.asArray();
    }

    private static Instant date(JsonObject o, String name, Instant dflt) {
        String s = str(o, name, null);
        return s == null ? dflt : parseDate(s);
    }

    /** Box's dates ("2024-01-15T10:00:00-08:00", "...Z", "-08", with or without millis) and plain days. */
    static Instant parseDate(String s) {
        try {
            return s.length() == 10 ? LocalDate.parse(s).atStartOfDay(ZoneOffset.UTC).toInstant()
                : OffsetDateTime.parse(s.replaceAll("([+-]\\d\\d)$", "$1:00")).toInstant();
        } catch (RuntimeException e) {
            throw ApiError.badRequest("bad_request", "Invalid date: " + s);
        }
    }

    static JsonValue date(Instant t) {
        return t == null ? Json.NULL : Json.value(BOX_DATE.format(t));
    }

    static String sha1(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- access rules

    boolean isAdmin(User u) {
        return u != null && ("admin".equals(u.role) || "coadmin".equals(u.role));
    }

    User userByIdOrLogin(String s) {
        return users.values().stream().filter(u -> u.id.equals(s) || u.login.equalsIgnoreCase(s)).findFirst().orElse(null);
    }

    Item parentOf(Item it) {
        return it.parent.equals(ROOT) ? null : items.get(it.parent);
    }

    /**
     * The user's role on an item: "owner" when the user owns it or a folder above it, else the
     * strongest accepted collaboration (direct or through a group) on it or a folder above it;
     * null when the user cannot reach it.
     */
    String role(String userId, Item it) {
        String best = null;
        for (Item f = it; f != null; f = parentOf(f)) {
            if (userId.equals(f.owner)) {
                return "owner";
            }
            for (Collab c : collabs.values()) {
                Group g = c.group == null ? null : groups.get(c.group);
                if (c.folder.equals(f.id) && "accepted".equals(c.status) && rank(c.role) > rank(best)
                    && (userId.equals(c.user) || (g != null && g.members.contains(userId)))) {
                    best = c.role;
                }
            }
        }
        return best;
    }

    private static int rank(String role) {
        return role == null ? -1 : ROLES.indexOf(role);
    }

    static boolean canDownload(String role) {
        return rank(role) >= rank("viewer");
    }

    static boolean canWrite(String role) {
        return rank(role) >= rank("editor");
    }

    static boolean canUpload(String role) {
        return canWrite(role) || (role != null && role.contains("uploader"));
    }

    /** The item of that kind that the user reaches; 404 otherwise, as Box answers. */
    Item visible(User user, String id, boolean folder) {
        Item it = items.get(id);
        if (it == null || it.folder != folder || role(user.id, it) == null) {
            throw ApiError.notFound();
        }
        return it;
    }

    /** The parent as the user sees it: a parent folder the user cannot reach shows as the root. */
    String viewParent(String userId, Item it) {
        Item p = parentOf(it);
        return p != null && role(userId, p) != null ? p.id : ROOT;
    }

    /** A folder's items as the user sees them, folders first, then by name; "0" is the user's own root. */
    List<Item> children(String userId, String folderId) {
        List<Item> list = new ArrayList<>();
        for (Item it : items.values()) {
            if (folderId.equals(ROOT) ? role(userId, it) != null && viewParent(userId, it).equals(ROOT)
                : it.parent.equals(folderId)) {
                list.add(it);
            }
        }
        list.sort(Comparator.comparing((Item it) -> !it.folder).thenComparing(it -> it.name.toLowerCase())
            .thenComparing(it -> it.id));
        return list;
    }

    long size(Item it) {
        return it.folder ? items.values().stream().filter(c -> c.parent.equals(it.id)).mapToLong(this::size).sum()
            : it.content.length;
    }

    // ---------------------------------------------------------------- JSON of resources

    JsonValue miniUser(String id) {
        User u = id == null ? null : users.get(id);
        return u == null ? Json.NULL
            : Json.object().add("type", "user").add("id", u.id).add("name", u.name).add("login", u.login);
    }

    JsonObject miniFolder(String id) {
        Item f = items.get(id);
        return f == null ? Json.object().add("type", "folder").add("id", ROOT).add("sequence_id", Json.NULL)
            .add("etag", Json.NULL).add("name", "All Files")
            : Json.object().add("type", "folder").add("id", f.id).add("sequence_id", Long.toString(f.seq))
            .add("etag", Long.toString(f.seq)).add("name", f.name);
    }

    JsonObject miniGroup(Group g) {
        return Json.object().add("type", "group").add("id", g.id).add("name", g.name).add("group_type", "managed_group");
    }

    JsonObject userJson(User u) {
        long used = u.spaceUsed >= 0 ? u.spaceUsed
            : items.values().stream().filter(i -> !i.folder && u.id.equals(i.owner)).mapToLong(i -> i.content.length).sum();
        // space_amount and max_upload_size are the same fixed numbers for every user in this stub,
        // unlike Box, which reports each account's own quota and upload limit.
        return miniUser(u.id).asObject().add("status", u.status).add("role", u.role).add("space_amount", 10737418240L)
            .add("space_used", used).add("max_upload_size", 5368709120L).add("language", "en").add("timezone", "UTC")
            .add("enterprise", Json.object().add("type", "enterprise").add("id", enterpriseId).add("name", enterpriseName));
    }

    /** From "All Files" down to the parent, through the folders the viewer reaches. */
    JsonObject pathJson(String viewer, Item it) {
        List<JsonObject> chain = new ArrayList<>();
        for (String id = it == null ? null : viewParent(viewer, it); id != null; ) {
            chain.add(0, miniFolder(id));
            id = id.equals(ROOT) ? null : viewParent(viewer, items.get(id));
        }
        JsonArray entries = new JsonArray();
        chain.forEach(entries::add);
        return Json.object().add("total_count", entries.size()).add("entries", entries);
    }

    JsonObject permissions(boolean folder, String role) {
        boolean write = canWrite(role);
        JsonObject p = Json.object().add("can_download", canDownload(role)).add("can_upload", canUpload(role))
            .add("can_rename", write).add("can_delete", write).add("can_share", write).add("can_set_share_access", write);
        return folder ? p.add("can_invite_collaborator", write)
            : p.add("can_preview", role != null && !role.equals("uploader")).add("can_comment", canDownload(role));
    }

    /** Full item JSON as the viewer sees it (parent, path and permissions depend on the viewer). */
    JsonObject itemJson(Item it, String viewer) {
        JsonObject o = Json.object().add("type", it.folder ? "folder" : "file").add("id", it.id);
        if (!it.folder) {
            // The version id here is the file id, then "00", then the version number, unlike Box,
            // which gives each file version an id of its own.
            o.add("file_version", Json.object().add("type", "file_version").add("id", it.id + "00" + it.version)
                .add("sha1", sha1(it.content)));
        }
        o.add("sequence_id", Long.toString(it.seq)).add("etag", Long.toString(it.seq)).add("name", it.name);
        if (!it.folder) {
            o.add("sha1", sha1(it.content)).add("extension", it.name.replaceAll("^.*?(\\.([^.]*))?$", "$2"))
                .add("version_number", Integer.toString(it.version));
        }
        JsonObject link = null;
        if (it.sharedLink != null) { // the data gives url, download_url, vanity_url, access
            String access = str(it.sharedLink, "access", "open");
            // In this stub download_count and preview_count are always 0 and is_password_enabled
            // is always false, whatever the data gives, unlike Box, which counts real downloads
            // and previews and reports a password when one is set.
            link = new JsonObject(it.sharedLink).set("access", access).set("effective_access", access)
                .set("is_password_enabled", false).set("download_count", 0).set("preview_count", 0)
                .set("permissions", Json.object().add("can_download", true).add("can_preview", true));
        }
        JsonArray tags = new JsonArray();
        it.tags.forEach(tags::add);
        // trashed_at and purged_at are always null and item_status is always "active" here,
        // because delete drops items outright instead of moving them to the trash as Box does.
        o.add("description", it.description).add("size", size(it)).add("path_collection", pathJson(viewer, it))
            .add("created_at", date(it.createdAt)).add("modified_at", date(it.modifiedAt))
            .add("trashed_at", Json.NULL).add("purged_at", Json.NULL)
            .add("content_created_at", date(it.createdAt)).add("content_modified_at", date(it.modifiedAt))
            .add("created_by", miniUser(it.createdBy)).add("modified_by", miniUser(it.modifiedBy))
            .add("owned_by", miniUser(it.owner)).add("shared_link", link == null ? Json.NULL : link)
            .add("parent", miniFolder(viewParent(viewer, it))).add("item_status", "active").add("tags", tags)
            .add("permissions", permissions(it.folder, role(viewer, it)))
            .add("has_collaborations", it.folder && collabs.values().stream().anyMatch(c -> c.folder.equals(it.id)));
        return o;
    }

    /** The user's root folder "0", "All Files". */
    JsonObject rootJson(String viewer) {
        return miniFolder(ROOT).add("description", "").add("size", children(viewer, ROOT).stream().mapToLong(this::size).sum())
            .add("path_collection", pathJson(viewer, null)).add("created_at", Json.NULL).add("modified_at", Json.NULL)
            .add("trashed_at", Json.NULL).add("owned_by", miniUser(viewer)).add("shared_link", Json.NULL)
            .add("parent", Json.NULL).add("item_status", "active").add("tags", new JsonArray())
            .add("permissions", permissions(true, "owner")).add("has_collaborations", false);
    }

    /** Keeps type, id, etag and sequence_id plus the asked fields, as Box does for ?fields=. */
    static JsonObject select(JsonObject full, Set<String> fields) {
        if (fields == null) {
            return full;
        }
        JsonObject o = new JsonObject();
        for (JsonObject.Member m : full) {
            if (Set.of("type", "id", "etag", "sequence_id").contains(m.getName()) || fields.contains(m.getName())) {
                o.add(m.getName(), m.getValue());
            }
        }
        return o;
    }

    JsonValue collaboratorJson(Collab c) {
        return c.group != null && groups.containsKey(c.group) ? miniGroup(groups.get(c.group)) : miniUser(c.user);
    }

    JsonObject collabJson(Collab c) {
        return Json.object().add("type", "collaboration").add("id", c.id).add("created_by", miniUser(c.createdBy))
            .add("created_at", date(c.createdAt)).add("modified_at", date(c.createdAt)).add("expires_at", Json.NULL)
            .add("status", c.status).add("accessible_by", collaboratorJson(c)).add("role", c.role)
            .add("acknowledged_at", "accepted".equals(c.status) ? date(c.createdAt) : Json.NULL)
            .add("item", miniFolder(c.folder));
    }

    /** GET /files/{id}/metadata: each template instance with its "$" keys and its fields. */
    JsonObject metadataJson(Item it) {
        JsonArray entries = new JsonArray();
        for (JsonValue v : it.metadata) {
            String template = str(v.asObject(), "template", "properties");
            String scope = str(v.asObject(), "scope", "enterprise");
            String uuid = UUID.nameUUIDFromBytes((it.id + "/" + scope + "/" + template).getBytes(StandardCharsets.UTF_8))
                .toString();
            // $typeVersion and $version are always 0 in this stub, unlike Box, which raises
            // $version each time an instance is updated.
            JsonObject e = Json.object().add("$canEdit", true).add("$id", uuid).add("$parent", "file_" + it.id)
                .add("$scope", scope.equals("enterprise") ? "enterprise_" + enterpriseId : scope)
                .add("$template", template).add("$type", template + "-" + uuid.substring(0, 8))
                .add("$typeVersion", 0).add("$version", 0);
            obj(v.asObject(), "fields").forEach(f -> e.add(f.getName(), f.getValue()));
            entries.add(e);
        }
        return Json.object().add("entries", entries).add("limit", 100);
    }

    // ---------------------------------------------------------------- changes, each recorded as an admin_logs event

    private Item folderFor(User actor, String folderId, boolean upload) {
        if (folderId == null || folderId.equals(ROOT)) {
            if (folderId == null) {
                throw ApiError.badRequest("bad_request", "parent.id is required");
            }
            return null;
        }
        Item f = visible(actor, folderId, true);
        if (upload ? !canUpload(role(actor.id, f)) : !canWrite(role(actor.id, f))) {
            throw ApiError.forbidden();
        }
        return f;
    }

    private Item writable(User actor, String id, boolean folder) {
        Item it = visible(actor, id, folder);
        if (!canWrite(role(actor.id, it))) {
            throw ApiError.forbidden();
        }
        return it;
    }

    private void checkName(User actor, String parentId, String name, Item self) {
        if (name == null || name.isBlank() || name.contains("/") || name.contains("\\")) {
            throw ApiError.badRequest("item_name_invalid", "Item name invalid");
        }
        for (Item it : items.values()) {
            if (it != self && it.parent.equals(parentId) && it.name.equalsIgnoreCase(name)
                && (!parentId.equals(ROOT) || actor.id.equals(it.owner))) {
                throw ApiError.api(409, "item_name_in_use", "Item with the same name already exists");
            }
        }
    }

    private void touch(Item it, User actor) {
        it.seq++;
        it.modifiedAt = Instant.now();
        it.modifiedBy = actor.id;
    }

    /**
     * A new file (upload: attributes {name, parent:{id}}) or folder ({name, parent:{id}}). It is
     * owned by the owner of its folder, as in Box; Box's admin_logs name both UPLOAD (ITEM_CREATE
     * belongs to the user event stream).
     */
    Item create(User actor, User via, boolean folder, JsonObject attributes, String fileName, byte[] data) {
        String parentId = str(obj(attributes, "parent"), "id", null);
        Item parent = folderFor(actor, parentId, true);
        Item it = new Item();
        it.folder = folder;
        it.name = str(attributes, "name", fileName);
        checkName(actor, parentId, it.name, null);
        it.id = newId();
        it.parent = parentId;
        it.owner = parent == null ? actor.id : parent.owner;
        it.createdBy = actor.id;
        it.modifiedBy = actor.id;
        it.description = str(attributes, "description", "");
        it.content = data;
        it.createdAt = Instant.now();
        it.modifiedAt = it.createdAt;
        items.put(it.id, it);
        event("UPLOAD", it, actor, via, null);
        return it;
    }

    /** A new version of a file's content: admin_logs EDIT ("an item was edited"). */
    Item newVersion(User actor, User via, String id, JsonObject attributes, byte[] data) {
        Item it = visible(actor, id, false);
        if (!canUpload(role(actor.id, it))) {
            throw ApiError.forbidden();
        }
        String name = str(attributes, "name", it.name);
        checkName(actor, it.parent, name, it);
        it.name = name;
        it.content = data;
        it.version++;
        touch(it, actor);
        event("EDIT", it, actor, via, null);
        return it;
    }

    /** PUT {name}, {parent:{id}}, {description}, {tags}: RENAME and/or MOVE events. */
    Item update(User actor, User via, String id, boolean folder, JsonObject body) {
        Item it = writable(actor, id, folder);
        String name = str(body, "name", it.name);
        String parentId = str(obj(body, "parent"), "id", it.parent);
        boolean renamed = !name.equals(it.name);
        boolean moved = !parentId.equals(it.parent);
        for (Item f = moved ? folderFor(actor, parentId, false) : null; f != null; f = parentOf(f)) {
            if (f == it) {
                throw ApiError.badRequest("bad_request", "A folder cannot be moved into itself or its own subfolder");
            }
        }
        checkName(actor, parentId, name, it);
        it.description = str(body, "description", it.description);
        if (body.get("tags") != null) {
            it.tags = new ArrayList<>(arr(body, "tags").values().stream().map(JsonValue::asString).toList());
        }
        it.name = name;
        it.parent = parentId;
        touch(it, actor);
        if (renamed) {
            event("RENAME", it, actor, via, null);
        }
        if (moved) {
            event("MOVE", it, actor, via, null);
        }
        return it;
    }

    /** DELETE (a folder with items only with ?recursive=true): one DELETE event for the item. */
    void delete(User actor, User via, String id, boolean folder, boolean recursive) {
        Item it = writable(actor, id, folder);
        if (!recursive && items.values().stream().anyMatch(c -> c.parent.equals(id))) {
            throw ApiError.badRequest("folder_not_empty", "Cannot delete - folder not empty");
        }
        event("DELETE", it, actor, via, null);
        // Box's DELETE moves an item to the trash, from which it can be restored. This stub
        // removes the item, everything below it and the collaborations on those folders at once.
        removeTree(it);
    }

    private void removeTree(Item it) {
        items.remove(it.id);
        collabs.values().removeIf(c -> c.folder.equals(it.id));
        new ArrayList<>(items.values()).stream().filter(c -> c.parent.equals(it.id)).forEach(this::removeTree);
    }

    /** POST /collaborations {item:{type folder, id}, accessible_by:{type user|group, id or login}, role}. */
    Collab collaborate(User actor, User via, JsonObject body) {
        if (!"folder".equals(str(obj(body, "item"), "type", "folder"))) {
            // Box also allows collaborations on single files. This stub accepts only folders and
            // answers any other item type with 400.
            throw ApiError.badRequest("bad_request", "Only folder collaborations are served by this stand-in");
        }
        Item f = writable(actor, str(obj(body, "item"), "id", ""), true);
        JsonObject by = obj(body, "accessible_by");
        Collab c = new Collab();
        c.role = str(body, "role", "");
        if (rank(c.role) < 0 || c.role.equals("owner")) {
            throw ApiError.badRequest("bad_request", "Invalid role: " + c.role);
        }
        if (str(by, "type", "user").equals("group")) {
            c.group = groups.containsKey(str(by, "id", "")) ? str(by, "id", "") : null;
        } else {
            User u = userByIdOrLogin(str(by, "id", str(by, "login", "")));
            c.user = u == null ? null : u.id;
        }
        if (c.user == null && c.group == null) {
            throw ApiError.notFound();
        }
        for (Collab o : collabs.values()) {
            if (o.folder.equals(f.id) && (c.user != null ? c.user.equals(o.user) : c.group.equals(o.group))) {
                throw ApiError.badRequest("user_already_collaborator", "User is already a collaborator");
            }
        }
        c.id = newId();
        c.folder = f.id;
        c.status = "accepted"; // managed users of the same enterprise are accepted at once
        c.createdBy = actor.id;
        c.createdAt = Instant.now();
        collabs.put(c.id, c);
        event("COLLABORATION_INVITE", f, actor, via, c);
        return c;
    }

    // ---------------------------------------------------------------- admin_logs events

    /**
     * Records an event. Source: file {item_type, item_id, item_name, parent, owned_by}; folder the
     * same plus folder_id and folder_name. created_by is the acting user, action_by the admin
     * behind an As-User header.
     */
    private void event(String type, Item it, User actor, User via, Collab collab) {
        Instant at = Instant.now();
        JsonObject source = Json.object().add("item_type", it.folder ? "folder" : "file").add("item_id", it.id)
            .add("item_name", it.name);
        if (it.folder) {
            source.add("folder_id", it.id).add("folder_name", it.name);
        }
        source.add("parent", miniFolder(it.parent).remove("sequence_id").remove("etag")).add("owned_by", miniUser(it.owner));
        JsonObject e = Json.object().add("type", "event").add("event_id", UUID.randomUUID().toString())
            .add("event_type", type).add("created_at", date(at)).add("created_by", miniUser(actor.id))
            .add("source", source).add("ip_address", "127.0.0.1").add("session_id", Json.NULL)
            .add("additional_details", collab == null ? Json.NULL : Json.object().add("role", collab.role));
        if (collab != null) {
            e.add("accessible_by", collaboratorJson(collab));
        }
        if (via != null) {
            e.add("action_by", miniUser(via.id));
        }
        events.add(new Event(events.size() + 1, type, at, e));
    }

    /**
     * GET /events?stream_type=admin_logs: events after stream_position, created within
     * created_after..created_before (whole seconds, both ends included), of the event_type list,
     * at most limit (500). next_stream_position is the last returned event's position, or the given
     * one when there is none.
     */
    JsonObject events(Map<String, String> q) {
        String given = q.getOrDefault("stream_position", "0");
        long position = given.matches("\\d{1,18}") ? Long.parseLong(given) : 0; // "now" etc.: from the start
        Instant after = q.containsKey("created_after") ? parseDate(q.get("created_after")) : Instant.MIN;
        Instant before = q.containsKey("created_before") ? parseDate(q.get("created_before")) : Instant.MAX;
        Set<String> types = q.containsKey("event_type") ? new HashSet<>(Arrays.asList(q.get("event_type").toUpperCase().split("\\s*,\\s*"))) : null;
        int limit = Math.max(1, Math.min(500, Integer.parseInt(q.getOrDefault("limit", "100"))));
        JsonArray entries = new JsonArray();
        long next = position;
        for (Event e : events) {
            Instant at = e.at().truncatedTo(ChronoUnit.SECONDS);
            if (entries.size() < limit && e.position() > position && !at.isBefore(after) && !at.isAfter(before)
                && (types == null || types.contains(e.type()))) {
                entries.add(e.json());
                next = e.position();
            }
        }
        return Json.object().add("chunk_size", entries.size()).add("next_stream_position", Long.toString(next))
            .add("entries", entries);
    }
}
