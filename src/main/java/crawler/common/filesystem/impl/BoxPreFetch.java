/*
 * Crawls Box folder trees into a Solr-backed prefetch store and serves lookups from it afterwards.
 * start() picks one of two seeds: each active enterprise user's root folder (service account with
 * a root start link) or the configured start links. The seeds are depth-0 folder-items batches put
 * on a bounded request queue. Request workers turn queued requests into batch responses, and
 * response workers store items through addItem and enqueue follow-up requests. Both kinds of
 * worker share the queues, the pending counters and the isWorking check, and the calling thread
 * waits on a CyclicBarrier with them before writing the job status.
 */
package crawler.common.filesystem.impl;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.BoxAPIRequest;
import com.box.sdk.BoxItem;
import com.box.sdk.BoxUser;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Queues;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.MoreExecutors;

import crawler.common.filesystem.context.BoxAddItemContext;
import crawler.common.filesystem.context.BoxRequestRunnableContext;
import crawler.common.filesystem.context.prefetch.BoxPrefetchContext;
import crawler.common.filesystem.context.prefetch.BoxResponseRunnableContext;
import crawler.common.filesystem.helper.BoxHelper;
import crawler.common.filesystem.model.BoxBatchRequest;
import crawler.common.filesystem.model.BoxBatchResponse;
import crawler.common.filesystem.model.BoxPrefetchItem;
import crawler.common.filesystem.model.BoxPrefetchUser;
import crawler.common.filesystem.request.BoxFolderItemsRequest;
import crawler.common.filesystem.runnable.BoxRequestRunnable;
import crawler.common.filesystem.runnable.prefetch.BoxResponseRunnable;
import crawler.common.filesystem.solr.BoxSolrDocument;
import crawler.common.filesystem.solr.BoxSolrFacet;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BoxPreFetch extends BasePrefetch {

    private static final Logger logger = LoggerFactory.getLogger(BoxPreFetch.class);

    private final BoxPrefetchContext prefetchContext;

    /**
     * Set only by close(); once true, isWorking reports false no matter how much work is still
     * queued.
     */
    private final AtomicBoolean isClosed = new AtomicBoolean(false);

    /**
     * Sized for one request worker and one response worker per configured thread; the pool is only
     * used through submit, never for scheduling.
     */
    private final ExecutorService executorService;

    /**
     * Bounded at 250000 entries, so put blocks the enqueuing thread while the queue is full
     * instead of failing.
     */
    private final BlockingQueue<BoxBatchRequest> requestQueue = Queues.newLinkedBlockingQueue(250000);

    private final BlockingQueue<BoxBatchResponse> responseQueue = Queues.newLinkedBlockingQueue(250000);

    /**
     * Raised by enqueueRequest for each queued request and lowered by request workers through the
     * decrement function, by whatever amount they pass.
     */
    private final AtomicInteger pendingRequest = new AtomicInteger(0);

    /**
     * Counts inner responses rather than batches, so a batch holding 3 responses adds 3.
     */
    private final AtomicInteger pendingResponse = new AtomicInteger(0);

    /**
     * Shared by the seeding methods and, through the response context, by the response workers
     * that enqueue follow-up folder requests.
     */
    private final Consumer<BoxBatchRequest> enqueueRequest;

    /**
     * Assigned by start and indexNewFolders before any workers are submitted, because isWorking
     * reads it on every call.
     */
    private AtomicBoolean stopPrefetch;

    public BoxPreFetch(final BoxPrefetchContext prefetchContext) {
        super(prefetchContext);
        this.prefetchContext = prefetchContext;
        // Threads are named box-prefetch-pool-0, box-prefetch-pool-1 and so on from a counter that
        // belongs to this one factory.
        this.executorService = Executors.newScheduledThreadPool(prefetchContext.params.numPreIndexFetchThreads * 2, new ThreadFactory() {

            private AtomicInteger threadIDCounter = new AtomicInteger(0);

            @Override
            public Thread newThread(final Runnable r) {
                Thread thread = new Thread(r);
                thread.setName("box-prefetch-pool-" + threadIDCounter.getAndIncrement());
                return thread;
            }
        });
        this.enqueueRequest = value -> {
            // The pending count rises before the put, so no worker can take the item first and
            // isWorking cannot report idle while a request is still in flight; it is lowered
            // again when the put was interrupted and nothing was queued.
            pendingRequest.incrementAndGet();
            try {
                requestQueue.put(value);
            } catch (InterruptedException e) {
                pendingRequest.decrementAndGet();
                logger.error("Error while enqueuing request", e);
                Thread.currentThread().interrupt();
            }
        };
    }

    @Override
    public void close() {
        logger.info("Close box pre fetch");
        // The flag is set before shutdown so that workers asking isWorking see the stop. Guava's
        // shutdownAndAwaitTermination waits up to 5 seconds in total and calls shutdownNow if the
        // pool has not ended by half that time. Only then is the Solr store closed.
        isClosed.set(true);
        MoreExecutors.shutdownAndAwaitTermination(executorService, 5000L, TimeUnit.MILLISECONDS);
        prefetchContext.solrStore.closeGracefully();
    }

    @Override
    public void start(final AtomicBoolean stopPrefetch) {
        this.stopPrefetch = stopPrefetch;
        Stopwatch stopwatch = Stopwatch.createStarted();
        // A job status already recorded for this distributed datasource index makes start a no-op
        // apart from the log line.
        if (isJobAlreadyDone()) {
            logger.info("Pre-fetch index already built for distributed datasource index {}", prefetchContext.params.distributedDatasourceIndex);
        } else {
            // The service-account path needs both the serviceAccount flag and at least one
            // root-path start link; in every other case each start link is crawled as its own
            // folder.
            Predicate<List<String>> linksPredicate = startLinks -> startLinks.stream().anyMatch(BoxHelper::isRootPath);
            boolean startWithServiceAccount = prefetchContext.params.serviceAccount && linksPredicate.test(prefetchContext.params.startLinks);
            boolean completed;
            if (startWithServiceAccount) {
                completed = startWithServiceAccount();
            } else {
                completed = startWithStartLinks(Lists.newArrayList(prefetchContext.params.startLinks));
            }
            // Job status is written only after the barrier has released all workers and the
            // prefetch was not stopped. The executor and Solr store stay open for indexNewFolders
            // and are closed by close().
            if (completed && !stopPrefetch.get()) {
                prefetchContext.solrStore
                    .createJobStatus("done", prefetchContext.params.distributedDatasourceIndex, stopwatch.elapsed(TimeUnit.SECONDS), prefetchContext.params.userFilterTerm);
            }
            logger.info("Prefetch took {} ms", stopwatch.elapsed(TimeUnit.MILLISECONDS));
        }
    }

    private boolean startWithStartLinks(final List<String> startLinks) {
        logger.info("Starting prefetch with start links");
        // Without a JWT app user ID the literal "oauth" is used both as the API-call counter key
        // and as the login carried by every seeded batch.
        String login = prefetchContext.params.jwtAppUserId != null ? prefetchContext.params.jwtAppUserId : "oauth";
        apiCallsCounter.addUser(login);
        // Each start link is stored before its request is queued. All seeds are queued before any
        // worker exists, so they simply wait in the request queue.
        startLinks.stream().map(BoxHelper::extractIdFromBoxItemUrl).forEach(s -> {
            logger.info("Enqueuing start link [{}]", s);
            // add to solr
            this.addItem(prefetchContext.boxApiConnection, prefetchContext.params.jwtAppUserIdIntBased, login, s);
            //build initial request to pre-fetch
            BoxAPIRequest request = BoxFolderItemsRequest.builder(prefetchContext.boxApiConnection.getBaseURL())
                .withParam("limit", prefetchContext.params.limitChildDocsPerFetch)
                .withParam("usemarker", true)
                .withFields(BoxHelper.FIELDS)
                .withFolderId(s).build();
            enqueueRequest.accept(
                BoxBatchRequest.builder().withRequest(request).withFolderId(s).withDepth(0).withUserId(prefetchContext.params.jwtAppUserIdIntBased).withLogin(login).build());
        });
        // start workers to pre-fetch data
        return startGenericPrefetchProcess(() -> prefetchContext.boxApiConnection);
    }

    private boolean startWithServiceAccount() {
        logger.info("Starting prefetch with service account");
        //build initial request to pre-fetch
        BoxAPIRequest request = BoxFolderItemsRequest.builder(prefetchContext.boxApiConnection.getBaseURL())
            .withParam("limit", prefetchContext.params.limitChildDocsPerFetch)
            .withParam("usemarker", true)
            .withFields(BoxHelper.FIELDS)
            .withFolderId("0").build();
        // add to solr
        indexUsersFromBox(user -> {
            enqueueRequest.accept(
                BoxBatchRequest.builder().withRequest(request).withFolderId("0").withDepth(0).withUserId(user.getId()).withLogin(user.getLogin()).build());
            apiCallsCounter.addUser(user.getLogin());
        });
        // start workers to pre-fetch data
        return startGenericPrefetchProcess(() -> prefetchContext.boxFacade.newApiConnection(prefetchContext.params));
    }

    /**
     * Start workers to pre-fetch data
     *
     * @return false when waiting for the workers failed, so the prefetch may be incomplete
     */
    private boolean startGenericPrefetchProcess(final Supplier<BoxAPIConnection> boxAPIConnection) {
        // One party per worker plus the calling thread; with 4 fetch threads that is 4 request + 4
        // response + 1 = 9. The barrier trips only once every worker has reached await.
        int parties = prefetchContext.params.numPreIndexFetchThreads * 2 + 1;
        CyclicBarrier barrier = new CyclicBarrier(parties);
        // Lets response workers store each item through the inherited addItem and get back the
        // optional document it produced.
        Function<BoxAddItemContext, Optional<Map<String, Object>>> infoFunction = addItemCtx -> addItem(addItemCtx);
        BoxRequestRunnableContext requestCtx = BoxRequestRunnableContext.builder()
            .withBoxAPIConnection(boxAPIConnection)
            .withBarrier(barrier)
            .withRequestQueue(requestQueue)
            .withWorkingFunction(() -> isWorking(requestQueue, responseQueue, pendingRequest, pendingResponse))
            .withDecrementPendingRequest(value -> pendingRequest.updateAndGet(x -> x - value))
            .withEnqueueResponse(value -> {
                // Pending responses are counted per inner response, not per batch, so the
                // decrement passed to the response workers must subtract the same per-response
                // amount. As for requests, the count rises before the put and is lowered again when
                // the put was interrupted.
                pendingResponse.updateAndGet(x -> x + value.responses.size());
                try {
                    responseQueue.put(value);
                } catch (InterruptedException e) {
                    pendingResponse.updateAndGet(x -> x - value.responses.size());
                    logger.error("Error while enqueuing response", e);
                    Thread.currentThread().interrupt();
                }
            })
            .withParams(prefetchContext.params)
            .withBatchRequestProvider(prefetchContext.batchRequestProvider)
            .withApiCallsCounter(this.apiCallsCounter).build();

        // Request workers are submitted first, but both groups run concurrently; neither group
        // waits for the other to start.
        IntStream.range(0, prefetchContext.params.numPreIndexFetchThreads).forEach(i -> executorService.submit(BoxRequestRunnable.create(requestCtx)));

        BoxResponseRunnableContext responseCtx = BoxResponseRunnableContext.builder()
            .withBoxAPIConnection(boxAPIConnection)
            .withBarrier(barrier)
            .withResponseQueue(responseQueue)
            .withEnqueueRequest(enqueueRequest)
            .withWorkingFunction(() -> isWorking(requestQueue, responseQueue, pendingRequest, pendingResponse))
            .withDecrementPendingResponse(value -> pendingResponse.updateAndGet(x -> x - value))
            .withInfoConsumer(infoFunction::apply)
            .withParams(prefetchContext.params)
            .withApiCallsCounter(this.apiCallsCounter).build();

        IntStream.range(0, prefetchContext.params.numPreIndexFetchThreads).forEach(i -> executorService.submit(BoxResponseRunnable.create(responseCtx)));
        try {
            // The caller blocks here until every worker arrives. An interrupt restores the
            // thread's flag, and a broken barrier (another party interrupted or the barrier reset)
            // only logs; both return false, so no job status is written.
            barrier.await();
            return true;
        } catch (InterruptedException e) {
            logger.error("Error while making the prefetch", e);
            Thread.currentThread().interrupt();
        } catch (BrokenBarrierException e) {
            logger.error("Error while waiting for prefetch threads", e);
        } finally {
            // The API call counter is cleared on success and failure alike, ready for the next
            // run.
            apiCallsCounter.clear();
        }
        return false;
    }

    /**
     * Synchronized on this instance so that concurrent workers each read a consistent snapshot of
     * the counters and queues. Work continues while any of the five conditions holds. For example,
     * with both queues empty and both counts at zero, a Solr store that is not yet done still
     * returns true.
     */
    private synchronized boolean isWorking(final BlockingQueue<BoxBatchRequest> requestQueue, final BlockingQueue<BoxBatchResponse> responseQueue, final AtomicInteger pendingRequest,
            final AtomicInteger pendingResponse) {
        // only stop pre-fetch if connector has been closed or stopPrefetch boolean has been set to true
        if (isClosed.get() || stopPrefetch.get()) {
            logger.info("Stop prefetch");
            return false;
        }
        // Despite the "-empty" key names, those two values are true when the queue still holds
        // items; in every entry, true means there is still work.
        Map<String, Boolean> status = ImmutableMap.<String, Boolean> builder()
            .put("pending-request", pendingRequest.get() > 0)
            .put("request-queue-empty", !requestQueue.isEmpty())
            .put("pending-response", pendingResponse.get() > 0)
            .put("response-queue-empty", !responseQueue.isEmpty())
            .put("solr-emitter-status", !prefetchContext.solrStore.isDone()).build();
        logger.debug("Workers status {}", status);
        return status.entrySet().stream().anyMatch(Map.Entry::getValue);
    }

    /**
     * Re-crawls only start links whose IDs are not yet stored. The boolean from
     * startWithStartLinks is not used, so this path writes no job status.
     */
    public void indexNewFolders(final AtomicBoolean stopPrefetch) {
        this.stopPrefetch = stopPrefetch;
        List<String> newFolders = Lists.newArrayList();
        prefetchContext.params.startLinks.stream().map(BoxHelper::extractIdFromBoxItemUrl).forEach(s -> {
            // exists is checked per ID, so two start links with the same unknown ID are both added
            // to newFolders.
            if (!exists(s)) {
                newFolders.add(s);
            }
        });
        if (!newFolders.isEmpty()) {
            logger.info("New folders found {}", newFolders);
            startWithStartLinks(newFolders);
        } else {
            logger.info("No new folders were found");
        }
    }

    public Optional<BoxPrefetchItem> getTemporaryItem(final String itemId) {
        // Reads live item info from Box rather than the store; an item the connection cannot
        // return yields an empty Optional.
        BoxItem.Info info = getBoxItemInfo(prefetchContext.boxApiConnection, itemId);
        if (info == null) {
            return Optional.empty();
        }
        // The document is built with null parent arguments and -1, and it is only wrapped for the
        // caller here, not added to the Solr store.
        Optional<Map<String, Object>> document = buildDocument(null, null, info, -1);
        return document.map(d -> new BoxPrefetchItem(new BoxSolrDocument(d)));
    }

    /**
     * Check if this pre-fetch job has already been completed.
     */
    public boolean isJobAlreadyDone() {
        return prefetchContext.solrStore.isJobAlreadyDone(prefetchContext.params.distributedDatasourceIndex);
    }

    /**
     * Index users from Box. Index them to a solr collection to save progress
     */
    private void indexUsersFromBox(final Consumer<BoxPrefetchUser> consumer) {
        // Index the users from box matching each user filter
        for (String userFilter : BoxHelper.getUserFilters(this.prefetchContext.params.userFilterTerm)) {
            Iterable<BoxUser.Info> allEnterpriseUsers = prefetchContext.usersProvider.apply(prefetchContext.boxApiConnection, userFilter);
            for (BoxUser.Info userInfo : allEnterpriseUsers) {
                boolean isExcluded = prefetchContext.params.excludedUsers.stream().anyMatch(it -> it.matcher(userInfo.getLogin()).matches())
                    || userInfo.getLogin().toLowerCase().contains("@boxdevedition.com");
                // The lower-cased login must start with the lower-cased filter term.
                if (!userInfo.getLogin().toLowerCase().startsWith(userFilter.toLowerCase()) || isExcluded) {
                    continue;
                }
                // Inactive users are still written to the store as user documents with active_b
                // false, but they get no crawl request.
                boolean isActive = BoxUser.Status.ACTIVE.equals(userInfo.getStatus());
                // Constitute user document
                Map<String, Object> userDocument = Maps.newHashMap();
                userDocument.put("id", userInfo.getID());
                userDocument.put("login_s", userInfo.getLogin());
                userDocument.put("item_type_s", "user");
                // Stores the whole configured filter term, not the single userFilter this user
                // matched.
                userDocument.put("user_filter_term_s", prefetchContext.params.userFilterTerm);
                userDocument.put("active_b", isActive);
                userDocument.put("status_s", userInfo.getStatus().toString());
                userDocument.put("space_used_l", userInfo.getSpaceUsed());
                // Add User document to solr-stored
                prefetchContext.solrStore.add(userDocument);
                logger.info("Found next user id={}, login={}, active={}", userInfo.getID(), userInfo.getLogin(), isActive);
                // call consumer that will enqueue new request for the new user
                if (isActive) {
                    // The consumer enqueues a root-folder request for this user. The request sits
                    // in the queue until startGenericPrefetchProcess submits the workers.
                    consumer.accept(new BoxPrefetchUser(userInfo.getID(), userInfo.getLogin()));
                }
            }
        }
    }

    public Optional<BoxPrefetchItem> get(final String id) {
        // Reads only from the Solr store; an item that was never prefetched comes back empty even
        // if it exists in Box.
        return prefetchContext.solrStore.getByItemId(id).map(BoxPrefetchItem::new);
    }

    public Set<Integer> getBuckets() {
        Set<Integer> result = Sets.newHashSet();
        // Facets file documents on bucket_id_i and collects each facet value name as a bucket ID.
        // With no facets the set stays empty, and a non-numeric name makes parseInt throw
        // NumberFormatException.
        prefetchContext.solrStore.query("item_type_s:file", "bucket_id_i", Lists.newArrayList("bucket_id_i"), prefetchContext.params.partitionBucketCount, 0, (docs, facets) -> {
            if (!facets.isEmpty()) {
                List<BoxSolrFacet.BoxSolrFacetCount> counts = facets.get(0).getValues();
                for (BoxSolrFacet.BoxSolrFacetCount facetCount : counts) {
                    Integer bucketId = Integer.parseInt(facetCount.getName());
                    result.add(bucketId);
                }
            }
        });
        return result;
    }

    public Set<BoxSolrDocument> getDocumentsByFolderId(final String parentFolderId) {
        Set<BoxSolrDocument> result = Sets.newHashSet();
        // The parent ID is escaped and placed inside a quoted term, so it matches that exact value
        // and cannot end the quoted term early.
        String query = String.format("(item_type_s:file OR item_type_s:folder) AND parent_folder_id_s:\"%s\"", escapeQuotedValue(parentFolderId));
        // Every document the paged query delivers is added to a HashSet, so duplicates collapse
        // according to BoxSolrDocument equality.
        prefetchContext.solrStore.pageableQuery(query, "id, distributed_ds_index_i", "id", document -> result.add(document));
        return result;
    }

    /**
     * Escape backslashes and double quotes so the value stays inside a quoted query term
     */
    private static String escapeQuotedValue(final String value) {
        // A null value is returned as is, and String.format then writes the text "null" inside the
        // quotes.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so the backslashes added in front of quotes are not
        // doubled again; for example a"b\c becomes a\"b\\c.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
