/*
 * Connects the crawler's file-system delegate contract to a Box account. init reads the
 * configuration and picks OAuth or JWT service-account mode from the credentials present; it then
 * builds a BoxPreFetchIndex, which most lookups consult before anything else. Item queries take
 * ids in several forms and normalize them with extractIdFromBoxItemUrl. Root paths and
 * ":bucket_id:" ids are answered without lookups, and items missing from the index fall back to
 * getItem, which adds them through a live connection. Connections come from getBoxConnection: one
 * shared OAuth connection, or one per thread for service accounts, carrying an As-User header.
 * init must run first because it sets the index, connections, caches and flags that every other
 * method reads.
 */
package crawler.common.filesystem.impl;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.BoxAPIConnectionListener;
import com.box.sdk.BoxAPIException;
import com.box.sdk.BoxFile;
import com.box.sdk.BoxItem;
import com.box.sdk.BoxSharedLink;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.rholder.retry.Attempt;
import com.github.rholder.retry.RetryException;
import com.github.rholder.retry.RetryListener;
import com.github.rholder.retry.Retryer;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.WaitStrategies;
import com.google.common.collect.Lists;
import com.google.inject.Injector;
import com.ixsadex.apollo.component.CollectionManager;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.connectors.anda.PermissionsSet;
import com.ixsadex.connectors.anda.config.BoxSecurityTrimmingProperties;
import com.ixsadex.connectors.anda.type.BoxConfig;

import crawler.common.ComponentInitException;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.container.CrawlerContainer;
import crawler.common.filesystem.BoxDelegate;
import crawler.common.filesystem.BoxRecrawlEvents;
import crawler.common.filesystem.BoxRecrawlSignature;
import crawler.common.filesystem.FS;
import crawler.common.filesystem.FSException;
import crawler.common.util.LRUCache;
import crawler.common.util.LRUSet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All fields below are filled by init rather than the constructor, so calling any other method
 * before init finds them null or at their Java defaults.
 */
public class DefaultBoxDelegate implements BoxDelegate {

  private static final Logger LOG = LoggerFactory.getLogger(DefaultBoxDelegate.class);
  /**
   * getMetadata indexes a custom metadata string as a date only if it parses with this pattern,
   * which needs the literal 'T', the '.' fraction and the literal trailing 'Z'. A value lacking
   * any of these stays a string field.
   */
  public static final DateTimeFormatter dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
  /**
   * Markers searched for in a 403 response body; handleBoxApiException logs a response that
   * carries either marker instead of rethrowing it.
   */
  private static final String USER_EMAIL_CONFIRMATION_REQUIRED = "user_email_confirmation_required";
  private static final String ACCESS_DENIED_INSUFFICIENT_PERMISSIONS = "access_denied_insufficient_permissions";

  /**
   * Credentials read in init; isServiceAccount is true only when the four JWT values below are all
   * non-empty.
   */
  private String boxApiKey;
  private String boxApiSecret;
  private String boxOAuthRefreshTokenFile;
  private String boxOAuthRefreshToken;
  private String boxJwtAppUserId;
  /**
   * Set in init only in service-account mode when the prefetch index is built; isAdminUser accepts
   * either this form or boxJwtAppUserId.
   */
  private String boxJwtAppUserIdIntBased;
  private String boxJwtPublicKeyId;
  private String boxJwtPrivateKeyFile;
  private String boxJwtPrivateKeyPassword;
  private String userFilterTerm;
  /**
   * Caps getRetryer's attempts and is also handed to new connections and to the prefetch index.
   */
  private Integer boxMaxRequestAttempts;
  private String distributedCrawlCollectionName;
  private Integer distributedCrawlDatasourceIndex;
  private Integer numPreFetchIndexCreationThreads;
  private Integer childrenPageSize;

  private Integer readTimeoutMs;
  private Integer connectTimeoutMs;
  /**
   * Defaults to Integer.MAX_VALUE when the property is absent; this class only passes it on to
   * BoxPreFetchIndex.
   */
  private Integer nestedFolderDepth;

  /**
   * numDistributedDatasources is also the modulus that getDirectoryListing uses to share bucket
   * ids among datasources.
   */
  private Integer partitionBucketCount;
  private Integer numDistributedDatasources;
  private boolean boxGenerateSharedLinkWhenAbsent;
  private int boxGenerateSharedLinkExpiresAfterDays;
  private String boxGenerateSharedLinkAccess;
  private boolean boxGenerateSharedLinkPermissionCanDownload;
  private boolean boxGenerateSharedLinkPermissionCanPreview;

  // TODO: there's a lot of global state here ... we should get rid of this
  private Map<Long, BoxAPIConnection> apiConnectionMap;
  /**
   * The map above holds service-account connections keyed by thread id. This single connection
   * serves every thread in OAuth mode once it has been created.
   */
  private BoxAPIConnection oauthApiConnection;
  private Set<String> errorCache;
  private Map<String, BoxItem> itemCache;
  private BoxFacade boxFacade;
  private CrawlConfig.View config;
  private Proxy proxy;
  /**
   * Shared by the metadata JSON parsing, the recrawl signature round trip and the item dumps in
   * read's error messages.
   */
  final ObjectMapper mapper = new ObjectMapper();
  /**
   * securityTrimmingEnabled controls whether ACL fields are emitted at all; groupSecurityTrimming
   * additionally controls acl_groups_ss.
   */
  private boolean securityTrimmingEnabled;
  private boolean groupSecurityTrimming;
  private boolean diagnosticMode;
  private boolean isServiceAccount;
  /**
   * Each entry is a compiled regex from "user_excludes"; this class only passes the set to
   * BoxPreFetchIndex.
   */
  private HashSet<Pattern> excludedUsers;

  /**
   * Stays null unless init finds both an injector and a non-empty collection name.
   */
  private BoxPreFetchIndex boxPreFetchIndex;
  /**
   * Global start links; isStartLink compares directory ids against them to detect the first
   * listing call.
   */
  private String[] startLinks;

