/*
 * Crawls Box folders into a Solr collection and keeps that index current; a distributed crawl
 * later splits the indexed files into hash buckets. createDistributedCrawlCollection works one
 * folder depth at a time. Level 0 is every enterprise user's root folder or the configured start
 * links. Each deeper level lists the children of the folders written on the level before, which it
 * reads back from Solr, and a checkpoint document after each level lets a restart resume where it
 * stopped. Worker threads each own their own Box connections, and a request interceptor adds the
 * As-User header so listings run as the folder's user. Several datasources share the collection,
 * told apart by distributedDatasourceIndex, and each waits for all of them to report done;
 * getEventsPage then applies enterprise events to the same index.
 */
package crawler.common.filesystem.impl;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.BoxAPIException;
import com.box.sdk.BoxAPIRequest;
import com.box.sdk.BoxAPIResponse;
import com.box.sdk.BoxCollaboration;
import com.box.sdk.BoxCollaborator;
import com.box.sdk.BoxEvent;
import com.box.sdk.BoxFile;
import com.box.sdk.BoxFolder;
import com.box.sdk.BoxGroup;
import com.box.sdk.BoxItem;
import com.box.sdk.BoxSharedLink;
import com.box.sdk.BoxUser;
import com.box.sdk.EventLog;
import com.box.sdk.PartialCollection;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.component.CollectionManager;
import com.ixsadex.apollo.component.SearchClusterComponent;

import crawler.common.filesystem.BoxRecrawlEvents;
import crawler.common.filesystem.BoxRecrawlSignature;
import crawler.common.filesystem.BoxRecrawlType;

import java.io.IOException;
import java.net.Proxy;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.FacetField;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.CursorMarkParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance owns a fixed thread pool and a Solr client bound to the shared crawl collection,
 * so close must be called to stop the pool. Every Solr document it writes carries item_type_s,
 * whose values are user, file, folder, error and the job marker types, and every query here
 * filters on that field.
 */
public class BoxPreFetchIndex {

    /**
     * Used only by getCrawlStartTimeUTC. The trailing Z is a quoted literal, so the formatter
     * applies no zone; the caller must pass a time already converted to UTC.
     */
    public static DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");

    /**
     * A parent id containing this prefix is not a real folder: getChildrenIds strips the prefix
     * and returns every file in the bucket named by the rest, so ":bucket_id:5" yields all files
     * with bucket_id_i 5.
     */
    public static final String BUCKET_ID_PREFIX = ":bucket_id:";
    private static final Logger LOG = LoggerFactory.getLogger(BoxPreFetchIndex.class);
    /**
     * Field list requested from Box for every listing and item fetch.
     * addItemToBoxEnterpriseCrawlIndex reads owned_by, trashed_at, permissions, shared_link,
     * path_collection and the four date fields, so removing one here leaves the matching Solr
     * field empty or breaks the owner and trash checks.
     */
    public static final String[] FIELDS = new String[] {"name","owned_by","trashed_at","has_collaborations","tags",
            "parent","modified_at","content_created_at","content_modified_at","created_at","path_collection",
            "size","permissions","description","shared_link"};
    /**
     * Shared by the crawl rounds and the event re-fetch; each use submits tasks with invokeAll and
     * waits for them, so only one batch runs at a time per instance.
     */
    private ExecutorService executorService;
    private String distributedCrawlCollectionName;
    private int distributedDatasourceIndex;
    /**
     * Number of job_status documents with status done that waitUntilAllOtherJobsComplete waits to
     * see before the crawl result is returned.
     */
    private int numDistributedDatasources;
    /**
     * Modulus for getBucketIndexForBoxItemId and the facet limit in
     * getPartitionBucketIndexesWithItems; it must be positive or the bucket computation throws
     * ArithmeticException.
     */
    private int partitionBucketCount;
    /**
     * Number of worker tasks per round, forced to 1 when no service account is configured,
     * although the pool itself is sized from the constructor argument.
     */
    private int numPreIndexFetchThreads;
    private SolrClient solrClient;
    private BoxFacade boxFacade;
    private String[] startLinks;
    /**
     * Page size for every folder listing, kept within 1 to 1000 by the constructor.
     */
    private Integer limitChildDocsPerFetch;
    private Integer maxRequestAttempts;
    /**
     * Regular expressions matched against a user's whole login with matches(), so a pattern must
     * cover the full login, not just part of it.
     */
    private HashSet<Pattern> excludedUsers;
    private String boxApiKey;
    private String boxSecretKey;
    private String boxAppUserId;
    /**
     * Second form of the app user's id; addUserHeaderToApiRequest skips the As-User header when
     * the target user equals either this or boxAppUserId.
     */
    private String boxAppUserIdIntBased;
    private String boxPublicKeyId;
    private String boxOAuthRefreshToken;
    private String boxOAuthRefreshTokenFile;
    private String boxPrivateKeyFile;
    private String boxPrivateKeyPassword;
    /**
     * Comma-separated login prefixes split by getUserFilters; it is also stored on every document
     * written, and a non-empty value limits getEventsPage to events created by matching users.
     */
    private String userFilterTerm;
    /**
     * Exclusive upper bound on directory levels built; levels 0 to limit minus one are crawled. It
     * is unboxed in the loop test, so it must be non-null.
     */
    private Integer limitDirectoryNestingDepth;
    private Proxy proxy;
    /**
     * True only when app user id, private key file and public key id are all non-empty; it decides
     * whether As-User headers are sent and whether a root start link means enumerating every
     * enterprise user.
     */
    private boolean serviceAccount;
    /**
     * Polled by every crawl and event loop so close stops them between items; shutdownNow also
     * interrupts the workers, which check the interrupt flag too.
     */
    private boolean isClosed = false;
    private Integer readTimeoutMs;

    private Integer connectTimeoutMs;

