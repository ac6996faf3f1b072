/*
 * Holds shared string constants: Solr field names written into prefetch documents, Box error
 * codes, URL prefixes, root-folder identifiers and context keys.
 */
package crawler.common.filesystem.helper;

public class BoxConstants {

  /**
   * Field suffixes follow the stored value type: buildDocument puts a long size under size_l,
   * Dates under the _dt fields, lists under _ss and booleans under _b.
   */
  public static final String ID = "id";
  public static final String USER_ID = "user_id_s";
  public static final String LOGIN = "login_s";
  public static final String FILE_NAME = "file_name_s";
  public static final String NAME = "name_s";
  public static final String HAS_COLLABORATIONS = "has_collaborations_b";
  public static final String BOX_URL = "box_url_s";
  public static final String DOWNLOAD_URL = "download_url_s";
  public static final String VANITY_URL = "vanity_url_s";
  public static final String OWNER_ID = "owner_id_s";
  public static final String OWNER_USER_ID = "owner_user_id_s";
  public static final String OWNER_USER_NAME = "owner_user_name_s";
  public static final String OWNER_LOGIN = "owner_login_s";
  public static final String PARENT_FOLDER_ID = "parent_folder_id_s";
  /**
   * Holds the bucket index, from 0 to partitionBucketCount minus one, that buildDocument derives
   * from the item ID, or from the user ID for the root.
   */
  public static final String BUCKET_ID = "bucket_id_i";
  /**
   * Values are BOX_FOLDER or BOX_FILE, and exists queries on this field.
   */
  public static final String ITEM_TYPE = "item_type_s";
  public static final String TAGS = "tags_ss";
  public static final String CREATED_AT = "created_at_dt";
  public static final String MODIFIED_AT = "modified_at_dt";
  public static final String OWNER_ROLE = "owner_role_s";
  public static final String PATH_COLLECTION = "path_collection_s";
  public static final String PATH = "path_s";
  public static final String DESCRIPTION = "description_s";
  public static final String SIZE = "size_l";
  public static final String METADATA = "metadata_s";
  public static final String BOX_ITEM_ID = "box_item_id_s";
  public static final String BOX_TYPE = "box_type_s";
  public static final String DISTRIBUTED_DS_INDEX = "distributed_ds_index_i";
  public static final String PREFETCH_INDEX_TIME = "prefetch_index_time_l";
  public static final String FINISH_TIME = "finish_time_dt";
  public static final String LAST_STREAM_POSITION = "last_stream_position_s";

  /**
   * SLF4J pattern with two placeholders: a message, then its cause.
   */
  public static final String CAUSE_MESSAGE = "{}, cause: {}";

  public static final String USER_EMAIL_CONFIRMATION_REQUIRED = "user_email_confirmation_required";
  public static final String ACCESS_DENIED_INSUFFICIENT_PERMISSIONS = "access_denied_insufficient_permissions";

  /**
   * buildDocument writes these same prefixes as literals, followed by the item ID, into box_url_s
   * unless a shared link URL replaces them.
   */
  public static final String BOX_NEW_FILE_URL_PREFIX = "https://app.box.com/file/";
  public static final String BOX_NEW_FOLDER_URL_PREFIX = "https://app.box.com/folder/";

  public static final String BUCKET_ID_PREFIX = ":bucket_id:";

  /**
   * Used both as item_type_s values and as the type argument passed to the item info provider in
   * getBoxItemInfo.
   */
  public static final String BOX_FOLDER = "folder";
  public static final String BOX_FILE = "file";

  /**
   * ID of the Box root folder, which every user's drive shares.
   */
  public static final String BOX_ROOT_FOLDER_ID= "0";
  public static final String BOX_ROOT_PREFIX = "/0";
  public static final String BOX_ROOT_FILES_PREFIX = "/files/0";
  public static final String BOX_ROOT_FOLDER_PREFIX = "/folder/0";

  public static final String ITEM_ID = "item_id";
  public static final String BOX_ITEM_TYPE = "item_type";
  public static final String FOLDER_ID = "folder_id";
  public static final String BOX_CHECKPOINT_ID = "box_checkpoint_id";

  /**
   * Multi-valued ACL fields that processFolder fills with accepted collaborator logins and group
   * names.
   */
  public static final String ACL_USERS_FIELD = "acl_users_ss";
  public static final String ACL_GROUPS_FIELD = "acl_groups_ss";

  public static final String BOX_USER_LOGIN = "boxUserLogin";
  public static final String BOX_API_CALLS_COUNTER = "apiCallsCounter";

  /**
   * The constructor is private because the class holds only constants and is never instantiated.
   */
  private BoxConstants() {

  }
}