  /**
   * Only stores the facade; all configuration and connection state is set up later by init.
   */
  public DefaultBoxDelegate(BoxFacade boxFacade) {
    this.boxFacade = boxFacade;
  }

  @Override
  public void init(CrawlConfig.View config) throws ComponentInitException {
    // Kept so getBoxConnection can reach the container when it persists refreshed OAuth tokens.
    this.config = config;

    apiConnectionMap = new HashMap<>();

    boxApiKey = config.getString("apiKey");
    boxApiSecret = config.getString("apiSecret");
    boxOAuthRefreshTokenFile = config.getString("refreshTokenFile");
    boxJwtAppUserId = config.getString("appUserId");
    boxJwtPublicKeyId = config.getString("publicKeyId");
    boxJwtPrivateKeyFile = config.getString("privateKeyFile");
    boxJwtPrivateKeyPassword = config.getString("privateKeyPassword");
    userFilterTerm = config.getString("user_filter_term");
    startLinks = config.getGlobalStringArray("startLinks");

    // A blank filter term is treated as absent, e.g. "   " becomes null.
    if (userFilterTerm != null) {
      if(StringUtils.isEmpty(userFilterTerm.trim())) {
        userFilterTerm = null;
      }
    }

    // Each exclude string is compiled as a regex, so an invalid pattern makes init throw
    // PatternSyntaxException.
    String[] excludedUsersArray = config.getStringArray("user_excludes", new String[0]);
    excludedUsers = new HashSet<>();
    for (String u : excludedUsersArray) {
      excludedUsers.add(Pattern.compile(u));
    }

    // Blank or whitespace-only proxy settings count as absent; the port is null when the property
    // is missing.
    String proxyType =
        config.hasProperty("proxyType") && !StringUtils.isEmpty(StringUtils.trim(config.getString("proxyType")))
            ? StringUtils.trim(config.getString("proxyType"))
            : null;
    String proxyHost =
        config.hasProperty("proxyHost") && !StringUtils.isEmpty(StringUtils.trim(config.getString("proxyHost")))
            ? StringUtils.trim(config.getString("proxyHost"))
            : null;
    Integer proxyPort = config.get("proxyPort") == null ? null : config.getInteger("proxyPort");
    proxy = BoxFacade.getProxy(proxyType, proxyHost, proxyPort);

    // Only the presence of the global key matters here; its value is read below as a map of
    // options.
    securityTrimmingEnabled = config.getGlobal("enable_security_trimming") != null;

    // The group-trimming default comes from BoxSecurityTrimmingProperties and is overridden only
    // by a non-null "isSecurityGroupTrimming" entry in the trimming map.
    Boolean groupSecurityTrimmingEnabled = Boolean.parseBoolean(BoxSecurityTrimmingProperties.GROUP_SECURITY_TRIMMING_DEFAULT);
    if (securityTrimmingEnabled) {
      Map<String, Object> trimmingProperties = (Map<String, Object>) config.getGlobal("enable_security_trimming");
      groupSecurityTrimmingEnabled =
          trimmingProperties.containsKey("isSecurityGroupTrimming")
              && trimmingProperties.get("isSecurityGroupTrimming") != null ? (Boolean)trimmingProperties.get("isSecurityGroupTrimming")
              : groupSecurityTrimmingEnabled;
    }

    // Group trimming never applies unless security trimming as a whole is on.
    groupSecurityTrimming = securityTrimmingEnabled && groupSecurityTrimmingEnabled;

    // Missing any one of the four JWT values puts the delegate in OAuth mode.
    isServiceAccount = !StringUtils.isEmpty(boxJwtAppUserId) && !StringUtils.isEmpty(boxJwtPublicKeyId)
        && !StringUtils.isEmpty(boxJwtPrivateKeyFile) && !StringUtils.isEmpty(boxJwtPrivateKeyPassword);
    boxMaxRequestAttempts = this.config.getInteger("max_request_attempts", BoxConfig.MAX_REQUEST_ATTEMPTS_DEFAULT_VALUE);

    // In OAuth mode a token file saved in the container wins over the "refreshToken" property. The
    // listener in getBoxConnection rewrites that file whenever the token rotates, so a restart
    // picks up the newest token.
    if (!isServiceAccount) {
      try {
        if (config.getContainer() != null && config.getContainer().resourceExists(boxOAuthRefreshTokenFile)) {
          byte[] b = config.getContainer().readResource(boxOAuthRefreshTokenFile);
          boxOAuthRefreshToken = new String(b, "UTF-8");
        } else {
          // use the property from the config if we can't read a saved token
          boxOAuthRefreshToken = config.getString("refreshToken");
        }
      } catch (IOException e) {
        // An IOException while reading the saved token aborts init instead of falling back to the
        // config property.
        throw new ComponentInitException("Failed to read the OAuth refresh-token from the container", e);
      }
    } else {
      // Service accounts authenticate with the JWT key, so they carry no refresh token.
      boxOAuthRefreshToken = null;
    }

    // Shared-link options default to false, 0 days, empty access and no download or preview
    // permission when their properties are absent.
    boxGenerateSharedLinkWhenAbsent =
        config.hasProperty("isGenerateSharedLinkWhenAbsent") ? config.getBoolean("isGenerateSharedLinkWhenAbsent")
            : false;
    boxGenerateSharedLinkExpiresAfterDays =
        config.hasProperty("generatedSharedLinksExpireDays") ? config.getInteger("generatedSharedLinksExpireDays") : 0;
    boxGenerateSharedLinkAccess =
        config.hasProperty("generatedSharedLinksAccess") ? config.getString("generatedSharedLinksAccess") : "";
    boxGenerateSharedLinkPermissionCanDownload =
        config.hasProperty("isGenerateSharedLinkPermissionCanDownload") ? config
            .getBoolean("isGenerateSharedLinkPermissionCanDownload") : false;
    boxGenerateSharedLinkPermissionCanPreview =
        config.hasProperty("isGenerateSharedLinkPermissionCanPreview") ? config
            .getBoolean("isGenerateSharedLinkPermissionCanPreview") : false;

    // Bounded LRU containers with 10000 and 5000 entries, wrapped with synchronized views so
    // crawler threads can share them.
    errorCache = Collections.synchronizedSet(new LRUSet(10000));
    itemCache = Collections.synchronizedMap(new LRUCache(5000));

    // Diagnostic mode adds a log line for each new service-account connection and stack traces in
    // handleBoxApiException.
    diagnosticMode = config.getGlobalBoolean("diagnosticMode");

    // When the property is absent the default collection name is used. The fallback chain below
    // runs only when the property exists but yields null.
    distributedCrawlCollectionName =
        config.hasProperty("distributedCrawlCollectionName") ? config.getString("distributedCrawlCollectionName")
            : "system_box_distributed_crawl";

    // FIXME: there must be a better way to get these settings
    if (distributedCrawlCollectionName == null) {
      // Next tries the global "collection" setting, then the "context" map of the first emitter's
      // config.
      distributedCrawlCollectionName = config.getFullConfig().getGlobalString("collection");
      if (distributedCrawlCollectionName == null) {
        CrawlConfig.Key emitterKey = (CrawlConfig.Key) config.getFullConfig().getEmitterConfigKeys().get(0);
        Map<String, String> context = (Map<String, String>) config.getFullConfig().getMap(emitterKey, "context");
        if (context != null) {
          distributedCrawlCollectionName = context.get("collection");
        }
      }
    }

    // Each remaining tuning value falls back to its BoxConfig default when its property is absent.
    distributedCrawlDatasourceIndex =
        config.hasProperty("distributedCrawlDatasourceIndex") ? config.getInteger("distributedCrawlDatasourceIndex")
            : BoxConfig.DISTRIBUTED_CRAWL_DATASOURCE_INDEX_DEFAULT;
    numPreFetchIndexCreationThreads =
        config.hasProperty("numPreFetchIndexCreationThreads") ? config.getInteger("numPreFetchIndexCreationThreads")
            : BoxConfig.NUM_PRE_FETCH_INDEX_CREATION_THREADS_DEFAULT;
    childrenPageSize = config.hasProperty("childrenPageSize") ? config.getInteger("childrenPageSize") : BoxConfig.CHILDREN_PAGE_SIZE_DEFAULT;
    readTimeoutMs = config.hasProperty("readTimeoutMs") ? config.getInteger("readTimeoutMs") : BoxConfig.READ_TIMEOUT_MS_DEFAULT;
    connectTimeoutMs = config.hasProperty("connectTimeoutMs") ? config.getInteger("connectTimeoutMs") : BoxConfig.CONNECT_TIMEOUT_MS_DEFAULT;
    nestedFolderDepth = config.hasProperty("nestedFolderDepth") ? config.getInteger("nestedFolderDepth") : Integer.MAX_VALUE;

    partitionBucketCount =
        config.hasProperty("partitionBucketCount") ? config.getInteger("partitionBucketCount") : BoxConfig.PARTITION_BUCKET_COUNT_DEFAULT;
    numDistributedDatasources =
        config.hasProperty("numDistributedDatasources") ? config.getInteger("numDistributedDatasources") : BoxConfig.NUM_DISTRIBUTED_DATASOURCES_DEFAULT;
    // Without an injector or a collection name no prefetch index is built, and boxPreFetchIndex
    // stays null.
    Injector injector = config.getFullConfig().getInjector();
    if (injector != null && !StringUtils.isEmpty(distributedCrawlCollectionName)) {
      CollectionManager collectionManager = injector.getInstance(CollectionManager.class);
      SearchClusterComponent searchClusterComponent = injector.getInstance(SearchClusterComponent.class);
      // The int-based app user id is resolved first because the BoxPreFetchIndex constructor below
      // receives it.
      if (isServiceAccount) {
        try {
          // getRetryer retries this call while it throws FSException, for example when connection
          // creation fails.
          boxJwtAppUserIdIntBased = (String) getRetryer().call(() -> boxFacade
          .getIntBasedAppUserId(boxJwtAppUserId, getBoxConnection(boxJwtAppUserId)));
        } catch (RetryException e) {
          // RetryException means every attempt failed. Exceptions the retryer does not retry
          // arrive wrapped and are handled by the Throwable branch.
          LOG.error("getIntBasedAppUserId retries failed: ", e);
          throw new ComponentInitException("Can not initialize DefaultBoxDelegate class");
        } catch (Throwable t) {
          LOG.error(t.getMessage(), t);
          throw new ComponentInitException(t.getMessage(), t);
        }
      }
      try {
        // Index construction uses the same retry policy, so a transient FSException during setup
        // is retried with backoff.
        boxPreFetchIndex =
            (BoxPreFetchIndex) getRetryer().call(() -> new BoxPreFetchIndex(collectionManager, searchClusterComponent,
                distributedCrawlCollectionName, distributedCrawlDatasourceIndex,
                numDistributedDatasources,
                partitionBucketCount, numPreFetchIndexCreationThreads, boxFacade, startLinks,
                childrenPageSize, boxMaxRequestAttempts, excludedUsers,
                boxApiKey, boxApiSecret, boxJwtAppUserId, boxJwtAppUserIdIntBased, boxJwtPublicKeyId,
                boxJwtPrivateKeyFile, boxJwtPrivateKeyPassword, boxOAuthRefreshToken, boxOAuthRefreshTokenFile,
                userFilterTerm, nestedFolderDepth, proxy, readTimeoutMs, connectTimeoutMs));
      } catch (RetryException e) {
        LOG.error("BoxPrefetchIndex retries failed: ", e);
        throw new ComponentInitException("Can not initialize DefaultBoxDelegate class");
      } catch (Throwable t) {
        LOG.error(t.getMessage(), t);
        throw new ComponentInitException(t.getMessage(), t);
      }
    }
  }