    /**
     * Copies the settings, creates the fetch pool and makes sure the Solr collection exists before
     * taking a client for it. The pool is sized from numPreIndexFetchThreads even when the task
     * count is later reduced to 1.
     */
    public BoxPreFetchIndex(CollectionManager collectionManager, SearchClusterComponent searchClusterComponent, String distributedCrawlCollectionName,
                            int distributedDatasourceIndex, int numDistributedDatasources, int partitionBucketCount, int numPreIndexFetchThreads, BoxFacade boxFacade, String[] startLinks,
                            Integer limitChildDocsPerFetch, Integer maxRequestAttempts, HashSet<Pattern> excludedUsers, String boxApiKey, String boxSecretKey, String boxAppUserId, String boxAppUserIdIntBased,
                            String boxPublicKeyId, String boxPrivateKeyFile, String boxPrivateKeyPassword, String boxOAuthRefreshToken,
                            String boxOAuthRefreshTokenFile, String userFilterTerm, Integer limitDirectoryNestingDepth, Proxy proxy,
                            Integer readTimeoutMs, Integer connectTimeoutMs) {
        this.executorService = Executors.newFixedThreadPool(numPreIndexFetchThreads);
        this.distributedCrawlCollectionName = distributedCrawlCollectionName;
        this.numDistributedDatasources = numDistributedDatasources;
        this.distributedDatasourceIndex = distributedDatasourceIndex;
        this.partitionBucketCount = partitionBucketCount;
        this.boxFacade = boxFacade;
        this.startLinks = startLinks;
        // Null, zero, negative or over-1000 values fall back to 1000; for example 5000 becomes
        // 1000 and 250 stays 250.
        if (limitChildDocsPerFetch != null && limitChildDocsPerFetch <= 1000 && limitChildDocsPerFetch > 0) {
            this.limitChildDocsPerFetch = limitChildDocsPerFetch;
        } else {
            this.limitChildDocsPerFetch = 1000;
        }
        this.maxRequestAttempts = maxRequestAttempts;
        this.excludedUsers = excludedUsers;
        this.boxApiKey = boxApiKey;
        this.boxSecretKey = boxSecretKey;
        this.boxAppUserId = boxAppUserId;
        this.boxPrivateKeyFile = boxPrivateKeyFile;
        this.boxPublicKeyId = boxPublicKeyId;
        this.boxPrivateKeyPassword = boxPrivateKeyPassword;
        this.boxOAuthRefreshToken = boxOAuthRefreshToken;
        this.boxOAuthRefreshTokenFile = boxOAuthRefreshTokenFile;
        this.userFilterTerm = userFilterTerm;
        this.limitDirectoryNestingDepth = limitDirectoryNestingDepth;
        this.proxy = proxy;
        this.readTimeoutMs = readTimeoutMs;
        this.connectTimeoutMs = connectTimeoutMs;
        this.serviceAccount = !StringUtils.isEmpty(boxAppUserId) && !StringUtils.isEmpty(boxPrivateKeyFile) &&
                !StringUtils.isEmpty(boxPublicKeyId);
        // Without a service account every listing runs on one task, because no As-User header can
        // be set to spread work across users.
        this.numPreIndexFetchThreads = serviceAccount ? numPreIndexFetchThreads : 1;
        this.boxAppUserIdIntBased = boxAppUserIdIntBased;
        // getCollection throwing is taken to mean the collection is missing, so a CRAWL_DB system
        // collection is created; if creation also fails, construction stops with a
        // RuntimeException and no client is ever taken.
        try {
            searchClusterComponent.getCollection(distributedCrawlCollectionName);
        } catch (Exception e) {
            Collection coll = new Collection(distributedCrawlCollectionName, new Date(),
                    "default", -1, null, null);
            try {
                collectionManager.createSystemCollection(coll, Collection.CollectionType.CRAWL_DB,
                        "crawler.common.filesystem.impl.BoxPreFetchIndex", "crawler.common.filesystem.impl.BoxPreFetchIndex",
                        Collections.emptyList(), false, null);
            } catch (RESTError restError) {
                throw new RuntimeException("Could not find nor create the box pre-fetch Collection " + distributedCrawlCollectionName);
            }
        }
        // Taken after the create step so the client refers to a collection that now exists.
        this.solrClient = searchClusterComponent.getSolrServer(distributedCrawlCollectionName);
    }
    /**
     * Sets the flag first so loops that are between items exit cleanly, then interrupts any
     * running fetch tasks. The pool cannot be reused afterwards.
     */
    public void close() {
        isClosed = true;
        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdownNow();
        }
    }
    /**
     * Builds this datasource's part of the index unless a finished status already exists, waits
     * for every datasource to finish, then returns the bucket ids found in the facet over file
     * documents. Each level is checkpointed and committed before the next starts, because the next
     * level's work list is read back from Solr and only committed documents are visible to that
     * query.
     */
    public Set<Integer> createDistributedCrawlCollection(BoxAPIConnection adminBoxApiConnection) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        if (solrClient == null) {
            LOG.error("Could not fetch item ID map because couldn't get a solr client for the pre-fetch distributed crawl collection.");
        }
        // A datasource that has already finished skips straight to waiting, so a restarted node
        // still returns the bucket set.
        if (isJobAlreadyDone()) {
            LOG.info("Pre-fetch index already built for distributed datasource index {}", distributedDatasourceIndex);
        } else {
            LOG.info("Building Pre-fetch index for distributed datasource index {}", distributedDatasourceIndex);
            // Two connections per thread index: the first lists folders with an As-User
            // interceptor for the folder's user, the second is handed to
            // addItemToBoxEnterpriseCrawlIndex for metadata and collaboration calls. Each thread
            // index owns its pair, so setting an interceptor never touches another thread's
            // requests.
            Map<Integer, BoxAPIConnection> userApiConnections = new HashMap<>();
            Map<Integer, BoxAPIConnection> subUserApiConnections = new HashMap<>();
            for (int i=0;i<numPreIndexFetchThreads;i++) {
                userApiConnections.put(i, boxFacade.newApiConnection(boxApiKey, boxSecretKey, boxOAuthRefreshToken, boxAppUserId, boxPublicKeyId, boxPrivateKeyFile, boxPrivateKeyPassword, maxRequestAttempts, true, proxy, readTimeoutMs, connectTimeoutMs));
                subUserApiConnections.put(i, boxFacade.newApiConnection(boxApiKey, boxSecretKey, boxOAuthRefreshToken, boxAppUserId, boxPublicKeyId, boxPrivateKeyFile, boxPrivateKeyPassword, maxRequestAttempts, true, proxy, readTimeoutMs, connectTimeoutMs));
            }

            boolean hasMoreRecords = true;
            // Resumes at one past the last checkpointed level, or at 0 when there is no
            // checkpoint.
            int directoryNestLevel = getLatestDirectoryNestLevelCompleted();
            // With a limit of 3 and no checkpoint the loop handles levels 0, 1 and 2; with a
            // checkpoint at level 1 it starts at 2 and handles only level 2.
            while (!isClosed && hasMoreRecords && directoryNestLevel < limitDirectoryNestingDepth) {
                // Potentially this is all users
                Set<BoxPrefetchObject> userIdListOrStartLinkRootLevel = new HashSet<>();
                // Directories or files we are crawling in this job
                Set<BoxPrefetchItem> itemSet = new HashSet<>();
                // If root, first get all the users or the start links
                if (directoryNestLevel == 0) {
                    // Only a service account with a root start link enumerates users; otherwise
                    // the start links are listed directly and their children are written as level
                    // 0 in the same call.
                    if (serviceAccount && DefaultBoxDelegate.isRootPath(startLinks[0])) {
                        indexUsersFromBox(userFilterTerm, adminBoxApiConnection, userIdListOrStartLinkRootLevel);
                    } else {
                        addStartLinksToFirstLevelDirectory(userFilterTerm, adminBoxApiConnection, userApiConnections);
                    }

                } else {
                    // Otherwise get the folders indexed on the previous nest level
                    getNextDirectoryNestLevelUserIdListFromSolr(directoryNestLevel, itemSet);
                }

                if (directoryNestLevel == 0) {
                    if (!userIdListOrStartLinkRootLevel.isEmpty()) {
                        createBoxItemIdIndexForRootLevel(userFilterTerm, limitChildDocsPerFetch, userApiConnections, subUserApiConnections, directoryNestLevel, userIdListOrStartLinkRootLevel);
                    } else {
                        // When the users set is empty, the crawl continues only on the start-link
                        // path, where that set is never filled; a service account at the root that
                        // found no active user stops here.
                        hasMoreRecords = !serviceAccount || !DefaultBoxDelegate.isRootPath(startLinks[0]);
                    }
                } else {
                    if (itemSet.isEmpty()) {
                        hasMoreRecords = false;
                    } else {
                        getNestedDirectoryLevel(userFilterTerm, limitChildDocsPerFetch, userApiConnections, subUserApiConnections, directoryNestLevel, itemSet);
                    }
                }
                // The checkpoint id is fixed per datasource index, so each level overwrites the
                // previous checkpoint and getLatestDirectoryNestLevelCompleted sees only the
                // latest level.
                createJobCheckpoint(userFilterTerm, directoryNestLevel, "Completed with " + ((directoryNestLevel == 0)? "the root directories":("directory level " + directoryNestLevel)));
                commitToSolr();
                directoryNestLevel++;
            }

            createJobStatus(userFilterTerm, "done", stopwatch.elapsed(TimeUnit.SECONDS));
            commitToSolr();
        }

        // Waits for every datasource, so the bucket facet below counts files from the whole
        // collection and not just this node's part.
        waitUntilAllOtherJobsComplete();
        // Get all the buckets' ids we will fan out to, so we can assign a bucket ID
        return getPartitionBucketIndexesWithItems();
    }

    /**
     * Solr failures are logged and not rethrown, so a failed commit leaves later queries reading
     * the last committed state while the crawl carries on.
     */
    private void commitToSolr() {
        try {
            solrClient.commit();
        } catch (SolrServerException e) {
            LOG.error("Could not commit to solr", e);
        } catch (IOException e) {
            LOG.error("Could not close solr", e);
        }
    }

    /**
     * Page number times page size gives the offset; with limitChildDocsPerFetch 1000, fileIndex 2
     * requests children 2000 to 2999.
     */
    private PartialCollection<BoxItem.Info> getChildren(String folderId, BoxAPIConnection apiConnection, int fileIndex, int limitChildDocsPerFetch) throws BoxAPIException {
        BoxFolder boxFolder = new BoxFolder(apiConnection, folderId);
        return boxFolder.getChildrenRange(fileIndex * limitChildDocsPerFetch, limitChildDocsPerFetch, FIELDS);
    }
    /**
     * Lists a folder as its owner on a new connection, page by page until an empty page, and
     * writes each child owned by that user. Children are written with level -1 and a null parent,
     * which the parent rule allows because the level is not above 0, and with isFullCrawl true so
     * children already in the index are left as they are.
     */
    private void updateChildren(String folderId, String ownerUserId) throws BoxAPIException {
        BoxAPIConnection apiConnection = boxFacade.newApiConnection(boxApiKey, boxSecretKey, boxOAuthRefreshToken, boxAppUserId, boxPublicKeyId, boxPrivateKeyFile, boxPrivateKeyPassword, maxRequestAttempts, true, proxy, readTimeoutMs, connectTimeoutMs);
        apiConnection.setRequestInterceptor(request -> addUserHeaderToApiRequest(ownerUserId, request));
        BoxFolder boxFolder = new BoxFolder(apiConnection, folderId);
        int fileIndex = 0;
        PartialCollection<BoxItem.Info> partial = boxFolder.getChildrenRange(fileIndex * limitChildDocsPerFetch, limitChildDocsPerFetch, FIELDS);
        while (!partial.isEmpty()) {
            for (BoxItem.Info boxItem : partial) {
                if (boxItem.getOwnedBy() != null && ownerUserId.equals(boxItem.getOwnedBy().getID())) {
                    LOG.info("Child matching owner found - OwnerID={},Login={},FolderID={},ItemID={}",
                            boxItem.getOwnedBy().getID(), boxItem.getOwnedBy().getLogin(), folderId, boxItem);
                    addItemToBoxEnterpriseCrawlIndex(apiConnection, userFilterTerm, boxItem.getOwnedBy().getID(), boxItem.getOwnedBy().getLogin(), boxItem, -1, null, true);
                }
            }
            fileIndex++;
            partial = boxFolder.getChildrenRange(fileIndex * limitChildDocsPerFetch, limitChildDocsPerFetch, FIELDS);
        }
    }

    /**
     * Lists each user's root folder "0" as that user, in rounds that share one page index. Each
     * round gives every remaining user to the worker threads through a queue; users whose page
     * came back empty or forbidden are removed after the round, and the next round asks every
     * remaining user for the following page.
     */
    private void createBoxItemIdIndexForRootLevel(String userFilterTerm, Integer limitChildDocsPerFetch, Map<Integer, BoxAPIConnection> userApiConnections, Map<Integer, BoxAPIConnection> subUserApiConnections, int directoryNestLevel, Set<BoxPrefetchObject> prefetchObjects) {
        AtomicInteger fileIndex = new AtomicInteger(0);
        AtomicInteger docCountTicker = new AtomicInteger(0);
        // A user with 2500 root items and pages of 1000 gets pages 0, 1 and 2 with 1000, 1000 and
        // 500 items, and is removed in round 3 when that page is empty; the loop ends when the
        // last user runs out.
        while (!isClosed && !prefetchObjects.isEmpty()) {
            Set<BoxPrefetchObject> toRemove = Collections.synchronizedSet(new HashSet<>());
            BlockingQueue<BoxPrefetchObject> boxPrefetchUserBlockingQueue = new LinkedBlockingQueue<>();
            boxPrefetchUserBlockingQueue.addAll(prefetchObjects);
            List<Callable<Integer>> tasks = new ArrayList<>();
            for (int i=0;i<numPreIndexFetchThreads;i++) {
                final int nextThrId=i;
                tasks.add(() -> {
                    try {
                        BoxPrefetchObject user;
                        // The 100 ms poll returns null once the queue has drained, which ends the
                        // task; no item is handed out twice in one round.
                        while(!isClosed && !Thread.currentThread().isInterrupted() && (user = boxPrefetchUserBlockingQueue.poll(100L, TimeUnit.MILLISECONDS)) != null) {
                            final String userId = user.getId();
                            // The interceptor reads userId from this iteration, so each user's
                            // listing is sent as that user on this thread's own connection.
                            userApiConnections.get(nextThrId).setRequestInterceptor(request -> addUserHeaderToApiRequest(userId, request));

                            PartialCollection<BoxItem.Info> children = null;
                            try {
                                children = getChildren("0", userApiConnections.get(nextThrId), fileIndex.get(), limitChildDocsPerFetch);
                            } catch (BoxAPIException e) {
                                // Only a 403 with insufficient permissions records an error
                                // document and drops the user at once; any other Box error leaves
                                // children null and the check below drops the user the same way.
                                if (e.getResponseCode() == 403 && e.getResponse().contains("access_denied_insufficient_permissions")) {
                                    LOG.warn("Couldn't get user with \"userID={},login={}\"'s root directory using that userID as the As-User due to {}.",
                                            user.getId(), user.getLogin(), e.getResponse());
                                    createErrorEnterpriseCrawlSolrDoc(userFilterTerm, directoryNestLevel, user, e);
                                    toRemove.add(user);
                                    continue;
                                }
                            }
                            // An empty page means this user's root has no items at this offset, so
                            // the user is finished.
                            if (children == null || children.isEmpty()) {
                                toRemove.add(user);
                                continue;
                            }
                            Iterator<BoxItem.Info> childrenItemIter = children.iterator();
                            int countOfChildren = 0;
                            while (!isClosed && childrenItemIter.hasNext()) {
                                BoxItem.Info nextItemInfo = childrenItemIter.next();
                                BoxUser.Info ownedBy = nextItemInfo.getOwnedBy();
                                // A root folder can show items shared with the user; only items
                                // whose owner id or login equals the user's id are written, so
                                // each item is recorded under its owner.
                                if (ownedBy != null && (ownedBy.getID().equals(userId) || ownedBy.getLogin().equals(userId))) {
                                    LOG.info("Child matching owner found - OwnerID={},Login={},FolderID={},ItemID={}", userId, user.getLogin(), "root", nextItemInfo.getID());
                                    addItemToBoxEnterpriseCrawlIndex(subUserApiConnections.get(nextThrId), userFilterTerm, user.getId(), user.getLogin(), nextItemInfo, directoryNestLevel, null, true);
                                    docCountTicker.incrementAndGet();
                                    countOfChildren++;
                                } else {
                                    LOG.info("Skipping child because UserID={},Login={} does not match OwnedByLogin={},OwnedByUserId={} for FolderID={},ItemID={}",
                                            userId, user.getLogin(), (nextItemInfo.getOwnedBy() != null) ? nextItemInfo.getOwnedBy().getLogin() : "null",
                                            (nextItemInfo.getOwnedBy() != null) ? nextItemInfo.getOwnedBy().getID() : "null", "root", nextItemInfo.getID());
                                }
                            }
                            LOG.info("Root Level Batch Fetch - UserId={},Login={},countOfChildren={},UserFilterTerm={},FileIndex={},docCountTicker={}",
                                    user.getId(), user.getLogin(), countOfChildren, userFilterTerm, fileIndex, docCountTicker);
                        }
                        return docCountTicker.get();
                    } catch (Throwable e) {
                        LOG.error("Got error from root prefetch thread", e);
                        throw new RuntimeException(e);
                    }

                });
            }
            // Waits for all tasks, then removes finished users and advances the shared page index
            // for the next round.
            invokeAllTasks(prefetchObjects, fileIndex, toRemove, tasks);
        }
    }
    /**
     * Returning null lets the request go out as usual; the header is added only for a service
     * account and only when the target user is not the app user itself under either id form.
     */
    private BoxAPIResponse addUserHeaderToApiRequest(String userId, BoxAPIRequest request) {
        if (serviceAccount && !StringUtils.isEmpty(userId) &&
                !userId.equals(boxAppUserId) && !userId.equals(boxAppUserIdIntBased)) {
            request.addHeader("As-User", userId);
        }
        return null;
    }

    /**
     * Runs one round: blocks until every task ends, logs failed tasks without stopping, then
     * applies the removals and bumps the page index. Removals are applied only after all tasks
     * end, so the set is never changed while workers are reading the queue copied from it.
     */
    private void invokeAllTasks(Set<?> objSet, AtomicInteger fileIndex, Set<?> toRemove, List<Callable<Integer>> tasks) {
        try {
            executorService.invokeAll(tasks).forEach(ct -> {
                try {
                    int resCount = ct.get();
                    LOG.debug("Thread Finish docCountTicker={}", resCount);
                } catch (InterruptedException e1) {
                    Thread.currentThread().interrupt();
                    LOG.debug("Interrupt", e1);
                } catch (ExecutionException e1) {
                    LOG.error("Execution execption", e1);
                }
            });
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            LOG.debug("Interrupt", e);
        }
        // Runs on the calling thread after the round, so objSet needs no synchronization; toRemove
        // is synchronized because workers add to it concurrently.
        toRemove.forEach(objSet::remove);
        fileIndex.incrementAndGet();
    }

    /**
     * Same round and paging scheme as the root level, but the work list holds folders from the
     * previous level, each carrying the user id to impersonate. Children are written at the
     * current level with the folder as parent, and the folders among them become the next level's
     * work list.
     */
    private void getNestedDirectoryLevel(String userFilterTerm, Integer limitChildDocsPerFetch, Map<Integer, BoxAPIConnection> userApiConnections, Map<Integer, BoxAPIConnection> subUserApiConnections, int directoryNestLevel, Set<BoxPrefetchItem> itemSet) {
        AtomicInteger fileIndex = new AtomicInteger(0);
        AtomicInteger docCountTicker = new AtomicInteger(0);
        while (!isClosed && !itemSet.isEmpty()) {
            Set<BoxPrefetchItem> toRemove = Collections.synchronizedSet(new HashSet<>());
            BlockingQueue<BoxPrefetchItem> boxPrefetchItemBlockingQueue = new LinkedBlockingQueue<>();
            boxPrefetchItemBlockingQueue.addAll(itemSet);
            List<Callable<Integer>> tasks = new ArrayList<>();
            for (int i=0;i<numPreIndexFetchThreads;i++) {
                final int nextThrId=i;
                tasks.add(() -> {
                    try {
                        BoxPrefetchItem item;
                        while(!isClosed && !Thread.currentThread().isInterrupted() && (item = boxPrefetchItemBlockingQueue.poll(100L, TimeUnit.MILLISECONDS)) != null) {
                            final String userId = item.getUserId();
                            userApiConnections.get(nextThrId).setRequestInterceptor(request -> addUserHeaderToApiRequest(userId, request));

                            PartialCollection<BoxItem.Info> partialChildren;
                            try {
                                partialChildren = getChildren(item.getId(), userApiConnections.get(nextThrId), fileIndex.get(), limitChildDocsPerFetch);
                            } catch (BoxAPIException e) {
                                // Unlike the root level, any Box error here records an error
                                // document and drops the folder, so a failing folder is never
                                // retried on a later page.
                                LOG.error("Couldn't get item id {} as user \"userID={},login={}\"'s due to {}", item.getId(), item.getUserId(), item.getLogin(), e.getResponse(), e);
                                createErrorEnterpriseCrawlSolrDoc(userFilterTerm, directoryNestLevel, item, e);
                                toRemove.add(item);
                                continue;
                            }
                            if (partialChildren == null || partialChildren.isEmpty()) {
                                toRemove.add(item);
                                continue;
                            }
                            Iterator<BoxItem.Info> childrenItemIter = partialChildren.iterator();
                            int countOfChildren = 0;
                            while (!isClosed && childrenItemIter.hasNext()) {
                                BoxItem.Info nextItemInfo = childrenItemIter.next();
                                BoxUser.Info ownedBy = nextItemInfo.getOwnedBy();
                                // Only children owned by the folder's user are added
                                if (ownedBy != null && (ownedBy.getID().equals(userId) || ownedBy.getLogin().equals(userId))) {
                                    // The parent folder id is passed so that the level rule in
                                    // addItemToBoxEnterpriseCrawlIndex is met and getChildrenIds
                                    // can later find the item by parent.
                                    addItemToBoxEnterpriseCrawlIndex(subUserApiConnections.get(nextThrId), userFilterTerm, item.getUserId(), item.getLogin(), nextItemInfo, directoryNestLevel, item.getId(), true);
                                    LOG.info("Child Found that this user owns- OwnerID={},Login={},FolderID={},ItemID={}", userId, item.getLogin(), item.getId(), nextItemInfo.getID());
                                    docCountTicker.incrementAndGet();
                                    countOfChildren++;
                                } else {
                                    LOG.info("Skipping child because UserID={},Login={} does not match OwnedByLogin={},OwnedByUserId={} for FolderID={},ItemID={}",
                                            userId, item.getLogin(), (nextItemInfo.getOwnedBy() != null) ? nextItemInfo.getOwnedBy().getLogin() : "null",
                                            (nextItemInfo.getOwnedBy() != null) ? nextItemInfo.getOwnedBy().getID() : "null", "root", nextItemInfo.getID());
                                }
                            }
                            LOG.info("Level {} Directory found - Directory={},countOfChildren={},userFilterTerm={},UserId={},Login={},currentDirectoryLevel={},fileIndex={},docCountTicker={}",
                                    directoryNestLevel, item.getId(), countOfChildren, userFilterTerm, item.getUserId(), item.getLogin(), directoryNestLevel, fileIndex.get(), docCountTicker.get());
                        }
                        return docCountTicker.get();
                    } catch (Throwable e) {
                        LOG.error("Error during get directory level fetch thread", e);
                        throw new RuntimeException(e);
                    }
                });
            }
            invokeAllTasks(itemSet, fileIndex, toRemove, tasks);
        }

    }

    /**
     * Builds one Solr document for a Box file or folder and adds it with a 20-second commit
     * window. With isFullCrawl true an item already indexed is left untouched; otherwise the add
     * replaces any document with the same id. Trashed items and files without CAN_DOWNLOAD are
     * never written, and a level above 0 without a parent id throws.
     */
    private void addItemToBoxEnterpriseCrawlIndex(BoxAPIConnection userApiConnection,
                                                  String userFilterTerm, String userId, String login,
                                                  BoxItem.Info nextItemInfo, int directoryNestLevel, String parentFolderId, boolean isFullCrawl) {
        // exists returns false on a Solr error, so in that case the item is written again.
        if (isFullCrawl && exists(nextItemInfo.getID())) {
            LOG.info("Not adding itemId={} to the pre-fetch index because it is already there and isFullCrawl=true so it will not overwrite.",
                    nextItemInfo.getID());
            return;
        }
        if (nextItemInfo.getTrashedAt() != null) {
            LOG.info("Not adding itemId={} to the pre-fetch index because it has trashed_at={}.",
                    nextItemInfo.getID(), nextItemInfo.getTrashedAt());
            return;
        }
        SolrInputDocument doc = new SolrInputDocument();
        // Only folders get collaboration ACLs and the has_collaborations flag; files get metadata
        // instead.
        if (nextItemInfo instanceof BoxFolder.Info) {
            BoxFolder.Info nextFolderInfo = (BoxFolder.Info)nextItemInfo;
            doc.addField("has_collaborations_b", nextFolderInfo.getHasCollaborations());
            // box_url_s is multi-valued: a shared link URL added further down becomes a second
            // value after this web URL.
            doc.addField("box_url_s", String.format("https://app.box.com/folder/%s", nextFolderInfo.getID()));

            setFolderCollaborations(userApiConnection, userId, nextItemInfo, doc, nextFolderInfo);

            if (nextFolderInfo.getPermissions() != null) {
                for (BoxFolder.Permission p : nextFolderInfo.getPermissions()) {
                    doc.addField("permission_ss", p.toString());
                }
            }
        } else if (nextItemInfo instanceof BoxFile.Info) {
            BoxFile.Info nextFileInfo = (BoxFile.Info)nextItemInfo;
            doc.addField("box_url_s", String.format("https://app.box.com/file/%s", nextFileInfo.getID()));
            // Permissions come from the listing fields, so a file listed without a permissions
            // value also counts as not downloadable and is skipped.
            boolean canDownload = false;
            if (nextFileInfo.getPermissions() != null) {
                for (BoxFile.Permission p : nextFileInfo.getPermissions()) {
                    doc.addField("permission_ss", p.toString());
                    if (p == BoxFile.Permission.CAN_DOWNLOAD) {
                        canDownload = true;
                    }
                }
            }
            if (!canDownload) {
                LOG.info("Not pre-indexing Box File BoxFileId={} as UserId={} because user does not have CAN_DOWNLOAD permission.",
                        nextFileInfo.getID(), userId);
                return;
            }
            // The file's metadata-template entries, which DefaultBoxDelegate.getMetadata turns into custom fields.
            try {
                // The interceptor is set again here because this connection may have last been
                // used for another user.
                userApiConnection.setRequestInterceptor(request -> addUserHeaderToApiRequest(userId, request));
                // A metadata failure is logged and the file is still indexed without metadata_s.
                doc.addField("metadata_s", boxFacade.getFileMetadata(userApiConnection, nextFileInfo.getID()).getJSON());
            } catch (IOException | BoxAPIException e) {
                LOG.info("Could not get the metadata of BoxFileId={} as UserId={}", nextFileInfo.getID(), userId, e);
            }
        }
        BoxUser.Info ownedBy = nextItemInfo.getOwnedBy();
        doc.addField("file_name_s", nextItemInfo.getName());
        doc.addField("id", nextItemInfo.getID());
        // Anything that is not a folder is recorded as a file, and only file documents are counted
        // by the bucket facet and returned by bucket lookups.
        doc.addField("item_type_s", nextItemInfo instanceof BoxFolder.Info ? "folder" : "file");
        doc.addField("size_l", nextItemInfo.getSize());
        doc.addField("user_id_s", userId);
        doc.addField("login_s", login);

        // Root ids hash by user instead of item id, so a user's root lands in one bucket per user.
        int bucket = getBucketIndexForBoxItemId(nextItemInfo.getID(), userId);
        doc.addField("bucket_id_i", bucket);

        // Level 0 and level -1, used for start links, event updates and child refreshes, may have
        // no parent; any deeper level must have one.
        if (!StringUtils.isEmpty(parentFolderId)) {
            doc.addField("parent_folder_id_s", parentFolderId);
        } else if (directoryNestLevel > 0) {
            throw new RuntimeException(String.format("Critical Error: Item ID %s is directory level %s but is has no parentFolderId.",
                    nextItemInfo.getID(), directoryNestLevel));
        }
        // Owner id and login prefer the item's own owned_by and fall back to the user the item was
        // listed for.
        if (ownedBy != null && !StringUtils.isEmpty(ownedBy.getID())) {
            doc.addField("owner_id_s", ownedBy.getID());
        } else if (userId != null) {
            doc.addField("owner_id_s", userId);
        }
        if (ownedBy != null && !StringUtils.isEmpty(ownedBy.getLogin())) {
            doc.addField("owner_login_s", ownedBy.getLogin());
        } else if (login != null) {
            doc.addField("owner_login_s", login);
        }
        if (ownedBy != null && !StringUtils.isEmpty(ownedBy.getName())) {
            doc.addField("owner_user_name_s", ownedBy.getName());
        }
        if (ownedBy != null && ownedBy.getRole() != null) {
            doc.addField("owner_role_s", ownedBy.getRole().toString());
        }
        doc.addField("user_filter_term_s", userFilterTerm);
        doc.addField("directory_nest_level_i", directoryNestLevel);

        // Stored as a slash-joined folder path without the root, as built by generatePath.
        List<BoxFolder.Info> filePathList = nextItemInfo.getPathCollection();
        if (filePathList != null) {
            doc.addField("path_collection_s", generatePath(filePathList));
        }

        BoxSharedLink bsl = nextItemInfo.getSharedLink();
        if (bsl != null) {
            if (bsl.getURL() != null) {
                doc.addField("box_url_s", bsl.getURL());
            }
            if (bsl.getDownloadURL() != null) {
                doc.addField("download_url_s", bsl.getDownloadURL());
            }
            if (bsl.getVanityURL() != null) {
                doc.addField("vanity_url_s", bsl.getVanityURL());
            }
        }
        // Stores the later of modified_at and content_modified_at, and created_at_dt below stores
        // the earlier of its two dates.
        Date bestModifiedAtDate = getBestModifiedAt(nextItemInfo);
        if (bestModifiedAtDate != null) {
            doc.addField("modified_at_dt", bestModifiedAtDate);
        }

        Date bestCreatedAtDate = getBestCreatedAt(nextItemInfo);
        if (bestCreatedAtDate != null) {
            doc.addField("created_at_dt", bestCreatedAtDate);
        }

        if (nextItemInfo.getTags() != null) {
            doc.addField("tags_ss", nextItemInfo.getTags());
        }
        if (!StringUtils.isEmpty(nextItemInfo.getDescription())) {
            doc.addField("description_s", nextItemInfo.getDescription());
        }
        // Lets the level queries and checkpoint lookups keep each datasource's items apart within
        // the shared collection.
        doc.addField("distributed_ds_index_i", distributedDatasourceIndex);

        try {
            // The second argument asks Solr to commit within 20000 ms, so items become searchable
            // even between the explicit per-level commits.
            solrClient.add(doc, 20000);
        } catch (SolrServerException e) {
            LOG.error("Solr may have died while adding docs", e);
        } catch (IOException e) {
            LOG.error("Solr may have died while adding docs", e);
        }
    }

    /**
     * Adds acl_users_ss as collaborator logins and acl_groups_ss as group names, counting only
     * accepted collaborations. Folders whose has_collaborations flag is false get neither field
     * and cost no extra request.
     */
    private void setFolderCollaborations(BoxAPIConnection userApiConnection, String userId, BoxItem.Info nextItemInfo, SolrInputDocument doc, BoxFolder.Info nextFolderInfo) {
        if (!nextFolderInfo.getHasCollaborations()) {
            return;
        }
        BoxFolder folder;
        try {
            userApiConnection.setRequestInterceptor(request -> addUserHeaderToApiRequest(userId, request));
            folder = new BoxFolder(userApiConnection, nextFolderInfo.getID());
        } catch (Exception e) {
            LOG.error("We got a folder={} for user={} but got an error trying to get the file", nextFolderInfo.getID(), userId, e);
            // This fallback sends the item's owner as As-User instead of the listed user, and
            // skips the header only when the user equals the id-form app user.
            userApiConnection.setRequestInterceptor(request -> {
                if (serviceAccount && !StringUtils.isEmpty(userId) &&
                        !userId.equals(boxAppUserIdIntBased)) {
                    request.addHeader("As-User", nextItemInfo.getOwnedBy().getID());
                }
                return null;
            });
            folder = new BoxFolder(userApiConnection, nextFolderInfo.getID());
        }
        List<String> permittedUsers = new ArrayList<>();
        List<String> permittedGroups = new ArrayList<>();
        try {
            // Pending or rejected invitations are not counted, and collaborators that are neither
            // users nor groups are ignored.
            for (BoxCollaboration.Info collaboration : folder.getCollaborations()) {
                if (BoxCollaboration.Status.ACCEPTED.equals(collaboration.getStatus())) {
                    BoxCollaborator.Info collaborator = collaboration.getAccessibleBy();
                    if (collaborator instanceof BoxUser.Info) {
                        permittedUsers.add(((BoxUser.Info) collaborator).getLogin());
                    } else if (collaborator instanceof BoxGroup.Info) {
                        permittedGroups.add(collaborator.getName());
                    }
                }
            }
        } catch (BoxAPIException e) {
            // A 404 leaves the ACL fields unset and the folder is still indexed; any other Box
            // error propagates out of addItemToBoxEnterpriseCrawlIndex to the calling task.
            if (e.getResponseCode() == 404) {
                LOG.info("There is a 404 when trying to get the collaborations for a file.");
            } else {
                throw e;
            }
        }
        if (!permittedUsers.isEmpty()) {
            doc.addField("acl_users_ss", permittedUsers);
        }

        if (!permittedGroups.isEmpty()) {
            doc.addField("acl_groups_ss", permittedGroups);
        }
    }

    /**
     * One error document per start link, keyed by the link, so a repeated failure overwrites the
     * earlier record rather than adding another.
     */
    private void createErrorEnterpriseCrawlSolrDoc(String userFilterTerm, int directoryNestLevel, String startLink, BoxAPIException e) {
        SolrInputDocument doc = new SolrInputDocument();
        doc.addField("id", "error_startlink_" + startLink);
        doc.addField("item_type_s", "error");
        doc.addField("user_filter_term_s", userFilterTerm);
        doc.addField("response_code_i", e.getResponseCode());
        doc.addField("response_s", e.getResponse());
        doc.addField("directory_nest_level_i", directoryNestLevel);

        try {
            solrClient.add(doc, 20000);
        } catch (SolrServerException e2) {
            LOG.error("Solr may have died while adding docs", e2);
        } catch (IOException e2) {
            LOG.error("Solr may have died while adding docs", e2);
        }
    }
    /**
     * Keyed by the object's id, so a user's or folder's latest failure replaces the earlier one;
     * it carries the level at which the failure happened.
     */
    private void createErrorEnterpriseCrawlSolrDoc(String userFilterTerm, int directoryNestLevel, BoxPrefetchObject user, BoxAPIException e) {
        SolrInputDocument doc = new SolrInputDocument();
        doc.addField("id", "error_" + user.getId());
        doc.addField("item_type_s", "error");
        doc.addField("user_id_s", user.getId());
        doc.addField("login_s", user.getLogin());
        doc.addField("user_filter_term_s", userFilterTerm);
        doc.addField("response_code_i", e.getResponseCode());
        doc.addField("response_s", e.getResponse());
        doc.addField("directory_nest_level_i", directoryNestLevel);

        try {
            solrClient.add(doc, 20000);
        } catch (SolrServerException e2) {
            LOG.error("Solr may have died while adding docs", e2);
        } catch (IOException e2) {
            LOG.error("Solr may have died while adding docs", e2);
        }
    }

    /**
     * Records the crawl start time under a per-datasource id and commits at once, so
     * getCrawlStartTimeUTC can read it immediately.
     */
    public void createJobStart() {
        SolrInputDocument doc = new SolrInputDocument();
        doc.addField("id", "job_start_" + distributedDatasourceIndex);
        if (userFilterTerm != null) {
            doc.addField("user_filter_term_s", userFilterTerm);
        }
        doc.addField("item_type_s", "job_start");
        doc.addField("time_dt", new Date());

        try {
            solrClient.add(doc);
        } catch (SolrServerException e2) {
            LOG.error("Solr may have died while adding docs", e2);
        } catch (IOException e2) {
            LOG.error("Solr may have died while adding docs", e2);
        }
        commitToSolr();
    }
    /**
     * Writes a per-datasource incremental start marker with the current time; no commit is made
     * here, so it becomes visible with the next commit.
     */
    private void createJobIncremental() {
        SolrInputDocument doc = new SolrInputDocument();
        doc.addField("id", "job_incremental_" + distributedDatasourceIndex);
        doc.addField("item_type_s", "job_incremental_start");
        doc.addField("time_dt", new Date());

        try {
            solrClient.add(doc);
        } catch (SolrServerException e2) {
            LOG.error("Solr may have died while adding docs", e2);
        } catch (IOException e2) {
            LOG.error("Solr may have died while adding docs", e2);
        }
    }
    /**
     * Level 0 is recorded both for the user root level and for the start-link level; the
     * distributed_ds_index_i field is what getLatestDirectoryNestLevelCompleted filters on.
     */
    private void createJobCheckpoint(String userFilterTerm, int directoryNestLevel, String checkpointComment) {
        SolrInputDocument doc = new SolrInputDocument();
        doc.addField("id", "job_checkpoint_" + distributedDatasourceIndex);
        if (userFilterTerm != null) {
            doc.addField("user_filter_term_s", userFilterTerm);
        }
        doc.addField("item_type_s", "job_checkpoint");
        doc.addField("time_dt", new Date());
        doc.addField("directory_nest_level_i", directoryNestLevel);
        doc.addField("checkpoint_s", checkpointComment);
        doc.addField("distributed_ds_index_i", distributedDatasourceIndex);

        try {
            solrClient.add(doc);
        } catch (SolrServerException e2) {
            LOG.error("Solr may have died while adding docs", e2);
        } catch (IOException e2) {
            LOG.error("Solr may have died while adding docs", e2);
        }
    }
    /**
     * Written once the loop ends, whether it stopped at the depth limit, ran out of folders or was
     * closed; waitUntilAllOtherJobsComplete counts these documents with status done.
     */
    private void createJobStatus(String userFilterTerm, String status, long elapsed) {
        SolrInputDocument doc = new SolrInputDocument();
        doc.addField("id", "job_status_" + distributedDatasourceIndex);
        doc.addField("item_type_s", "job_status");
        if (userFilterTerm != null) {
            doc.addField("user_filter_term_s", userFilterTerm);
        }
        doc.addField("status_s", status);
        doc.addField("elapsed_seconds_l", elapsed);

        try {
            solrClient.add(doc, 20000);
        } catch (SolrServerException e2) {
            LOG.error("Solr may have died while adding docs", e2);
        } catch (IOException e2) {
            LOG.error("Solr may have died while adding docs", e2);
        }
    }
    /**
     * There is at most one checkpoint per datasource because its id is fixed, so one row is
     * enough. A checkpoint at level 2 gives 3; no checkpoint, a negative level or a Solr error
     * gives 0, which rebuilds from the root.
     */
    private Integer getLatestDirectoryNestLevelCompleted() {
        SolrQuery getDirectoryItemsQuery = new SolrQuery();
        getDirectoryItemsQuery.set("fl", "directory_nest_level_i");
        getDirectoryItemsQuery.set("q", "item_type_s:job_checkpoint AND distributed_ds_index_i:" + distributedDatasourceIndex);
        getDirectoryItemsQuery.set("rows", 1);
        try {
            QueryResponse qr = solrClient.query(distributedCrawlCollectionName, getDirectoryItemsQuery);
            for (SolrDocument sd : qr.getResults()) {
                Integer nestLevel = (Integer) sd.getFieldValue("directory_nest_level_i");
                if (nestLevel != null && nestLevel >= 0) {
                    return nestLevel + 1;
                }
            }
        } catch (SolrServerException e) {
            LOG.error("Solr may have died while getting next directory nest level's users.", e);
        } catch (IOException e) {
            LOG.error("Solr may have died while getting next directory nest level's users.", e);
        }
        return 0;
    }
    /**
     * Fills itemSet with every folder this datasource wrote at the previous level, with the user
     * it was listed for and that user's login. A Solr error ends the read early and leaves a
     * partial set, which only narrows that level's crawl.
     */
    private void getNextDirectoryNestLevelUserIdListFromSolr(int directoryNestLevel, Set<BoxPrefetchItem> itemSet) {
        SolrQuery getDirectoryItemsQuery = new SolrQuery();
        // A level's work list is the folders this datasource wrote on the level before it. Files
        // never need descending.
        getDirectoryItemsQuery.set("q", "item_type_s:folder AND directory_nest_level_i:" + (directoryNestLevel - 1) + " AND distributed_ds_index_i:" + distributedDatasourceIndex);
        getDirectoryItemsQuery.set("fl", "id,user_id_s,login_s");
        // Cursor paging needs a sort on the unique key id, which is why the sort is set; each
        // request returns up to 6000 folders.
        getDirectoryItemsQuery.setRows(6000);
        getDirectoryItemsQuery.setSort(SolrQuery.SortClause.asc("id"));
        String cursorMark = CursorMarkParams.CURSOR_MARK_START;
        boolean done = false;
        try {
            while (!isClosed && ! done) {
                getDirectoryItemsQuery.set(CursorMarkParams.CURSOR_MARK_PARAM, cursorMark);
                QueryResponse rsp = solrClient.query(getDirectoryItemsQuery);
                String nextCursorMark = rsp.getNextCursorMark();
                for (SolrDocument sd : rsp.getResults()) {
                    itemSet.add(new BoxPrefetchItem((String)sd.getFieldValue("id"),
                            (String)sd.getFieldValue("user_id_s"), (String)sd.getFieldValue("login_s")));
                }
                // Solr returns the same cursor mark once no more results remain, which ends the
                // loop after the last page has been added.
                if (cursorMark.equals(nextCursorMark))
                    done = true;
                cursorMark = nextCursorMark;
            }
        } catch (SolrServerException e) {
            LOG.error("Solr may have died while getting next directory nest level's users.", e);
        } catch (IOException e) {
            LOG.error("Solr may have died while getting next directory nest level's users.", e);
        }
    }
    /**
     * Asks only for the bucket_id_i facet over file documents, with the facet limit set to the
     * bucket count so no bucket value is cut off. A Solr error yields an empty set.
     */
    private Set<Integer> getPartitionBucketIndexesWithItems() {
        SolrQuery getDirectoryItemsQuery = new SolrQuery();
        getDirectoryItemsQuery.set("fl", "bucket_id_i");
        getDirectoryItemsQuery.set("q", "item_type_s:file");
        getDirectoryItemsQuery.setFacet(true);
        getDirectoryItemsQuery.setFacetLimit(partitionBucketCount);
        getDirectoryItemsQuery.addFacetField("bucket_id_i");
        getDirectoryItemsQuery.set("rows", partitionBucketCount);

        Set<Integer> result = new HashSet<>();

        try {
            QueryResponse qr = solrClient.query(distributedCrawlCollectionName, getDirectoryItemsQuery);
            if (!qr.getFacetFields().isEmpty()) {
                for (FacetField.Count facetCount: qr.getFacetFields().get(0).getValues()) {
                    Integer bucketId = Integer.parseInt(facetCount.getName());
                    result.add(bucketId);
                }
            }
        } catch (SolrServerException e) {
            LOG.error("Solr may have died while getting next directory nest level's users.", e);
        } catch (IOException e) {
            LOG.error("Solr may have died while getting next directory nest level's users.", e);
        }
        return result;
    }
    /**
     * Returns true when the query finds any job_status document matching the id clause; a Solr
     * error returns false, so the build is attempted again.
     */
    public boolean isJobAlreadyDone() {
        SolrQuery getDirectoryItemsQuery = new SolrQuery();
        getDirectoryItemsQuery.set("fl", "id");
        getDirectoryItemsQuery.set("q", "item_type_s:\"job_status\" AND id:" + distributedDatasourceIndex);
        try {
            return !solrClient.query(distributedCrawlCollectionName, getDirectoryItemsQuery).getResults().isEmpty();
        } catch (SolrServerException e) {
            LOG.error("Solr may have died while getting next directory nest level's users.", e);
        } catch (IOException e) {
            LOG.error("Solr may have died while getting next directory nest level's users.", e);
        }
        return false;
    }
    /**
     * Polls every 10 seconds until the number of done status documents equals the datasource
     * count, the instance is closed or three days pass; it returns without a signal in every case.
     * Each datasource writes at most one status document, so a count of 4 out of 4 means every
     * node has finished.
     */
    private void waitUntilAllOtherJobsComplete() {
        Stopwatch stopwatch = Stopwatch.createStarted();
        boolean finished = false;
        // 3 days a max for all distributed jobs to complete
        while (!isClosed && !finished && stopwatch.elapsed(TimeUnit.DAYS) < 3) {
            SolrQuery getDirectoryItemsQuery = new SolrQuery();
            getDirectoryItemsQuery.set("fl", "id");
            getDirectoryItemsQuery.set("rows", numDistributedDatasources + "");
            getDirectoryItemsQuery.set("q", "item_type_s:\"job_status\" AND status_s:\"done\"");
            try {
                QueryResponse qr = solrClient.query(distributedCrawlCollectionName, getDirectoryItemsQuery);
                // Equality is required, so the loop keeps waiting while fewer datasources than
                // expected have reported.
                if (qr.getResults().getNumFound() == numDistributedDatasources) {
                    finished = true;
                } else {
                    // Wait a bit
                    try {
                        LOG.info("Waiting for all jobs to complete. So far only {} out of {} jobs have returned.", qr.getResults().getNumFound(), numDistributedDatasources);
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        LOG.debug("Interrupt",e);
                        Thread.currentThread().interrupt();
                    }
                }
            } catch (SolrServerException e) {
                LOG.error("Solr may have died while getting next directory nest level's users.", e);
            } catch (IOException e) {
                LOG.error("Solr may have died while getting next directory nest level's users.", e);
            }
        }
    }

    /**
     * For each login prefix, lists enterprise users from Box, writes a user document for every
     * match that is not excluded, and queues only active users for the root-level crawl. Inactive
     * users are still recorded, with their status and space used.
     */
    private void indexUsersFromBox(String userFilterTerm, BoxAPIConnection boxAPIConnection, Set<BoxPrefetchObject> userIdList) {
        List<String> userFilters = getUserFilters(userFilterTerm);
        for (String userFilter:userFilters) {
            Iterable<BoxUser.Info> allEnterpriseUsers = BoxUser.getAllEnterpriseUsers(boxAPIConnection, userFilter, "id", "login", "status", "space_used");
            for (BoxUser.Info userInfo : allEnterpriseUsers) {
                // A user is excluded by any matching pattern or by a login containing a fixed
                // domain suffix.
                boolean isExcluded = excludedUsers.stream().anyMatch(it -> it.matcher(userInfo.getLogin()).matches()) ||
                        userInfo.getLogin().toLowerCase().contains("@boxdevedition.com");
                // The prefix test repeats the Box-side filter on the lowercased login; with the
                // empty filter from getUserFilters every login matches.
                if (userInfo.getLogin().toLowerCase().startsWith(userFilter.toLowerCase()) && !isExcluded) {
                    boolean isActive = BoxUser.Status.ACTIVE.equals(userInfo.getStatus());
                    SolrInputDocument doc = new SolrInputDocument();
                    doc.addField("id", userInfo.getID());
                    doc.addField("login_s", userInfo.getLogin());
                    doc.addField("item_type_s", "user");
                    doc.addField("user_filter_term_s", userFilterTerm);
                    doc.addField("active_b", isActive);
                    doc.addField("status_s", userInfo.getStatus().toString());
                    doc.addField("space_used_l", userInfo.getSpaceUsed());
                    try {
                        solrClient.add(doc, 20000);
                    } catch (SolrServerException e2) {
                        LOG.error("Solr may have died while adding docs", e2);
                    } catch (IOException e2) {
                        LOG.error("Solr may have died while adding docs", e2);
                    }
                    LOG.info("Found next user id={}, login={}, active={}", userInfo.getID(), userInfo.getLogin(), isActive);
                    if (isActive) {
                        userIdList.add(new BoxPrefetchUser(userInfo.getID(), userInfo.getLogin()));
                    }
                }
            }
        }
    }

    /**
     * Same user selection as indexUsersFromBox, returning only the ids of active, non-excluded
     * users and writing nothing to Solr; getEventsPage uses it to keep only events created by
     * those users.
     */
    private Set<String> getUserIdListFromBox(String userFilterTerm, BoxAPIConnection boxAPIConnection) {
        Set<String> userIds = new HashSet<>();
        List<String> userFilters = getUserFilters(userFilterTerm);
        for (String userFilter:userFilters) {
            Iterable<BoxUser.Info> allEnterpriseUsers = BoxUser.getAllEnterpriseUsers(boxAPIConnection, userFilter, "id", "login", "status", "space_used");
            for (BoxUser.Info userInfo : allEnterpriseUsers) {
                boolean isExcluded = excludedUsers.stream().anyMatch(it -> it.matcher(userInfo.getLogin()).matches()) ||
                        userInfo.getLogin().toLowerCase().contains("@boxdevedition.com");
                if (userInfo.getLogin().toLowerCase().startsWith(userFilter.toLowerCase()) && !isExcluded) {
                    boolean isActive = BoxUser.Status.ACTIVE.equals(userInfo.getStatus());
                    if (isActive) {
                        userIds.add(userInfo.getID());
                    }
                }
            }
        }
        return userIds;
    }

    /**
     * Lists each start link's children with the admin connection and writes them at level 0 under
     * their own owners, with no owner filter. Only one round runs, so each start link contributes
     * its first page of up to limitChildDocsPerFetch children; deeper levels then descend from the
     * folders among them.
     */
    private void addStartLinksToFirstLevelDirectory(String userFilterTerm, BoxAPIConnection boxAdminAPIConnection,
                                                    Map<Integer, BoxAPIConnection> userApiConnections) {
        AtomicInteger fileIndex = new AtomicInteger(0);
        AtomicInteger docCountTicker = new AtomicInteger(0);
        BlockingQueue<String> startLinksBlockingQueue = new LinkedBlockingQueue<>();
        Set<String> startLinksSet = new HashSet<>(Arrays.asList(startLinks));
        Set<String> toRemove = Collections.synchronizedSet(new HashSet<>());
        startLinksBlockingQueue.addAll(startLinksSet);
        List<Callable<Integer>> tasks = new ArrayList<>();
        for (int i = 0; i < numPreIndexFetchThreads; i++) {
            final int nextThrId = i;
            tasks.add(() -> {
                try {
                    String startLink;
                    while (!isClosed && !Thread.currentThread().isInterrupted() && (startLink = startLinksBlockingQueue.poll(100L, TimeUnit.MILLISECONDS)) != null) {
                        // A non-numeric link is treated as a Box path or URL; a file id is tried
                        // first, then a folder id.
                        if (!StringUtils.isNumeric(startLink)) {
                            String newStartLink = BoxFS.getFileIdFromBoxPath(startLink);
                            if (newStartLink == null) {
                                newStartLink = BoxFS.getFolderIdFromBoxPath(startLink);
                            }
                            startLink = newStartLink;
                        }
                        PartialCollection<BoxItem.Info> children = null;
                        try {
                            children = getChildren(startLink, boxAdminAPIConnection, fileIndex.get(), limitChildDocsPerFetch);
                        } catch (BoxAPIException e) {
                            // Only a 403 with insufficient permissions records an error document;
                            // other Box errors leave children null and the link is simply dropped.
                            if (e.getResponseCode() == 403 && e.getResponse().contains("access_denied_insufficient_permissions")) {
                                LOG.warn("Couldn't get startLink due to {}.", startLink, e.getResponse());
                                createErrorEnterpriseCrawlSolrDoc(userFilterTerm, 0, startLink, e);

                                toRemove.add(startLink);
                                continue;
                            }
                        }
                        if (children == null || children.isEmpty()) {
                            toRemove.add(startLink);
                            continue;
                        }
                        Iterator<BoxItem.Info> childrenItemIter = children.iterator();
                        int countOfChildren = 0;
                        while (!isClosed && childrenItemIter.hasNext()) {
                            BoxItem.Info nextItemInfo = childrenItemIter.next();
                            LOG.info("Start Link Child Found - UserID={},Login={},FolderID={},ItemID={}", nextItemInfo.getOwnedBy().getID(), nextItemInfo.getOwnedBy().getLogin(), "root", nextItemInfo.getID());
                            // Owner id and login come from each child, so a child without owned_by
                            // causes a NullPointerException that fails this task.
                            addItemToBoxEnterpriseCrawlIndex(userApiConnections.get(nextThrId), userFilterTerm, nextItemInfo.getOwnedBy().getID(), nextItemInfo.getOwnedBy().getLogin(), nextItemInfo, 0, null, true);
                            docCountTicker.incrementAndGet();
                            countOfChildren++;
                        }
                        LOG.info("Start Link Batch Fetch - countOfChildren={},UserFilterTerm={},FileIndex={},docCountTicker={}",
                                countOfChildren, userFilterTerm, fileIndex, docCountTicker);
                    }
                    return docCountTicker.get();
                } catch (Throwable e) {
                    LOG.error("Got error from root prefetch thread", e);
                    throw new RuntimeException(e);
                }
            });

        }
        // The set passed here holds the original links, so links that were converted to ids are
        // not the ones removed; the set is discarded after this call.
        invokeAllTasks(startLinksSet, fileIndex, toRemove, tasks);
    }

    /**
     * Hash bucket in 0 to partitionBucketCount minus 1; the remainder is taken before Math.abs, so
     * a negative hash cannot overflow.
     */
    private int getBucketIndexForBoxItemId(String id, String userId) {
        String theId = id;
        if (DefaultBoxDelegate.isRootPath(id)) {
            theId = userId;
        }
        // With 8 buckets, a hashCode of -13 gives -13 % 8 = -5, and Math.abs gives bucket 5; a
        // null id goes to bucket 0.
        return (theId == null) ? 0 : Math.abs(theId.hashCode() % partitionBucketCount);
    }


    /**
     * Splits the comma list, trims each entry and drops blanks; "ab, cd,," becomes ab and cd. When
     * nothing is left, one empty filter is returned so that every user matches.
     */
    private List<String> getUserFilters(String userFilterTerm) {
        String[] userFiltersSplit = StringUtils.isEmpty(userFilterTerm)? new String[0] : userFilterTerm.split(",");
        List<String> userFilters = new ArrayList<>();
        for (String userFilter: userFiltersSplit) {
            userFilter = userFilter.trim();
            if (!StringUtils.isEmpty(userFilter)) {
                userFilters.add(userFilter);
            }
        }
        if (userFilters.isEmpty()) {
            userFilters.add("");
        }
        return userFilters;
    }

    /**
     * Looks the id up among file and folder documents and, on a miss with the add flag set,
     * fetches it from Box as the given owner and indexes it. addItemToIndex calls back here with
     * the flag off, so at most one fetch happens per call. A Solr error is treated as a miss.
     */
    public BoxPrefetchItem get(String id, boolean addItemToIndexIfNotThereYet, String ownerIdIfNeeded, String ownerLoginIfNeeded) {
        SolrQuery getDirectoryItemsQuery = new SolrQuery();
        getDirectoryItemsQuery.set("q", "(item_type_s:file or item_type_s:folder) AND id:\"" + id + "\"");
        try {
            QueryResponse rsp = solrClient.query(getDirectoryItemsQuery);
            if (rsp.getResults().getNumFound() > 0) {
                return new BoxPrefetchItem(rsp.getResults().get(0));
            }
        } catch (SolrServerException e) {
            LOG.error("Solr may have died while getting next directory nest level's users.", e);
        } catch (IOException e) {
            LOG.error("Solr may have died while getting next directory nest level's users.", e);
        }

        if (addItemToIndexIfNotThereYet) {
            BoxAPIConnection apiConnection = boxFacade.newApiConnection(boxApiKey, boxSecretKey, boxOAuthRefreshToken, boxAppUserId, boxPublicKeyId, boxPrivateKeyFile, boxPrivateKeyPassword, maxRequestAttempts, true, proxy, readTimeoutMs, connectTimeoutMs);
            if (!StringUtils.isEmpty(ownerIdIfNeeded)) {
                apiConnection.setRequestInterceptor(request -> addUserHeaderToApiRequest(ownerIdIfNeeded, request));
            }
            return addItemToIndex(apiConnection, id);
        }

        return null;
    }
    /**
     * Returns the ids under a parent folder, or, for a bucket pseudo-id, every file in that bucket
     * whatever its parent. Bucket lookups always return files only, whatever includeFolders says.
     */
    public Set<String> getChildrenIds(String parentFolderId, boolean includeFolders) {
        Set<String> result = new HashSet<>();
        SolrQuery getDirectoryItemsQuery = new SolrQuery();

        if (parentFolderId.contains(BUCKET_ID_PREFIX)) {
            String bucketId = parentFolderId.replace(BUCKET_ID_PREFIX, "");
            getDirectoryItemsQuery.set("q", "item_type_s:file AND bucket_id_i:\"" + bucketId + "\"");
        } else {
            String q = includeFolders?"item_type_s:file or item_type_s:folder":"item_type_s:file";
            getDirectoryItemsQuery.set("q", "("+q+") AND parent_folder_id_s:\"" + parentFolderId + "\"");
        }
        getDirectoryItemsQuery.set("fl", "id");
        getDirectoryItemsQuery.setRows(10000);
        // The sort on id is what cursor paging needs; pages hold up to 10000 ids, and a Solr error
        // returns whatever was read so far.
        getDirectoryItemsQuery.setSort(SolrQuery.SortClause.asc("id"));
        String cursorMark = CursorMarkParams.CURSOR_MARK_START;
        boolean done = false;
        try {
            while (!isClosed && !done) {
                getDirectoryItemsQuery.set(CursorMarkParams.CURSOR_MARK_PARAM, cursorMark);
                QueryResponse rsp = solrClient.query(getDirectoryItemsQuery);
                String nextCursorMark = rsp.getNextCursorMark();
                for (SolrDocument d : rsp.getResults()) {
                    result.add((String)d.getFieldValue("id"));
                }
                if (cursorMark.equals(nextCursorMark))
                    done = true;
                cursorMark = nextCursorMark;
            }
        } catch (SolrServerException e) {
            LOG.error("Solr may have died while getting next directory nest level's users.", e);
        } catch (IOException e) {
            LOG.error("Solr may have died while getting next directory nest level's users.", e);
        }
        return result;
    }
    /**
     * Only file and folder documents count; user, error and job documents with the same id are
     * ignored, and a Solr error yields false.
     */
    public boolean exists(String id) {
        SolrQuery getDirectoryItemsQuery = new SolrQuery();
        getDirectoryItemsQuery.set("fl", "id");
        getDirectoryItemsQuery.set("q", "(item_type_s:file or item_type_s:folder) AND id:\"" + id + "\"");
        try {
            return solrClient.query(distributedCrawlCollectionName, getDirectoryItemsQuery).getResults().getNumFound() > 0;
        } catch (SolrServerException e) {
            LOG.error("Solr may have died while getting next directory nest level's users.", e);
        } catch (IOException e) {
            LOG.error("Solr may have died while getting next directory nest level's users.", e);
        }
        return false;

    }
    /**
     * Deletes by query so only file or folder documents with that id are removed; no commit is
     * made here, and callers that read back right away commit first.
     */
    public void delete(String id) {
        try {
            solrClient.deleteByQuery(distributedCrawlCollectionName, "(item_type_s:file or item_type_s:folder) AND id:\"" + id + "\"");
        } catch (SolrServerException e) {
            LOG.error("Solr may have died while getting next directory nest level's users.", e);
        } catch (IOException e) {
            LOG.error("Solr may have died while getting next directory nest level's users.", e);
        }
    }

    /**
     * The later of the two dates wins; a file modified at 10:00 whose content changed at 09:00
     * gets 10:00. Null when both are missing.
     */
    private Date getBestModifiedAt(BoxItem.Info info) {
        List<Date> dates = Lists.newArrayList();
        if (info.getModifiedAt() != null) {
            dates.add(info.getModifiedAt());
        }
        if (info.getContentModifiedAt() != null) {
            dates.add(info.getContentModifiedAt());
        }
        if (dates.isEmpty()) {
            return null;
        } else {
            return Collections.max(dates);
        }
    }

    /**
     * The earlier of the two dates wins, so a content creation date older than the upload time is
     * kept.
     */
    private Date getBestCreatedAt(BoxItem.Info info) {
        List<Date> dates = Lists.newArrayList();
        if (info.getCreatedAt() != null) {
            dates.add(info.getCreatedAt());
        }
        if (info.getContentCreatedAt() != null) {
            dates.add(info.getContentCreatedAt());
        }
        if (dates.isEmpty()) {
            return null;
        } else {
            return Collections.min(dates);
        }
    }

    /**
     * Skips the entry with id "0" and joins the other folder names with leading slashes; a path of
     * root, Docs and Reports becomes "/Docs/Reports", and a root-only path gives an empty string.
     */
    public static String generatePath(List<BoxFolder.Info> paths) {
        StringBuilder builder = new StringBuilder();
        paths.forEach(currentInfo -> {
            if (!currentInfo.getID().equals("0")) {
                builder.append("/").append(currentInfo.getName());
            }
        });

        return builder.toString();
    }

    /**
     * Counts only file and folder documents with zero rows requested; a Solr error returns false,
     * so the index is then treated as not empty.
     */
    public boolean isEmpty() {
        SolrQuery getDirectoryItemsQuery = new SolrQuery();
        getDirectoryItemsQuery.set("fl", "id");
        getDirectoryItemsQuery.set("rows", "0");
        getDirectoryItemsQuery.set("q", "(item_type_s:file or item_type_s:folder)");
        try {
            return solrClient.query(distributedCrawlCollectionName, getDirectoryItemsQuery).getResults().getNumFound() <= 0;
        } catch (SolrServerException e) {
            LOG.error("Solr may have died while getting next directory nest level's users.", e);
        } catch (IOException e) {
            LOG.error("Solr may have died while getting next directory nest level's users.", e);
        }
        return false;
    }

    /**
     * Each of these wrappers only maps a Box event category onto a recrawl type for processEvent.
     */
    private BoxRecrawlSignature processUploadEvent(BoxEvent event) {
        return processEvent(BoxRecrawlType.ITEM_UPLOAD, event);
    }

    private BoxRecrawlSignature processCreateEvent(BoxEvent event) {
        return processEvent(BoxRecrawlType.ITEM_CREATE, event);
    }

    private BoxRecrawlSignature processRenameEvent(BoxEvent event) {
        return processEvent(BoxRecrawlType.RENAME, event);
    }

    private BoxRecrawlSignature processMoveEvent(BoxEvent event) {
        return processEvent(BoxRecrawlType.MOVE, event);
    }

    private BoxRecrawlSignature processCopyEvent(BoxEvent event) {
        return processEvent(BoxRecrawlType.COPY, event);
    }

    private BoxRecrawlSignature processDeleteEvent(BoxEvent event) {
        return processEvent(BoxRecrawlType.ITEM_DELETE, event);
    }

    private BoxRecrawlSignature processEditEvent(BoxEvent event) {
        return processEvent(BoxRecrawlType.ITEM_EDIT, event);
    }

    private BoxRecrawlSignature processCollaborationsInviteEvent(BoxEvent event) {
        return processEvent(BoxRecrawlType.COLLABORATION_INVITE, event);
    }

    private BoxRecrawlSignature processCollaborationsRemoveEvent(BoxEvent event) {
        return processEvent(BoxRecrawlType.COLLABORATION_REMOVE, event);
    }

    private BoxRecrawlSignature processCollaborationsRoleChange(BoxEvent event) {
        return processEvent(BoxRecrawlType.COLLABORATION_ROLE_CHANGE, event);
    }

    /**
     * Turns one Box event into a recrawl signature. A file event only builds a signature from the
     * event's item id and creator. A folder event first re-indexes the folder from Box, then
     * builds the signature and refreshes the folder's children owned by the event's creator.
     * Returns null for folders that can no longer be fetched and for events that name neither a
     * file nor a folder.
     */
    private BoxRecrawlSignature processEvent(BoxRecrawlType type, BoxEvent event) {
        BoxRecrawlSignature recrawlSignature = null;
        // A file event needs item_type "file" in the event's source JSON; anything else falls
        // through to the folder check.
        if (event.getSourceJSON().get("item_type") != null && event.getSourceJSON().get("item_type").asString().equals("file")) {
            String itemId = event.getSourceJSON().get("item_id").asString();
            switch (type) {
                case ITEM_CREATE:
                    recrawlSignature = BoxRecrawlSignature.buildItemCreateSignature(itemId, event.getCreatedBy().getID(), event.getCreatedBy().getLogin(), false);
                    break;
                case COPY:
                    recrawlSignature = BoxRecrawlSignature.buildItemCopySignature(itemId, event.getCreatedBy().getID(), event.getCreatedBy().getLogin(), false);
                    break;
                case RENAME:
                    recrawlSignature = BoxRecrawlSignature.buildItemRenameSignature(itemId, event.getCreatedBy().getID(), event.getCreatedBy().getLogin(), false);
                    break;
                case MOVE:
                    recrawlSignature = BoxRecrawlSignature.buildItemMoveSignature(itemId, event.getCreatedBy().getID(), event.getCreatedBy().getLogin(), false);
                    break;
                case ITEM_UPLOAD:
                    recrawlSignature = BoxRecrawlSignature.buildItemUploadSignature(itemId, event.getCreatedBy().getID(), event.getCreatedBy().getLogin(), false);
                    break;
                case ITEM_EDIT:
                    recrawlSignature = BoxRecrawlSignature.buildItemEditSignature(itemId, event.getCreatedBy().getID(), event.getCreatedBy().getLogin());
                    break;
                case ITEM_DELETE:
                    // A delete signature carries no owner, since the deleted item is not fetched
                    // again.
                    recrawlSignature = BoxRecrawlSignature.buildItemDeleteSignature(itemId, null, null, false);
                    break;
                default:
                    LOG.error("Invalid re-crawl type: [{}]", type);
            }
        } else if (event.getSourceJSON().get("folder_id") != null) {
            // For folders the folder's own id is used even when the event's item id is the folder.
            String folderId = event.getSourceJSON().get("folder_id").asString();
            LOG.info("Processing event {} involves folder so deleting the folder from prefetch idx.", event.getType());
            // The delete is committed before get so get misses the old document and fetches fresh
            // folder info from Box, acting as the event's creator.
            delete(folderId);
            commitToSolr();
            final BoxPrefetchItem theReindexedFolder = get(folderId, true, event.getCreatedBy().getID(), event.getCreatedBy().getLogin());
            if (theReindexedFolder == null) {
                LOG.error("Could not process event {} because the folder with id {} does not seem to exist any longer.",
                        event.getSourceJSON(), folderId);
                return null;
            }
            // Collaboration signatures use the owner recorded in the re-indexed folder, while the
            // other types use the event's creator. ITEM_EDIT has no folder case, so it reaches
            // default, logs and leaves the signature null while the children are still refreshed.
            switch (type) {
                case ITEM_CREATE:
                    recrawlSignature = BoxRecrawlSignature.buildItemCreateSignature(folderId, event.getCreatedBy().getID(), event.getCreatedBy().getLogin(), true);
                    break;
                case COPY:
                    recrawlSignature = BoxRecrawlSignature.buildItemCopySignature(folderId, event.getCreatedBy().getID(), event.getCreatedBy().getLogin(), true);
                    break;
                case RENAME:
                    recrawlSignature = BoxRecrawlSignature.buildItemRenameSignature(folderId, event.getCreatedBy().getID(), event.getCreatedBy().getLogin(), true);
                    break;
                case MOVE:
                    recrawlSignature = BoxRecrawlSignature.buildItemMoveSignature(folderId, event.getCreatedBy().getID(), event.getCreatedBy().getLogin(), true);
                    break;
                case ITEM_UPLOAD:
                    recrawlSignature = BoxRecrawlSignature.buildItemUploadSignature(folderId, event.getCreatedBy().getID(), event.getCreatedBy().getLogin(), true);
                    break;
                case ITEM_DELETE:
                    recrawlSignature = BoxRecrawlSignature.buildItemDeleteSignature(folderId, event.getCreatedBy().getID(), event.getCreatedBy().getLogin(), true);
                    break;
                case COLLABORATION_INVITE:
                    if (theReindexedFolder == null) {
                        LOG.info("The event {} involved a folder {} that seems to no longer exist. Will ignore this event.", event.getType(), folderId);
                        return null;
                    }
                    recrawlSignature = BoxRecrawlSignature.buildItemCollaborationInvite(theReindexedFolder.getId(), theReindexedFolder.getOwnerUserId(), theReindexedFolder.getOwnerLoginId());
                    break;
                case COLLABORATION_REMOVE:
                    if (theReindexedFolder == null) {
                        LOG.info("The event {} involved a folder {} that seems to no longer exist. Will ignore this event.", event.getType(), folderId);
                        return null;
                    }
                    recrawlSignature = BoxRecrawlSignature.buildItemCollaborationRemove(theReindexedFolder.getId(), theReindexedFolder.getOwnerUserId(), theReindexedFolder.getOwnerLoginId());
                    break;
                case COLLABORATION_ROLE_CHANGE:
                    if (theReindexedFolder == null) {
                        LOG.info("The event {} involved a folder {} that seems to no longer exist. Will ignore this event.", event.getType(), folderId);
                        return null;
                    }
                    recrawlSignature = BoxRecrawlSignature.buildItemCollaborationRoleChange(theReindexedFolder.getId(), theReindexedFolder.getOwnerUserId(), theReindexedFolder.getOwnerLoginId());
                    break;
                default:
                    LOG.error("Invalid re-crawl type: [{}]", type);
            }
            // Runs for every folder event that got this far, so new or moved children owned by the
            // creator are added; with isFullCrawl true, children already indexed are not
            // overwritten here.
            updateChildren(folderId, event.getCreatedBy().getID());
        } else {
            // Events whose source has neither a file item type nor a folder id produce no
            // signature.
            LOG.info("Item type will not be processed: [{}]", event.getSourceJSON().toString());
        }
        return recrawlSignature;
    }


    /**
     * Reads one page of enterprise events from the given stream position, up to the current time,
     * and applies them to the index. File-changing signatures are queued and their items fetched
     * again in parallel, overwriting their documents. Every non-null signature is returned along
     * with the next stream position. Errors are logged, never thrown.
     */
    public BoxRecrawlEvents getEventsPage(String streamPosition, Date after, BoxAPIConnection boxAPIConnection) {

        BoxRecrawlEvents result = new BoxRecrawlEvents();
        String nextStreamPosition = streamPosition;
        BlockingQueue<BoxRecrawlSignature> recrawlSignatureQueue = new LinkedBlockingQueue<>();
        Set<String> userIdsResponsibleFor = null;
        // A non-empty filter means this datasource handles only events created by its own users;
        // the list is fetched once per page.
        if (!StringUtils.isEmpty(userFilterTerm)) {
            LOG.info("In getAllEvent logs, userFilterTerm={} is non-empty so getting user IDs we are responsible for", userFilterTerm);
            userIdsResponsibleFor = getUserIdListFromBox(userFilterTerm, boxAPIConnection);
        }
        EventLog eventLog = null;
        try {
            // The upper bound is taken once here, so events arriving during processing are left
            // for the next page.
            ZonedDateTime utc = ZonedDateTime.now(ZoneOffset.UTC);
            Date before = Date.from( utc.toInstant());
            LOG.info("Requesting events from : [{}] to [{}], stream position: [{}]",
                    after, before, nextStreamPosition);
            eventLog = EventLog.getEnterpriseEvents(
                    boxAPIConnection,
                    nextStreamPosition,
                    after,
                    before,
                    BoxEvent.Type.UPLOAD,
                    BoxEvent.Type.EDIT,
                    BoxEvent.Type.DELETE,
                    BoxEvent.Type.COLLAB_ADD_COLLABORATOR,
                    BoxEvent.Type.COLLAB_ADD_COLLABORATOR,
                    BoxEvent.Type.COLLAB_ROLE_CHANGE,
                    BoxEvent.Type.COLLABORATION_ROLE_CHANGE,
                    BoxEvent.Type.COLLABORATION_REMOVE,
                    BoxEvent.Type.COLLABORATION_INVITE,
                    BoxEvent.Type.ITEM_CREATE,
                    BoxEvent.Type.ITEM_COPY,
                    BoxEvent.Type.RENAME,
                    BoxEvent.Type.ITEM_RENAME,
                    BoxEvent.Type.COPY,
                    BoxEvent.Type.MOVE,
                    BoxEvent.Type.ITEM_MOVE);
            LOG.info("Retrieved {} events at stream position {}", eventLog.getChunkSize(), nextStreamPosition);

            for (BoxEvent event : eventLog) {
                // One event that fails is logged and skipped, so the events after it are still processed.
                try {
                    // Events without a creator are never filtered out and are processed in every
                    // datasource.
                    if (userIdsResponsibleFor != null && event.getCreatedBy() != null && !userIdsResponsibleFor.contains(event.getCreatedBy().getID())) {
                        LOG.info("Not processing event {} because it is filtered by the userFilterTerm.", event.getSourceJSON());
                    } else {
                        BoxRecrawlSignature nextSignature;
                        LOG.info("Event Type: [{}], Created at: [{}], Event: [{}]",
                                event.getType(), event.getCreatedAt().toString(), event.getSourceJSON());
                        // Copy and item-copy, rename and item-rename, and move and item-move share
                        // a handler each, since Box reports each change under either name.
                        switch (event.getType()) {
                            case UPLOAD:
                                nextSignature = processUploadEvent(event);
                                if (nextSignature != null) {
                                    recrawlSignatureQueue.add(nextSignature);
                                }
                                break;
                            case ITEM_CREATE:
                                nextSignature = processCreateEvent(event);
                                if (nextSignature != null) {
                                    recrawlSignatureQueue.add(nextSignature);
                                }
                                break;
                            case ITEM_COPY:
                            case COPY:
                                nextSignature = processCopyEvent(event);
                                if (nextSignature != null) {
                                    recrawlSignatureQueue.add(nextSignature);
                                }
                                break;
                            case ITEM_RENAME:
                            case RENAME:
                                nextSignature = processRenameEvent(event);
                                if (nextSignature != null) {
                                    recrawlSignatureQueue.add(nextSignature);
                                }
                                break;
                            case MOVE:
                            case ITEM_MOVE:
                                // A moved item is deleted, committed and fetched again so its
                                // parent and path reflect the new place before the queue
                                // re-fetches it.
                                nextSignature = processMoveEvent(event);
                                if (nextSignature != null) {
                                    delete(nextSignature.getItemId());
                                    commitToSolr();
                                    get(nextSignature.getItemId(), true, nextSignature.getOwnerId(), nextSignature.getOwnerLogin());
                                    recrawlSignatureQueue.add(nextSignature);
                                }
                                break;
                            case EDIT:
                                nextSignature = processEditEvent(event);
                                if (nextSignature != null) {
                                    recrawlSignatureQueue.add(nextSignature);
                                }
                                break;
                            // Deletes are applied to the index here and are not queued for a
                            // re-fetch, since there is nothing left to read.
                            case DELETE:
                                nextSignature = processDeleteEvent(event);
                                if (nextSignature != null) {
                                    delete(nextSignature.getItemId());
                                }
                                break;
                            // Collaboration signatures go into the result but not into the
                            // re-fetch queue; processEvent has already re-indexed the folder and
                            // its children.
                            case COLLABORATION_INVITE:
                                nextSignature = processCollaborationsInviteEvent(event);
                                break;
                            case COLLABORATION_REMOVE:
                                nextSignature = processCollaborationsRemoveEvent(event);
                                break;
                            case COLLABORATION_ROLE_CHANGE:
                                nextSignature = processCollaborationsRoleChange(event);
                                break;
                            default:
                                nextSignature = null;
                                LOG.warn("Event type will not be processed: [{}]", event.getType().name());
                                break;
                        }
                        // Signatures are added in event order, and this includes signatures that
                        // are also queued for re-fetching below.
                        if (nextSignature != null) {
                            result.getBoxRecrawlSignatures().add(nextSignature);
                        }
                    }
                } catch (Exception e) {
                    LOG.error("Could not process event {}", event.getSourceJSON(), e);
                }
            }

            List<Callable<Integer>> tasks = new ArrayList<>();
            Map<Integer, BoxAPIConnection> userApiConnections = new HashMap<>();
            // Capped by the queue size so no connection or task is made for a thread that would
            // find no work; with an empty queue no task runs and invokeAll returns at once.
            for (int i=0;i<Math.min(numPreIndexFetchThreads, recrawlSignatureQueue.size());i++) {
                userApiConnections.put(i, boxFacade.newApiConnection(boxApiKey, boxSecretKey, boxOAuthRefreshToken,
                        boxAppUserId, boxPublicKeyId, boxPrivateKeyFile, boxPrivateKeyPassword, maxRequestAttempts, true, proxy, readTimeoutMs, connectTimeoutMs));
            }
            AtomicInteger docCountTicker = new AtomicInteger(0);
            for (int i=0;i<Math.min(numPreIndexFetchThreads, recrawlSignatureQueue.size());i++) {
                final int nextThrId=i;
                tasks.add(() -> {
                    try {
                        BoxRecrawlSignature nextSig;
                        while(!isClosed && !Thread.currentThread().isInterrupted() && (nextSig = recrawlSignatureQueue.poll(100L, TimeUnit.MILLISECONDS)) != null) {
                            BoxRecrawlSignature signature = nextSig;
                            // Adds As-User with the signature's owner unless the owner is the app
                            // user, judged by the id form of the id or the plain form of the
                            // login.
                            userApiConnections.get(nextThrId).setRequestInterceptor(request -> {
                                String ownerId = signature.getOwnerId();
                                String login = signature.getOwnerLogin();
                                if (serviceAccount && (ownerId == null || (!ownerId.equals(boxAppUserIdIntBased) && (login == null || !login.equals(boxAppUserId))))) {
                                    request.addHeader("As-User", signature.getOwnerId());
                                }
                                return null;
                            });

                            // A signature whose item cannot be read is logged and the next one is taken.
                            try {
                                // A folder signature is fetched as a folder and any other as a file,
                                // using the fields requested in FIELDS.
                                BoxItem.Info nextBoxItemInfo = Boolean.TRUE.equals(signature.isFolder())
                                        ? new BoxFolder(userApiConnections.get(nextThrId), signature.getItemId()).getInfo(FIELDS)
                                        : new BoxFile(userApiConnections.get(nextThrId), signature.getItemId()).getInfo(FIELDS);

                                LOG.info("Adding next box file {} to the prefetch index. DocCounter={}", nextBoxItemInfo.getID(), docCountTicker.incrementAndGet());
                                // Written with isFullCrawl false so the fresh info overwrites the
                                // existing document, at level -1 with the item's current parent.
                                addItemToBoxEnterpriseCrawlIndex(userApiConnections.get(nextThrId), userFilterTerm,
                                        signature.getOwnerId(), signature.getOwnerLogin(), nextBoxItemInfo, -1, (nextBoxItemInfo.getParent() == null)?null:nextBoxItemInfo.getParent().getID(), false);
                            } catch (BoxAPIException e) {
                                LOG.error("Could not add BoxItemId={} of event type {} to the prefetch index", signature.getItemId(), signature.getType(), e);
                            }
                        }
                        return docCountTicker.get();
                    } catch (Throwable e) {
                        LOG.error("Error during get directory level fetch thread", e);
                        throw new RuntimeException(e);
                    }
                });
            }

            // Blocks until every re-fetch task ends; task failures are logged so the page's result
            // and stream position are still returned.
            try {
                executorService.invokeAll(tasks).forEach(ct -> {
                    try {
                        int resCount = ct.get();
                        LOG.debug("Recrawl Thread Finish docCountTicker={}", resCount);
                    } catch (InterruptedException e1) {
                        Thread.currentThread().interrupt();
                        LOG.debug("Interrupt", e1);
                    } catch (ExecutionException e1) {
                        LOG.error("Execution execption", e1);
                    }
                });
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                LOG.debug("Interrupt", e);
            }

        } catch (Exception e) {
            LOG.error("Error while getting events", e);
            if (e instanceof BoxAPIException) {
                LOG.info("Error response: {}", ((BoxAPIException) e).getResponse());
            } else {
                LOG.info("Exception class: {}", e.getClass().getName());
            }
        }
        // When the event fetch itself fails, eventLog stays null and the result carries no last
        // stream position.
        if (eventLog != null) {
            nextStreamPosition = eventLog.getNextStreamPosition();
            LOG.info("New stream position: [{}]", nextStreamPosition);
            result.setLastStreamPosition(nextStreamPosition);
        }
        // Commits any additions and deletions still pending from this page before returning.
        commitToSolr();
        return result;
    }

    /**
     * Indexes the folder if it is missing and returns the ids of the files directly under it; an
     * empty set comes back when the folder cannot be found or fetched.
     */
    private Set<String> updateFolderPermissions(String folderId) {
        BoxPrefetchItem folder = get(folderId, true, null, null);
        if (folder != null) {
            return getChildrenIds(folderId, false);
        }
        return new HashSet<>();
    }

    /**
     * Fetches the item from Box with the given connection, writes it at level 0 so its parent may
     * be absent, commits, and reads the stored document back. Returns null when Box has neither a
     * folder nor a file with that id. The item's owned_by must be present, since its owner id and
     * login are read unchecked.
     */
    public BoxPrefetchItem addItemToIndex(BoxAPIConnection boxAPIConnection, String itemId) {
        BoxItem.Info boxItemInfo = getBoxItemInfo(boxAPIConnection, itemId);
        if (boxItemInfo == null) {
            return null;
        }
        String parentId = null;
        if (boxItemInfo.getParent() != null) {
            parentId = boxItemInfo.getParent().getID();
        }
        addItemToBoxEnterpriseCrawlIndex(boxAPIConnection, userFilterTerm, boxItemInfo.getOwnedBy().getID(),
                boxItemInfo.getOwnedBy().getLogin(), boxItemInfo, 0, parentId, false);
        commitToSolr();
        // Passing false stops get from fetching again, so a document the add step rejected, such
        // as a trashed item or a file without CAN_DOWNLOAD, yields null.
        return get(itemId, false, null, null);
    }

    /**
     * Tries the id as a folder first and, on any exception, as a file; null only when both lookups
     * fail.
     */
    BoxItem.Info getBoxItemInfo(BoxAPIConnection boxAPIConnection, String id) {
        try {
            BoxFolder folder = new BoxFolder(boxAPIConnection, id);
            BoxFolder.Info info = folder.getInfo(FIELDS);
            if (info != null) {
                return info;
            } else {
                BoxFile file = new BoxFile(boxAPIConnection, id);
                return file.getInfo(FIELDS);
            }
        } catch (Exception e) {
            try {
                BoxFile file = new BoxFile(boxAPIConnection, id);
                return file.getInfo(FIELDS);
            } catch (Exception e1) {
                LOG.info("Could not get box item info for item id {}", id, e1);
            }
            return null;
        }
    }
    /**
     * Reads the time stored by createJobStart for this datasource and formats it in UTC with
     * FORMATTER; returns null when there is no start document or Solr fails.
     */
    public String getCrawlStartTimeUTC() {
        SolrQuery getDirectoryItemsQuery = new SolrQuery();
        getDirectoryItemsQuery.set("fl", "time_dt");
        getDirectoryItemsQuery.set("q", "item_type_s:\"job_start\" AND id:job_start_" + distributedDatasourceIndex);
        try {
            SolrDocumentList results = solrClient.query(distributedCrawlCollectionName, getDirectoryItemsQuery).getResults();
            if (results.getNumFound() > 0) {
                Date date = (Date) results.get(0).get("time_dt");
                LocalDateTime localDateTime = date.toInstant().atZone(ZoneId.of("UTC")).toLocalDateTime();
                return FORMATTER.format(localDateTime);
            }
        } catch (SolrServerException e) {
            LOG.error("Solr may have died while getting scrawl start time UTC.", e);
        } catch (IOException e) {
            LOG.error("Solr may have died while getting scrawl start time UTC.", e);
        }
        return null;
    }

}
