/*
 * Describes one unit of recrawl work as a type plus a loose metadata map holding the item id,
 * owner, folder flag and, for event pages, the start time and stream position. Only recrawlType
 * and metadata are marked as Jackson properties and the typed accessors are ignored, so the
 * serialized form is just those two fields. Setters create the map on first use, and getters
 * return null while it is absent. Every static builder routes through buildSignature, which fixes
 * the type, skips null or empty strings and always records the folder flag.
 */
package crawler.common.filesystem;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Strings;

import java.util.HashMap;
import java.util.Map;

public class BoxRecrawlSignature {

    /**
     * Keys into the metadata map; because the map is serialized as a whole, they also appear as
     * the entry names in the serialized form.
     */
    public static final String START_TIME = "start_time";
    public static final String STREAM_POSITION = "stream_position";
    public static final String ITEM_ID = "item_id";
    public static final String OWNER_ID = "owner_id";
    public static final String OWNER_LOGIN = "owner_login";
    public static final String IS_FOLDER = "is_folder";

    @JsonProperty
    private BoxRecrawlType recrawlType;

    /**
     * Holds mixed values: strings for the ids, login, time and position, and a Boolean for the
     * folder flag. Getters cast on read, so a value of another type under a key raises
     * ClassCastException.
     */
    @JsonProperty
    private Map<String, Object> metadata;

    /**
     * Used by buildSignature; leaves metadata null until a setter runs.
     */
    public BoxRecrawlSignature() {

    }

    /**
     * Keeps the caller's map itself rather than a copy, so later setter calls write into that same
     * map.
     */
    public BoxRecrawlSignature(BoxRecrawlType recrawlType, Map<String, Object> metadata) {
        this.recrawlType = recrawlType;
        this.metadata = metadata;
    }

    @JsonIgnore
    public BoxRecrawlType getType() {
        return recrawlType;
    }

    @JsonIgnore
    public void setType(BoxRecrawlType recrawlType) {
        this.recrawlType = recrawlType;
    }

    /**
     * Each setter creates a HashMap on first use, so a signature made with the no-arg constructor
     * can be filled one key at a time.
     */
    public void setStartTime(String startTime) {
        if (this.metadata == null) {
            this.metadata = new HashMap<>();
        }
        this.metadata.put(START_TIME, startTime);
    }

    @JsonIgnore
    public String getStartTime() {
        // Returns null both when no map exists and when the key was never set, for example on item
        // signatures, which are built without a start time.
        if (this.metadata == null) {
            return null;
        }
        return (String) this.metadata.get(START_TIME);
    }

    public void setStreamPosition(String streamPosition) {
        if (this.metadata == null) {
            this.metadata = new HashMap<>();
        }
        this.metadata.put(STREAM_POSITION, streamPosition);
    }

    /**
     * Stored as a Boolean object; isFolder returns null rather than false when the flag was never
     * set.
     */
    public void setIsFolder(Boolean isFolder) {
        if (this.metadata == null) {
            this.metadata = new HashMap<>();
        }
        this.metadata.put(IS_FOLDER, isFolder);
    }

    @JsonIgnore
    public String getStreamPosition() {
        if (this.metadata == null) {
            return null;
        }
        return (String) this.metadata.get(STREAM_POSITION);
    }

    public void setItemId(String itemId) {
        if (this.metadata == null) {
            this.metadata = new HashMap<>();
        }
        this.metadata.put(ITEM_ID, itemId);
    }

    public void setOwnerId(String ownerId) {
        if (this.metadata == null) {
            this.metadata = new HashMap<>();
        }
        this.metadata.put(OWNER_ID, ownerId);
    }

    public void setOwnerLogin(String ownerLogin) {
        if (this.metadata == null) {
            this.metadata = new HashMap<>();
        }
        this.metadata.put(OWNER_LOGIN, ownerLogin);
    }

    @JsonIgnore
    public String getItemId() {
        if (this.metadata == null) {
            return null;
        }
        return (String) this.metadata.get(ITEM_ID);
    }

    @JsonIgnore
    public String getOwnerId() {
        if (this.metadata == null) {
            return null;
        }
        return (String) this.metadata.get(OWNER_ID);
    }

    @JsonIgnore
    public String getOwnerLogin() {
        if (this.metadata == null) {
            return null;
        }
        return (String) this.metadata.get(OWNER_LOGIN);
    }

    @JsonIgnore
    public Boolean isFolder() {
        if (this.metadata == null) {
            return null;
        }
        return (Boolean) this.metadata.get(IS_FOLDER);
    }