  /**
   * Does nothing; all setup happens in init.
   */
  @Override
  public void open() throws FSException {
  }

  /**
   * Synchronized so the connection map and the OAuth field change under one lock. Lookup order:
   * the cached OAuth connection, then this thread's service-account connection with its As-User
   * target reset, then a newly created connection. When asUser is empty, an existing per-thread
   * connection keeps the interceptor it already had.
   */
  private synchronized BoxAPIConnection getBoxConnection(String asUser) throws FSException {
    BoxAPIConnection boxAPIConnection = apiConnectionMap.get(Thread.currentThread().getId());
    if (!isServiceAccount && oauthApiConnection != null) {
      LOG.info("Chooses the oauth api connection");
      return oauthApiConnection;
    } else if (boxAPIConnection != null) {
      if (isServiceAccount && !StringUtils.isEmpty(asUser)) {
        setAsUserHeaderToApiConnection(asUser, boxAPIConnection);
      }
      return boxAPIConnection;
    } else {
      BoxAPIConnection res;
      try {
        res = boxFacade.newApiConnection(boxApiKey, boxApiSecret, boxOAuthRefreshToken, boxJwtAppUserId,
            boxJwtPublicKeyId, boxJwtPrivateKeyFile, boxJwtPrivateKeyPassword, boxMaxRequestAttempts, diagnosticMode,
            proxy, readTimeoutMs, connectTimeoutMs);
      } catch (BoxAPIException e1) {
        // Creation failures become FSException carrying the Box response code and body; getRetryer
        // retries FSException.
        throw new FSException(String
            .format("JWT Authentication has failed with Box. error message: %s, response code, %d, response json: %s",
                e1.getMessage(), e1.getResponseCode(), e1.getResponse()), e1);
      }
      CrawlerContainer c = this.config.getContainer();
      final String tokenFile = boxOAuthRefreshTokenFile;
      if (!isServiceAccount) {
        // Each token refresh writes the new refresh token to the container file that init reads,
        // so the rotated token survives a restart.
        res.addListener(new BoxAPIConnectionListener() {
          public void onRefresh(BoxAPIConnection api) {
            try {
              if (tokenFile != null && c != null) {
                c.writeResource(tokenFile, api.getRefreshToken().getBytes("UTF-8"));
              }
            } catch (IOException e) {
              LOG.error("Failed to persist the OAuth refresh-token in the container", e);
            }
          }

          public void onError(BoxAPIConnection api, BoxAPIException error) {
            LOG.error("Box error event", error);
          }
        });

        // Refreshing up front makes an invalid refresh token fail here as an FSException, not on
        // the first API request.
        if (res.needsRefresh()) {
          try {
            res.refresh(); // Is this registered as an error event in the listener?
          } catch (BoxAPIException e) {
            throw new FSException("Cannot refresh token. Is the refresh token valid?", e);
          }
        }

        // Cached so later calls from any thread return this connection through the first branch.
        oauthApiConnection = res;
        return oauthApiConnection;
      } else {
        setAsUserHeaderToApiConnection(asUser, res);
        // Cached per thread id, so each crawler thread reuses its own connection and As-User
        // setting.
        apiConnectionMap.put(Thread.currentThread().getId(), res);
        if (diagnosticMode) {
          LOG.info("getBoxConnection - Created new api connection for {}", asUser);
        }
        return res;
      }
    }
  }

