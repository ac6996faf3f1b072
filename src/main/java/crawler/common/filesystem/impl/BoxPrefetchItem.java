/*
 * Holds one file or folder read back from a Solr document of the prefetch index. The SolrDocument
 * constructor chains to the three-argument one for the identity fields, then copies each other
 * stored field into its own field. Multi-valued fields go through strings, so an absent tags or
 * ACL field gives an empty list or set rather than null, while absent single-valued fields stay
 * null. Fields are assigned only in the constructors, and the getters return the held list and
 * sets themselves.
 */
package crawler.common.filesystem.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.solr.common.SolrDocument;

/**
 * A file or folder of the prefetch index, read from the document that
 * BoxPreFetchIndex.addItemToBoxEnterpriseCrawlIndex writes.
 */
public class BoxPrefetchItem implements BoxPrefetchObject {
  private String id;
  private String userId;
  private String login;
  private String itemType;
  private String fileName;
  private String pathCollection;
  private String parentFolderId;
  private Long size;
  private Date createdAt;
  private Date modifiedAt;
  private String ownerUserId;
  private String ownerLoginId;
  private String ownerUserName;
  private String role;
  private String description;
  private List<String> tags;
  private String boxUrl;
  private String downloadUrl;
  private String vanityUrl;
  private Set<String> users;
  private Set<String> groups;
  private String metadata;

  /**
   * Sets only the id, the Box user id and the login, so on an object built this way getItemType,
   * getTags, getUsers and every other getter return null.
   */
  public BoxPrefetchItem(String id, String userId, String login) {
    this.id = id;
    this.userId = userId;
    this.login = login;
  }

  /**
   * Each cast assumes the index stores the field with the type its suffix names (_s as String, _l
   * as Long, _dt as Date); a stored value of another type throws ClassCastException here, at
   * construction, not when a getter is called.
   */
  public BoxPrefetchItem(SolrDocument doc) {
    this((String) doc.getFieldValue("id"), (String) doc.getFieldValue("user_id_s"), (String) doc.getFieldValue("login_s"));
    itemType = (String) doc.getFieldValue("item_type_s");
    fileName = (String) doc.getFieldValue("file_name_s");
    pathCollection = (String) doc.getFieldValue("path_collection_s");
    parentFolderId = (String) doc.getFieldValue("parent_folder_id_s");
    // Kept as a boxed Long, so an item indexed without size_l holds null here instead of 0.
    size = (Long) doc.getFieldValue("size_l");
    createdAt = (Date) doc.getFieldValue("created_at_dt");
    modifiedAt = (Date) doc.getFieldValue("modified_at_dt");
    ownerUserId = (String) doc.getFieldValue("owner_id_s");
    ownerLoginId = (String) doc.getFieldValue("owner_login_s");
    ownerUserName = (String) doc.getFieldValue("owner_user_name_s");
    role = (String) doc.getFieldValue("owner_role_s");
    description = (String) doc.getFieldValue("description_s");
    // getFieldValues gives every value of a multi-valued field; strings turns a null result into
    // an empty list.
    tags = strings(doc.getFieldValues("tags_ss"));
    // box_url_s holds the app URL first, then the shared link when the item has one.
    boxUrl = (String) doc.getFirstValue("box_url_s");
    downloadUrl = (String) doc.getFieldValue("download_url_s");
    vanityUrl = (String) doc.getFieldValue("vanity_url_s");
    // Copying into a HashSet drops repeated principals and the index order: an acl_users_ss of [x,
    // x, y] becomes {x, y}.
    users = new HashSet<>(strings(doc.getFieldValues("acl_users_ss")));
    groups = new HashSet<>(strings(doc.getFieldValues("acl_groups_ss")));
    metadata = (String) doc.getFieldValue("metadata_s");
  }

  /**
   * Casts each value to String, so a non-string value in the field throws ClassCastException; null
   * input gives an empty, modifiable ArrayList.
   */
  private static List<String> strings(Collection<Object> values) {
    List<String> result = new ArrayList<>();
    if (values != null) {
      values.forEach(value -> result.add((String) value));
    }
    return result;
  }

  @Override
  public String getId() {
    return id;
  }

  public String getUserId() {
    return userId;
  }

  @Override
  public String getLogin() {
    return login;
  }

  public String getItemType() {
    return itemType;
  }

  public String getFileName() {
    return fileName;
  }

  public String getPathCollection() {
    return pathCollection;
  }

  public String getParentFolderId() {
    return parentFolderId;
  }

  public Long getSize() {
    return size;
  }

  public Date getCreatedAt() {
    return createdAt;
  }

  public Date getModifiedAt() {
    return modifiedAt;
  }

  public String getOwnerUserId() {
    return ownerUserId;
  }

  public String getOwnerLoginId() {
    return ownerLoginId;
  }

  public String getOwnerUserName() {
    return ownerUserName;
  }

  public String getRole() {
    return role;
  }

  public String getDescription() {
    return description;
  }

  public List<String> getTags() {
    return tags;
  }

  public String getBoxUrl() {
    return boxUrl;
  }

  public String getDownloadUrl() {
    return downloadUrl;
  }

  public String getVanityUrl() {
    return vanityUrl;
  }

  public Set<String> getUsers() {
    return users;
  }

  public Set<String> getGroups() {
    return groups;
  }

  public String getMetadata() {
    return metadata;
  }
}