    /**
     * The item builders pass null for start time and stream position, so those two keys never
     * appear in the map.
     */
    public static BoxRecrawlSignature buildItemUploadSignature(String itemId, String ownerId, String ownerLogin, boolean isFolder) {
        return buildSignature(itemId, BoxRecrawlType.ITEM_UPLOAD, null, null, ownerId, ownerLogin, isFolder);
    }

    public static BoxRecrawlSignature buildItemCreateSignature(String itemId, String ownerId, String ownerLogin, boolean isFolder) {
        return buildSignature(itemId, BoxRecrawlType.ITEM_CREATE, null, null, ownerId, ownerLogin, isFolder);
    }

    public static BoxRecrawlSignature buildItemCopySignature(String itemId, String ownerId, String ownerLogin, boolean isFolder) {
        return buildSignature(itemId, BoxRecrawlType.COPY, null, null, ownerId, ownerLogin, isFolder);
    }

    public static BoxRecrawlSignature buildItemRenameSignature(String itemId, String ownerId, String ownerLogin, boolean isFolder) {
        return buildSignature(itemId, BoxRecrawlType.RENAME, null, null, ownerId, ownerLogin, isFolder);
    }

    public static BoxRecrawlSignature buildItemMoveSignature(String itemId, String ownerId, String ownerLogin, boolean isFolder) {
        return buildSignature(itemId, BoxRecrawlType.MOVE, null, null, ownerId, ownerLogin, isFolder);
    }

    /**
     * Has no item id and records isFolder as false; processEventsPage passes null for both owner
     * fields, so only the type, start time, position and folder flag remain.
     */
    public static BoxRecrawlSignature buildPageSignature(String startTime, String streamPosition, String ownerId, String ownerLogin) {
        return buildSignature(null, BoxRecrawlType.EVENTS_PAGE, startTime, streamPosition, ownerId, ownerLogin, false);
    }

    /**
     * Takes no folder flag and always records false.
     */
    public static BoxRecrawlSignature buildItemEditSignature(String itemId, String ownerId, String ownerLogin) {
        return buildSignature(itemId, BoxRecrawlType.ITEM_EDIT, null, null, ownerId, ownerLogin, false);
    }

    public static BoxRecrawlSignature buildItemDeleteSignature(String itemId, String ownerId, String ownerLogin, boolean isFolder) {
        return buildSignature(itemId, BoxRecrawlType.ITEM_DELETE, null, null, ownerId, ownerLogin, isFolder);
    }

    /**
     * The collaboration builders store the folder id as the item id and the collaborator as the
     * owner, and always mark the item as a folder.
     */
    public static BoxRecrawlSignature buildItemCollaborationInvite(String folderId, String collaboratorId, String collaboratorLogin) {
        return buildSignature(folderId, BoxRecrawlType.COLLABORATION_INVITE, null, null, collaboratorId, collaboratorLogin, true);
    }

    public static BoxRecrawlSignature buildItemCollaborationRemove(String folderId, String collaboratorId, String collaboratorLogin) {
        return buildSignature(folderId, BoxRecrawlType.COLLABORATION_REMOVE, null, null, collaboratorId, collaboratorLogin, true);
    }

    public static BoxRecrawlSignature buildItemCollaborationRoleChange(String folderId, String collaboratorId, String collaboratorLogin) {
        return buildSignature(folderId, BoxRecrawlType.COLLABORATION_ROLE_CHANGE, null, null, collaboratorId, collaboratorLogin, true);
    }

    /**
     * Example: buildSignature("123", ITEM_UPLOAD, null, "", "u1", null, false) yields metadata
     * {item_id=123, owner_id=u1, is_folder=false}, because the empty position and the null start
     * time and login are skipped. The folder flag is set unconditionally, so every signature built
     * here has a non-null map.
     */
    public static BoxRecrawlSignature buildSignature(String itemId, BoxRecrawlType type, String startTime, String streamPosition, String ownerId, String ownerLogin, boolean isFolder) {
        BoxRecrawlSignature recrawlSignature = new BoxRecrawlSignature();
        recrawlSignature.setType(type);
        if (!Strings.isNullOrEmpty(itemId)) {
            recrawlSignature.setItemId(itemId);
        }
        if (!Strings.isNullOrEmpty(startTime)) {
            recrawlSignature.setStartTime(startTime);
        }
        if (!Strings.isNullOrEmpty(streamPosition)) {
            recrawlSignature.setStreamPosition(streamPosition);
        }
        if (!Strings.isNullOrEmpty(ownerId)) {
            recrawlSignature.setOwnerId(ownerId);
        }
        if (!Strings.isNullOrEmpty(ownerLogin)) {
            recrawlSignature.setOwnerLogin(ownerLogin);
        }
        recrawlSignature.setIsFolder(isFolder);
        return recrawlSignature;
    }
}