  /**
   * True for either form of the configured app user id, so requests for the admin go out without
   * an As-User header.
   */
  private boolean isAdminUser(String asUser) {
    return !StringUtils.isEmpty(asUser)
        && (asUser.equals(boxJwtAppUserId) || asUser.equals(boxJwtAppUserIdIntBased));
  }

  /**
   * The lambda captures asUser, so changing the target user means installing a new interceptor.
   * Returning null lets the Box SDK send the request normally.
   */
  private void setAsUserHeaderToApiConnection(String asUser, BoxAPIConnection boxAPIConnection) {
    boxAPIConnection.setRequestInterceptor(request -> {
      if (!isAdminUser(asUser)) {
        request.addHeader("As-User", asUser);
      }
      return null;
    });
  }

  /**
   * After trimming, "/", "/0", "0" and anything ending in "/files/0" or "/folder/0" count as root;
   * e.g. " /0 " is root but "/01" is not, and null never is.
   */
  public static boolean isRootPath(String path) {
    return path != null && (path.trim().equals("/") || path.trim().equals("/0")
        || path.trim().endsWith("/files/0") || path.trim().equals("0") || path
        .trim().endsWith("/folder/0"));
  }

  /**
   * Reads the item's metadata JSON from the index and converts the first "entries" node that
   * Jackson's findValue finds into a list of maps. Any failure here is caught by getMetadata,
   * which then skips the template fields.
   */
  private List<Map<String, String>> getFileMetadata(String id) throws IOException {
    BoxPrefetchItem item = boxPreFetchIndex.get(id, false, null,null);
    JsonNode jsonNode = mapper.readTree(item.getMetadata());
    JsonNode entriesNode = jsonNode.findValue("entries");
    return mapper.treeToValue(entriesNode, List.class);
  }

  /**
   * Numeric types map straight to suffixes. Any other value is cast to String and trial-parsed as
   * a date, e.g. Long 5 gives "_l" and "abc" gives "_s". A null value fails the parse and also
   * gives "_s".
   */
  private String determineSuffix(Object value) {
    if (value instanceof Long) {
      return "_l";
    } else if (value instanceof Integer) {
      return "_i";
    } else if (value instanceof Float) {
      return "_f";
    } else if (value instanceof Double) {
      return "_d";
    } else {
      String stringValue = (String) value;
      try {
        dateFormat.parseDateTime(stringValue);
        return "_dt";
      } catch (Throwable t) {
        // FIXME: since we don't know the custom fields before hand, we have to "guess" the type ...
        // we can't just have everything as strings because then range queries would fail,
        // so we try to guess at the data type found in the custom property
      }
    }

    return "_s";
  }

  /**
   * Maps each suffix from determineSuffix back to the Java class stored with the value; an unknown
   * suffix gives String.
   */
  private Class<?> determineClass(String suffix) {
    if (suffix.equals("_l")) {
      return Long.class;
    } else if (suffix.equals("_i")) {
      return Integer.class;
    } else if (suffix.equals("_d")) {
      return Double.class;
    } else if (suffix.equals("_f")) {
      return Float.class;
    } else if(suffix.equals("_dt")) {
      return Date.class;
    } else {
      return String.class;
    }
  }

