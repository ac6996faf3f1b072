/*
 * Turns Box items into prefetch documents and stores them in the Solr store held by the context.
 * addItem first applies the full-crawl and trash rules. buildDocument then maps item info to a
 * field map or rejects the item, and processFolder adds ACL fields from accepted collaborations
 * before the map is stored. The lookup variant of addItem fetches item info by ID, trying folder
 * then file, and sends it through the same path at nest level 0. Every step draws on the shared
 * context for params, providers and the Solr store, and collaboration lookups are tallied in a
 * per-login call counter.
 */
package crawler.common.filesystem.impl;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.BoxCollaboration;
import com.box.sdk.BoxCollaborator;
import com.box.sdk.BoxFile;
import com.box.sdk.BoxFolder;
import com.box.sdk.BoxGroup;
import com.box.sdk.BoxItem;
import com.box.sdk.BoxSharedLink;
import com.box.sdk.BoxUser;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import crawler.common.filesystem.context.BoxAddItemContext;
import crawler.common.filesystem.context.BoxBaseContext;
import crawler.common.filesystem.helper.BoxApiCallsCounter;
import crawler.common.filesystem.helper.BoxConstants;
import crawler.common.filesystem.helper.BoxHelper;
import crawler.common.filesystem.model.BoxPrefetchItem;
import crawler.common.filesystem.solr.BoxSolrDocument;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BasePrefetch {

  private static final Logger logger = LoggerFactory.getLogger(BoxPreFetch.class);

  private BoxBaseContext baseCtx;
  /**
   * processFolder adds one count per collaboration lookup; increments for logins never registered
   * with addUser are dropped.
   */
  protected final BoxApiCallsCounter apiCallsCounter = new BoxApiCallsCounter();

  protected BasePrefetch(BoxBaseContext ctx) {
    baseCtx = ctx;
  }

  /**
   * Builds the base information of an item/document
   *
   * @return the document
   */
  protected Optional<Map<String, Object>> buildDocument(String userId, String login, BoxItem.Info info, int directoryNestLevel) {

    // Returns empty for files without CAN_DOWNLOAD and for items below the top level that have no
    // parent; folders are never dropped for permissions, and items that are neither folder nor
    // file skip both type branches, getting no default URL or permission_ss.
    final Optional<BoxItem.Info> parentFolder = Optional.ofNullable(info.getParent());
    Map<String, Object> document = Maps.newHashMap();
    if (info instanceof BoxFolder.Info) {
      BoxFolder.Info nextFolderInfo = (BoxFolder.Info) info;
      document.put(BoxConstants.HAS_COLLABORATIONS, nextFolderInfo.getHasCollaborations());
      // This default URL is replaced later if the item has a shared link URL.
      document.put(BoxConstants.BOX_URL, String.format("https://app.box.com/folder/%s", nextFolderInfo.getID()));

      if (nextFolderInfo.getPermissions() != null) {
        // Every permission is kept in one list under the multi-valued field.
        final List<String> permissions = Lists.newArrayList();
        document.put("permission_ss", permissions);
        for (BoxFolder.Permission p : nextFolderInfo.getPermissions()) {
          permissions.add(p.toString());
        }
      }
    } else if (info instanceof BoxFile.Info) {
      // Stays false when the permission set is null, so such files are skipped as well.
      boolean canDownload = false;
      BoxFile.Info nextFileInfo = (BoxFile.Info) info;
      document.put(BoxConstants.BOX_URL, String.format("https://app.box.com/file/%s", nextFileInfo.getID()));
      if (nextFileInfo.getPermissions() != null) {
        final List<String> permissions = Lists.newArrayList();
        document.put("permission_ss", permissions);
        for (BoxFile.Permission p : nextFileInfo.getPermissions()) {
          permissions.add(p.toString());

          if (p == BoxFile.Permission.CAN_DOWNLOAD) {
            canDownload = true;
          }
        }
      }
      if (!canDownload) {
        logger.info("Not pre-indexing Box File BoxFileId={} as UserId={} because user does not have CAN_DOWNLOAD permission.", nextFileInfo.getID(), userId);
        return Optional.empty();
      }
    }

    final BoxUser.Info ownedBy = info.getOwnedBy();
    document.put(BoxConstants.FILE_NAME, info.getName());
    document.put(BoxConstants.ID, info.getID());
    // Anything not a folder, including a non-file item, is labelled file.
    document.put(BoxConstants.ITEM_TYPE, (info instanceof BoxFolder.Info) ? BoxConstants.BOX_FOLDER : BoxConstants.BOX_FILE);
    document.put(BoxConstants.SIZE, info.getSize());
    document.put(BoxConstants.USER_ID, userId);
    document.put(BoxConstants.LOGIN, login);

    // Example: with 8 buckets, an id whose hashCode is -13 gives abs(-13 % 8) = 5.
    final int bucket = getBucketIndexForBoxItemId(info.getID(), userId);
    document.put(BoxConstants.BUCKET_ID, bucket);

    // Top-level items, at nest level 0, may lack a parent and are still indexed without
    // parent_folder_id_s.
    if (parentFolder.isPresent()) {
      document.put(BoxConstants.PARENT_FOLDER_ID, parentFolder.get().getID());
    } else if (directoryNestLevel > 0) {
      logger.warn("Critical Error: Item ID {} is directory level {} but is has no parentFolderId.", info.getID(), directoryNestLevel);
      return Optional.empty();
    }

    // Owner ID and login prefer the item's owner and fall back to the crawling user's values; name
    // and role have no fallback.
    if (ownedBy != null && !StringUtils.isEmpty(ownedBy.getID())) {
      document.put(BoxConstants.OWNER_ID, ownedBy.getID());
    } else if (userId != null) {
      document.put(BoxConstants.OWNER_ID, userId);
    }
    if (ownedBy != null && !StringUtils.isEmpty(ownedBy.getLogin())) {
      document.put(BoxConstants.OWNER_LOGIN, ownedBy.getLogin());
    } else if (login != null) {
      document.put(BoxConstants.OWNER_LOGIN, login);
    }
    if (ownedBy != null && !StringUtils.isEmpty(ownedBy.getName())) {
      document.put(BoxConstants.OWNER_USER_NAME, ownedBy.getName());
    }
    if (ownedBy != null && ownedBy.getRole() != null) {
      document.put(BoxConstants.OWNER_ROLE, ownedBy.getRole().toString());
    }

    document.put("user_filter_term_s", baseCtx.params.userFilterTerm);
    document.put("directory_nest_level_i", directoryNestLevel);

    final List<BoxFolder.Info> filePathList = info.getPathCollection();
    if (filePathList != null) {
      document.put(BoxConstants.PATH_COLLECTION, BoxHelper.generatePath(filePathList));
    }

    // A shared link URL overrides the default box_url_s; download and vanity URLs are added only
    // when present.
    final BoxSharedLink bsl = info.getSharedLink();
    if (bsl != null) {
      if (bsl.getURL() != null) {
        document.put(BoxConstants.BOX_URL, bsl.getURL());
      }
      if (bsl.getDownloadURL() != null) {
        document.put(BoxConstants.DOWNLOAD_URL, bsl.getDownloadURL());
      }
      if (bsl.getVanityURL() != null) {
        document.put(BoxConstants.VANITY_URL, bsl.getVanityURL());
      }
    }

    // Modified takes the later of modifiedAt and contentModifiedAt, created the earlier of
    // createdAt and contentCreatedAt; for example, createdAt at time 200 and contentCreatedAt at
    // time 100 give 100.
    Date bestModifiedAtDate = getBestModifiedAt(info);
    if (bestModifiedAtDate != null) {
      document.put(BoxConstants.MODIFIED_AT, bestModifiedAtDate);
    }

    Date bestCreatedAtDate = getBestCreatedAt(info);
    if (bestCreatedAtDate != null) {
      document.put(BoxConstants.CREATED_AT, bestCreatedAtDate);
    }

    // Only add these fields if they are not empty
    if (info.getTags() != null) {
      document.put(BoxConstants.TAGS, info.getTags());
    }
    if (!StringUtils.isEmpty(info.getDescription())) {
      document.put(BoxConstants.DESCRIPTION, info.getDescription());
    }

    document.put(BoxConstants.DISTRIBUTED_DS_INDEX, baseCtx.params.distributedDatasourceIndex);
    // Stamped with the wall-clock build time in milliseconds.
    document.put(BoxConstants.PREFETCH_INDEX_TIME, System.currentTimeMillis());
    return Optional.of(document);
  }

  /**
   * Pushes the document to solr
   *
   * @return the document
   */
  public Optional<Map<String, Object>> addItem(BoxAddItemContext ctx) {
    // In a full crawl an ID already in the store is left as is; exists costs one Solr query per
    // item and runs before the trash check.
    if (ctx.isFullCrawl && exists(ctx.info.getID())) {
      logger.info("Not adding itemId={} to the pre-fetch index because it is already there and isFullCrawl=true so it will not overwrite.", ctx.info.getID());
      return Optional.empty();
    }
    if (ctx.info.getTrashedAt() != null) {
      logger.info("Not adding itemId={} to the pre-fetch index because it has trashed_at={}.", ctx.info.getID(), ctx.info.getTrashedAt());
      return Optional.empty();
    }
    // processFolder adds the ACL fields before the store call, so the stored document includes
    // them, and the same map is returned to the caller.
    final Optional<Map<String, Object>> document = buildDocument(ctx.userId, ctx.login, ctx.info, ctx.directoryNestLevel);
    document.ifPresent(d -> {
      if (ctx.info instanceof BoxFolder.Info) {
        processFolder(ctx, d);
      }
      baseCtx.solrStore.add(d);
    });
    return document;
  }

  private void processFolder(BoxAddItemContext ctx, Map<String, Object> document) {
    final BoxFolder.Info folder = (BoxFolder.Info) ctx.info;
    // Folders without collaborations make no collaborations call and get no ACL fields.
    if (folder.getHasCollaborations()) {
      logger.info("Getting collaborations for folder [{}]", folder.getID());

      final List<String> permittedUsers = Lists.newArrayList();
      final List<String> permittedGroups = Lists.newArrayList();

      final Collection<BoxCollaboration.Info> collaborations = baseCtx.collaborationsProvider.apply(ctx.boxAPIConnection, ctx.info.getID());
      collaborations.forEach(collaboration -> {
        // Only accepted collaborations grant access: users are recorded by login and groups by
        // name, and other collaborator types are ignored.
        if (BoxCollaboration.Status.ACCEPTED.equals(collaboration.getStatus())) {
          BoxCollaborator.Info collaborator = collaboration.getAccessibleBy();
          if (collaborator instanceof BoxUser.Info) {
            permittedUsers.add(collaborator.getLogin());
          } else if (collaborator instanceof BoxGroup.Info) {
            permittedGroups.add(collaborator.getName());
          }
        }
      });
      // One count per folder lookup, however many collaborations come back.
      apiCallsCounter.increment(ctx.login);

      // Empty lists are left out, so the ACL fields are absent rather than empty.
      if (!permittedUsers.isEmpty()) { document.put(BoxConstants.ACL_USERS_FIELD, permittedUsers); }
      if (!permittedGroups.isEmpty()) { document.put(BoxConstants.ACL_GROUPS_FIELD, permittedGroups); }
    }
  }

  /**
   * Thin wrapper to provide a public method that does not expose any internal dependencies
   *
   * @return the document
   */
  public Optional<BoxPrefetchItem> addItem(BoxAPIConnection boxAPIConnection, String userId, String login, String itemId) {
    BoxItem.Info info = getBoxItemInfo(boxAPIConnection, itemId);
    if (info == null) {
      return Optional.empty();
    }
    // The item owner's ID and login take precedence; the caller's values are used only when the
    // owner or that value is missing.
    final BoxUser.Info owner = info.getOwnedBy();
    // Nest level 0 lets an item without a parent through, and isFullCrawl false skips the exists
    // check, so an already indexed item is rebuilt and stored again.
    final Optional<Map<String, Object>> document = addItem(BoxAddItemContext.builder()
        .withBoxApiConnection(boxAPIConnection)
        .withUserId(owner != null && owner.getID() != null ? owner.getID() : userId)
        .withLogin(owner != null && owner.getLogin() != null ? owner.getLogin() : login)
        .withInfo(info)
        .withDirectoryNestLevel(0)
        .withIsFullCrawl(false)
        .build());
    // The built field map is wrapped as a Solr document inside a prefetch item.
    return document.map(d -> new BoxPrefetchItem(new BoxSolrDocument(d)));
  }

  protected BoxItem.Info getBoxItemInfo(BoxAPIConnection boxAPIConnection, String id) {
    try {
      // try the item as a folder first, then fall back to a file
      BoxItem.Info info = baseCtx.itemInfoProvider.apply(boxAPIConnection, id, BoxConstants.BOX_FOLDER);
      if (info != null) {
        return info;
      }
      // A null folder result falls through to a file lookup; if that lookup throws, the catch
      // repeats it once before logging and returning null.
      return baseCtx.itemInfoProvider.apply(boxAPIConnection, id, BoxConstants.BOX_FILE);
    } catch (Exception e) {
      // Any exception from the folder lookup also leads to the file lookup.
      try {
        return baseCtx.itemInfoProvider.apply(boxAPIConnection, id, BoxConstants.BOX_FILE);
      } catch (Exception e1) {
        logger.info("Could not get box item info for item id {}", id, e1);
        return null;
      }
    }
  }

  protected boolean exists(String id) {
    // For ID 123 the query is (item_type_s:file OR item_type_s:folder) AND id:"123", requesting
    // only the id field; an empty Optional from the store counts as not found.
    String query = String.format("(item_type_s:file OR item_type_s:folder) AND id:\"%s\"", id);
    return baseCtx.solrStore.query(query, BoxConstants.ID).map(docs -> !docs.isEmpty()).orElse(false);
  }

  private int getBucketIndexForBoxItemId(final String id, final String userId) {
    // A null ID, or a null user ID at the root, lands in bucket 0.
    String theId = id;
    if (BoxHelper.isRootPath(id)) {
      // if its the root, the id will be the same in every drive: root, so we use the userId to make it shard-able
      theId = userId;
    }
    // partitionBucketCount must be positive. The value is 0 to count-1; abs is taken after the
    // remainder, so a hashCode of Integer.MIN_VALUE cannot give a negative result.
    return Math.abs(((theId == null) ? 0 : theId.hashCode()) % baseCtx.params.partitionBucketCount);
  }

  /**
   * Returns null only when both dates are missing, in which case the caller leaves out
   * modified_at_dt.
   */
  private Date getBestModifiedAt(BoxItem.Info info) {
    final List<Date> dates = Lists.newArrayList();
    if (info.getModifiedAt() != null) {
      dates.add(info.getModifiedAt());
    }
    if (info.getContentModifiedAt() != null) {
      dates.add(info.getContentModifiedAt());
    }
    if (dates.isEmpty()) {
      return null;
    }
    return Collections.max(dates);
  }


  /**
   * Earliest of the two creation dates, or null when both are missing.
   */
  private Date getBestCreatedAt(BoxItem.Info info) {
    final List<Date> dates = Lists.newArrayList();
    if (info.getCreatedAt() != null) {
      dates.add(info.getCreatedAt());
    }
    if (info.getContentCreatedAt() != null) {
      dates.add(info.getContentCreatedAt());
    }
    if (dates.isEmpty()) {
      return null;
    }
    return Collections.min(dates);
  }


}