  /**
   * Builds index fields for one item: custom template fields, then owner, naming, URL and size
   * fields, then ACLs when trimming is on. Root paths and bucket ids give an empty map.
   */
  @Override
  public Map<String, FS.Metadata> getMetadata(String id) throws FSException {
    Map<String, FS.Metadata> metadata = new HashMap<>();

    // bucket ids and root paths have no item metadata
    if (StringUtils.startsWith(id, ":bucket_id:") || isRootPath(id)) {
      return metadata;
    }
    // Ids may arrive as "user;item", app.box.com URLs or bare ids, so they are normalized before
    // the index lookup.
    String theId = extractIdFromBoxItemUrl(id);

    // The index is tried first; on a miss getItem may fetch the item from Box and add it to the
    // index.
    BoxPrefetchItem item = boxPreFetchIndex.get(theId, false, null,null);
    if (item == null) {
      item = getItem(theId);
    }
    if (item == null) {
      return metadata;
    } else {
      if (item.getMetadata() != null) {
        List<Map<String, String>> entries = null;
        boolean noMetadata = false;
        // A parse failure only skips the custom template fields; the fixed item fields below are
        // still added.
        try {
          entries = getFileMetadata(theId);
        } catch (Throwable e) {
          noMetadata = true;
          LOG.debug("Error while trying to get metadata", e);
        }
        if (!noMetadata && !entries.isEmpty()) {
          for (Map<String, String> entry : entries) {
            // We need to go through this and see how it looks and change the metadata id as needed.
            // There might be extra fields in metadata we might need to de-duplicate if there is any
            String templateName = entry.get("$template");
            String scopeName = entry.get("$scope");
            String metadataId;

            for (String key : entry.keySet()) {
              if (!key.startsWith("$")) {

                Object value = entry.get(key);
                String suffix = determineSuffix(value);

                // For example a global/properties key "dept" with a string value becomes "dept_s".
                if (scopeName.equals("global") && templateName.equals("properties")) {
                  // global/properties fields are not prefixed with the template name
                 metadataId = key+suffix;
                }else {
                  metadataId = String.format("%s_%s%s", templateName, key, suffix);
                }

                // Date strings are stored as java.util.Date so the value matches the Date class
                // that determineClass returns for "_dt".
                if (suffix.equals("_dt")) {
                  value = dateFormat.parseDateTime((String)value).toDate();
                }

                Class clazz = determineClass(suffix);

                metadata.put(metadataId, new FS.Metadata(value, clazz));
              } else {
                // We are not using $type, $parent, $template, $scope, $canEdit metadata at all at the moment
              }
            }
          }
        }
      }
      // Owner, user-id, user-name and role fields are added only when the item has them.
      if (item.getOwnerLoginId() != null) {
        metadata.put("owner", new FS.Metadata(item.getOwnerLoginId(), String.class));
      }

      if (item.getOwnerUserId() != null) {
        metadata.put("owner_user_id_s", new FS.Metadata(item.getOwnerUserId(), String.class));
      }

      if (item.getOwnerUserName() != null) {
        metadata.put("owner_user_name_s", new FS.Metadata(item.getOwnerUserName(), String.class));
      }

      if (item.getRole() != null) {
        metadata.put("group", new FS.Metadata(item.getRole(), String.class));
      }

      // "created" is always added, even when the item has no creation date.
      metadata.put("created", new FS.Metadata(item.getCreatedAt(), Date.class));
      // For example a path collection "/Docs" and file name "a.pdf" give name_s "a.pdf" and path_s
      // "/Docs/a.pdf".
      metadata.put("name_s", new FS.Metadata((isRootPath(id) ? getFileSeparator() : item.getFileName()), String.class));
      metadata.put("path_s", new FS.Metadata(
          (isRootPath(id) ? getFileSeparator() : (item.getPathCollection() + getFileSeparator() + item.getFileName())),
          String.class));
      metadata.put("box_item_id_s", new FS.Metadata(item.getId(), String.class));
      metadata.put("box_type_s", new FS.Metadata(item.getItemType(), String.class));
      if (!StringUtils.isEmpty(item.getDescription())) {
        metadata.put("description_s", new FS.Metadata(item.getDescription(), String.class));
      }
      if (item.getSize() != null) {
        metadata.put("size_l", new FS.Metadata(item.getSize(), Long.class));
      }
      // Tags are added only when the list is non-empty.
      if (item.getTags() != null && !item.getTags().isEmpty()) {
        metadata.put("tags_ss", new FS.Metadata(item.getTags() == null ? Lists.newArrayList() : item.getTags(), List.class));
      }
      if (item.getBoxUrl() != null) {
        metadata.put("box_url_s", new FS.Metadata(item.getBoxUrl(), String.class));
      }

      if (item.getDownloadUrl() != null) {
        metadata.put("download_url_s", new FS.Metadata(item.getDownloadUrl(), String.class));
      }
      if (item.getVanityUrl() != null) {
        metadata.put("vanity_url_s", new FS.Metadata(item.getVanityUrl(), String.class));

      }
      // User ACLs are added whenever trimming is on and any users are found; group ACLs also need
      // group trimming enabled.
      if (securityTrimmingEnabled && !isRootPath(id)) {
        PermissionsSet permissions = getBoxItemPermissions(item);
        if (!permissions.getPermittedUsers().isEmpty()) {
          LOG.info("Found collaboration users for item {}: {}: {}", item.getId(), item.getFileName(), StringUtils.join(permissions.getPermittedUsers(), ", "));
          metadata.put("acl_users_ss", new FS.Metadata(permissions.getPermittedUsers(), Set.class));
        }
        if (groupSecurityTrimming && !permissions.getPermittedGroups().isEmpty()) {
          LOG.info("Found collaboration groups for item {}: {}", item.getId(), StringUtils.join(permissions.getPermittedGroups(), ", "));
          metadata.put("acl_groups_ss", new FS.Metadata(permissions.getPermittedGroups(), Set.class));
        }
      }
      return metadata;
    }
  }

  /**
   * Starts from the parent folder for a file or from the item itself for a folder, then climbs
   * parents through the index until it finds users. Groups start from that first folder. If they
   * are empty, the climb continues from the parent of the folder where the user search stopped. A
   * null item, or a file without a parent id, gives empty sets.
   */
  private PermissionsSet getBoxItemPermissions(BoxPrefetchItem item) throws FSException {
    if (item != null) {
      BoxPrefetchItem folder = null;
      if ("file".equals(item.getItemType()) && item.getParentFolderId() != null) {
        folder = boxPreFetchIndex.get(item.getParentFolderId(), false, null, null);
      } else if ("folder".equals(item.getItemType())) {
        folder = item;
      }

      Set<String> users = folder == null ? new HashSet<>() : folder.getUsers();
      Set<String> groups = folder == null ? new HashSet<>() : folder.getGroups();
      // find user permissions for item
      while ((users == null || users.isEmpty()) && folder != null && folder.getParentFolderId() != null) {
        folder = boxPreFetchIndex.get(folder.getParentFolderId(), false, null, null);
        if (folder != null) {
          users = folder.getUsers();
        }
      }

      // find group permissions for item
      while ((groups == null || groups.isEmpty()) && folder != null && folder.getParentFolderId() != null) {
        folder = boxPreFetchIndex.get(folder.getParentFolderId(), false, null, null);
        if (folder != null) {
          groups = folder.getGroups();
        }
      }
      return new PermissionsSet(users == null ? new HashSet<>() : users, groups == null ? new HashSet<>() : groups);
    } else {
      return new PermissionsSet(new HashSet<>(), new HashSet<>());
    }
  }

  @Override
  public int getLength(String id) throws FSException {
    // Root paths and bucket ids have no content, so their length is 0.
    if (isRootPath(id) || StringUtils.startsWith(id, ":bucket_id:")) {
      return 0;
    }
    String theId = extractIdFromBoxItemUrl(id);
    BoxPrefetchItem item = this.boxPreFetchIndex.get(theId, false, null,null);
    if (item == null) {
      item = getItem(theId);
    }
    // Sizes above the int range are clamped, e.g. 3,000,000,000 bytes is reported as
    // 2,147,483,647. An unknown item or size gives 0.
    if (item == null || item.getSize() == null) {
      return 0;
    }
    return item.getSize() <= Integer.MAX_VALUE ? item.getSize().intValue() : Integer.MAX_VALUE;
  }

  @Override
  public byte[] read(String id) throws FSException {
    if (isRootPath(id) || StringUtils.startsWith(id, ":bucket_id:")) {
      return new byte[0];
    }
    String theId = extractIdFromBoxItemUrl(id);
    String theUserId = extractUserIdFromBoxItemUrl(id);
    BoxPrefetchItem item = this.boxPreFetchIndex.get(theId, false, null,null);
    BoxAPIConnection boxAPIConnection;
    if (!this.isServiceAccount) {
      boxAPIConnection = this.getBoxConnection(boxJwtAppUserId);
    } else if (item == null) {
      boxAPIConnection = this.getBoxConnection(theUserId);
    } else {
      boxAPIConnection = this.getBoxConnection(item.getUserId());
    }
    BoxFile file = new BoxFile(boxAPIConnection, theId);

    try (ByteArrayOutputStream baio = new ByteArrayOutputStream()) {
      file.download(baio);
      return baio.toByteArray();
    } catch (BoxAPIException e) {
      // The error message includes the index item as JSON; if serializing it fails, a message with
      // only the id is thrown instead.
      try {
        throw new FSException(
            String.format("BoxException happened during file download on item %s. As UserError response: %s",
                mapper.writeValueAsString(item), e.getResponse()), e);
      } catch (JsonProcessingException jpe) {
        throw new FSException("Failed to download file with ID '" + id + "'", e);
      }
    } catch (IOException e) {
      try {
        throw new FSException(String.format("IOException happened during file download on item %s",
            mapper.writeValueAsString(item)), e);
      } catch (JsonProcessingException jpe) {
        throw new FSException("Failed to download file with ID '" + id + "'", e);
      }
    }
  }

  @Override
  public InputStream getInputStream(String id) throws FSException {
    return new ByteArrayInputStream(read(id));
  }

  @Override
  public void validateConfig(CrawlConfig.View testConfig) throws CrawlConfigException {
    List<String> invalidPaths = new ArrayList<>();
    boolean hasRoot = false;
    boolean hasNonRoot = false;
    for (String startLink : testConfig.getGlobalStringArray("startLinks")) {

      // A start link is valid when its id is a root path, matches BOX_FILE_URI_PATTERN, is
      // numeric, or is an app.box.com file or folder URL.
      String theItemId = extractIdFromBoxItemUrl(startLink);
      if (!isRootPath(theItemId)) {
        if (!BoxFS.BOX_FILE_URI_PATTERN.matcher(theItemId).matches() && !StringUtils.isNumeric(theItemId)
            && !StringUtils.startsWith(theItemId, "https://app.box.com/file/")
            && !StringUtils.startsWith(theItemId, "https://app.box.com/folder/")) {
          invalidPaths.add(theItemId);
        }
      }
      // Root detection here uses the raw start link, e.g. "/" plus "123" gives the mixing error.
      if (isRootPath(startLink)) {
        hasRoot = true;
      } else {
        hasNonRoot = true;
      }
    }

    if (hasRoot && hasNonRoot) {
      throw new CrawlConfigException("startLinks", "Cannot mix root and non-root paths.");
    }

    if (!invalidPaths.isEmpty()) {
      throw new CrawlConfigException("startLinks", StringUtils.join(invalidPaths, ", "));
    }

    int numServiceAccountParams = 0;
    if (!StringUtils.isEmpty(testConfig.getString("appUserId"))) {
      numServiceAccountParams++;
    }
    if (!StringUtils.isEmpty(testConfig.getString("privateKeyFile"))) {
      numServiceAccountParams++;
    }
    if (!StringUtils.isEmpty(testConfig.getString("privateKeyPassword"))) {
      numServiceAccountParams++;
    }
    if (!StringUtils.isEmpty(testConfig.getString("publicKeyId"))) {
      numServiceAccountParams++;
    }

    // Only the presence of "refreshTokenFile" counts as OAuth configuration; its value is not
    // checked.
    boolean hasRefreshToken = testConfig.hasProperty("refreshTokenFile");
    if (numServiceAccountParams == 0 && !hasRefreshToken) {
      throw new CrawlConfigException("numDistributedDatasources",
          "You either need to supply {App userID, public key, private key, private key password} for service account or {boxOauthToken} for oauth account");
    } else if (!hasRefreshToken && numServiceAccountParams < 4) {
      throw new CrawlConfigException("numDistributedDatasources", String.format(
          "You either need to supply all 4 params {App userID, public key, private key, private key password} for service account. You have only specified %s of them",
          numServiceAccountParams));
    } else if (testConfig.hasProperty("appUserId") && !testConfig.hasProperty("distributedCrawlDatasourceIndex")) {
      throw new CrawlConfigException("distributedCrawlDatasourceIndex",
          "Need to have a distributed crawl index solr collection name specified when using Service Account.");
    }

    String sharedLinkAccess = testConfig.getString("generatedSharedLinksAccess");
    if (!StringUtils.isEmpty(sharedLinkAccess)) {
      boolean valid;
      try {
        // Enum.valueOf matches exact constant names and throws IllegalArgumentException for any
        // other string.
        valid = Enum.valueOf(BoxSharedLink.Access.class, sharedLinkAccess) != null;
      } catch (IllegalArgumentException iae) {
        valid = false;
      }
      if (!valid) {
        throw new CrawlConfigException("generatedSharedLinksAccess",
            "Invalid value for the 'shared link access'. Needs to be one of " + StringUtils
                .join(BoxSharedLink.Access.values(), ", "));
      }
    }

    // TODO: Figure out how to still log this if an exception is thrown and not have to loop back around to the caller
    boolean gotUser = false;
    try {
      // Any failure during the lookup is swallowed, so it is reported as the app user not being
      // found.
      gotUser = boxFacade.getIntBasedAppUserId(boxJwtAppUserId, getBoxConnection(boxJwtAppUserId)) != null;
    } catch (Exception e) {
    }
    if (!gotUser) {
      throw new CrawlConfigException("appUserId",
          String.format("Was not able to find the enterprise app user %s for this account.", boxJwtAppUserId));
    }
  }

  @Override
  public void close() {
    if (null != errorCache) {
      errorCache.clear();
    }
    if (null != boxPreFetchIndex) {
      boxPreFetchIndex.close();
    }

    if (null != apiConnectionMap) {
      apiConnectionMap.clear();
    }
  }

  @Override
  public String[] getDirectoryListing(String id) throws FSException {
    Set<String> files = new HashSet<>();
    if (isStartLink(id) && !this.boxPreFetchIndex.isJobAlreadyDone()) {
      // the first time 'getDirectoryListing' is called to start with all bucket ids that this
      // job index is responsible for
      Set<Integer> bucketIds = boxPreFetchIndex.createDistributedCrawlCollection(getBoxConnection(boxJwtAppUserId));
      LOG.info("After the prefetch index was created, found {} first level bucketIds.", bucketIds.size());
      int numResponsibleFor = 0;
      for (Integer bucketId : bucketIds) {
        // Integer.hashCode is the value itself, so ownership is bucketId % N. E.g. with 3
        // datasources, index 1 owns buckets 1, 4 and 7 but not 2.
        if ((bucketId.hashCode() % numDistributedDatasources) == distributedCrawlDatasourceIndex) {
          LOG.info("This datasource index {} is responsible for "
                  + "distributed bucket ID {} (hash code {}). Adding it to the crawl queue.",
              distributedCrawlDatasourceIndex, bucketId, bucketId.hashCode());
          files.add(":bucket_id:" + bucketId);
          numResponsibleFor++;
        } else {
          LOG.info("This datasource index {} is not responsible for " + "distributed bucket ID. Skipping.",
              distributedCrawlDatasourceIndex);
        }
      }
      LOG.info("This job index {} is responsible for {} out of the {} buckets.", distributedCrawlDatasourceIndex,
          numResponsibleFor, bucketIds.size());
    } else {
      files = boxPreFetchIndex.getChildrenIds(id, true);
      LOG.info("Retrieved directory listing for {} and got {} files.", id, files.size());
    }
    return files.toArray(new String[files.size()]);
  }

  private boolean isStartLink(String id) {
    boolean isRootPath = isRootPath(id);
    for (String startLink : this.startLinks) {
      if ((isRootPath && isRootPath(startLink)) || (!isRootPath && startLink.endsWith(id))) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean exists(String id) throws FSException {
    try {
      // bucket ids and root paths always exist
      if (isRootPath(id) || StringUtils.startsWith(id, ":bucket_id:")) {
        return true;
      }
      String theItemId = extractIdFromBoxItemUrl(id);
      BoxPrefetchItem item = boxPreFetchIndex.get(theItemId, false, null,null);
      if (item == null) {
        item = getItem(theItemId);
      }
      return item != null;
    } catch (BoxAPIException e) {
      handleBoxApiException("Error calling Exists on item " + id, e);
    }
    return false;
  }

  /**
   * Drops a "user;" prefix, e.g. "12;34" gives "34", and reduces Box URLs to the bare id. The URL
   * checks test the original argument, so they apply only when there is no user prefix.
   */
  public static String extractIdFromBoxItemUrl(String url) {
    String theItemId = url;
    int idxOfSemi = theItemId.indexOf(";");
    if (idxOfSemi > -1) {
      theItemId = theItemId.substring(idxOfSemi + 1);
    }
    if (BoxFS.BOX_FILE_URI_PATTERN.matcher(url).matches()) {
      theItemId = BoxFS.getFileIdFromBoxPath(url);
      if (theItemId == null) {
        theItemId = BoxFS.getFolderIdFromBoxPath(url);
      }
    } else if (StringUtils.startsWith(url, "https://app.box.com/folder/")) {
      theItemId = url.replace("https://app.box.com/folder/", "");
    } else if (StringUtils.startsWith(url, "https://app.box.com/file/")) {
      theItemId = url.replace("https://app.box.com/file/", "");
    }
    return theItemId;
  }

  /**
   * Returns the text before the first ';', e.g. "12;34" gives "12", or null when there is none.
   */
  public static String extractUserIdFromBoxItemUrl(String url) {
    String userId = null;
    int idxOfSemi = url.indexOf(";");
    if (idxOfSemi > -1) {
      userId = url.substring(0, idxOfSemi);
    }
    return userId;
  }

  @Override
  public boolean isDirectory(String id) throws FSException {
    // bucket ids and root paths are treated as directories
    if (isRootPath(id) || StringUtils.startsWith(id, ":bucket_id:")) {
      return true;
    }
    String theItemId = extractIdFromBoxItemUrl(id);
    BoxPrefetchItem item = boxPreFetchIndex.get(theItemId, false, null,null);
    if (item == null) {
      item = getItem(theItemId);
    }
    return item != null && "folder".equals(item.getItemType());
  }

  @Override
  public long getLastModified(String id) throws FSException {
    // bucket ids and root paths have no modification time
    if (isRootPath(id) || StringUtils.startsWith(id, ":bucket_id:")) {
      return 0;
    }
    BoxPrefetchItem item = boxPreFetchIndex.get(extractIdFromBoxItemUrl(id), false, null, null);
    return (item != null && item.getModifiedAt() != null) ? item.getModifiedAt().getTime() : 0;
  }

  /**
   * Only a 403 whose body carries one of the two markers is logged (email confirmation at info,
   * insufficient permission at error), with the stack trace only in diagnostic mode. Anything else
   * is rethrown to the caller.
   */
  private void handleBoxApiException(String message, BoxAPIException cause) {
    if ((cause.getResponseCode() == 403) && StringUtils.contains(cause.getResponse(), USER_EMAIL_CONFIRMATION_REQUIRED)) {
      if (diagnosticMode) {
        LOG.info(message + ", cause: " + USER_EMAIL_CONFIRMATION_REQUIRED, cause);
      } else {
        LOG.info(message + ", cause: " + USER_EMAIL_CONFIRMATION_REQUIRED);
      }
    } else if ((cause.getResponseCode() == 403) && StringUtils
        .contains(cause.getResponse(), ACCESS_DENIED_INSUFFICIENT_PERMISSIONS)) {
      if (diagnosticMode) {
        LOG.error(message + ", cause: " + ACCESS_DENIED_INSUFFICIENT_PERMISSIONS, cause);
      } else {
        LOG.error(message + ", cause: " + ACCESS_DENIED_INSUFFICIENT_PERMISSIONS);
      }
    } else {
      throw cause;
    }
  }

  @Override
  public String getFileSeparator() {
    // Box ids are joined with "/", which getMetadata also uses to build path_s.
    return "/";
  }

  @Override
  public String getDownloadURL(String filePath) throws FSException {
    BoxPrefetchItem item = boxPreFetchIndex.get(extractIdFromBoxItemUrl(filePath), false, null,null);
    return item != null && "file".equals(item.getItemType()) ? item.getDownloadUrl() : null;
  }

  @Override
  public BoxRecrawlEvents getEventsPage(String streamPosition, Date after) throws FSException {
    return boxPreFetchIndex.getEventsPage(streamPosition, after, getBoxConnection(boxJwtAppUserId));
  }

  @Override
  public String buildSignature(BoxRecrawlSignature boxRecrawlSignature) throws JsonProcessingException {
    return mapper.writeValueAsString(boxRecrawlSignature);
  }

  @Override
  public BoxRecrawlSignature getSignature(String stringSignature) throws Exception {
    return mapper.readValue(stringSignature, BoxRecrawlSignature.class);
  }

  @Override
  public BoxPrefetchItem getItem(String itemId) throws FSException {
    String cleanedId = extractIdFromBoxItemUrl(itemId);

    BoxPrefetchItem prefetchItem = boxPreFetchIndex.get(cleanedId, true, null, null);
    if (prefetchItem == null) {
      return boxPreFetchIndex.addItemToIndex(getBoxConnection(boxJwtAppUserId), cleanedId);
    } else {
      return prefetchItem;
    }
  }

  @Override
  public String getCrawlStartTimeUTC() {
    return boxPreFetchIndex.getCrawlStartTimeUTC();
  }

  @Override
  public void createJobStart() {
    boxPreFetchIndex.createJobStart();
  }

  /**
   * Retries only on FSException. Waits grow as 100 ms times 2 to the attempt number, e.g. 200, 400
   * then 800 ms, capped at 4 minutes. After boxMaxRequestAttempts attempts a RetryException is
   * thrown.
   */
  private <T> Retryer<T> getRetryer() {
    return RetryerBuilder
        .<T>newBuilder()
        .retryIfExceptionOfType(FSException.class)
        .withRetryListener(new RetryListener() {

          @Override
          public <V> void onRetry(Attempt<V> attempt) {
            // Failed attempts log the cause with its stack trace at warn; a successful attempt
            // logs its result.
            if (attempt.hasException()) {
              LOG.warn("Error: {}, retry: [{}]", attempt.getExceptionCause().getMessage(), attempt.getAttemptNumber(),
                  attempt.getExceptionCause());
            } else if (attempt.hasResult()) {
              LOG.info("Attempt [{}] was successful, result: [{}]", attempt.getAttemptNumber(), attempt.getResult());
            }
          }
        })
        .withWaitStrategy(WaitStrategies.exponentialWait(100, 4, TimeUnit.MINUTES))
        .withStopStrategy(StopStrategies.stopAfterAttempt(this.boxMaxRequestAttempts)).build();
  }
}
