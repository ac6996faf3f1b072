/*
 * Runs an incremental Box crawl as a three-stage pipeline joined by bounded queues: event workers
 * take stream positions and enqueue batch requests and further positions; request workers turn
 * requests into responses; response workers consume those responses and may enqueue more requests.
 * start seeds the stream-position queue from the checkpoint, submits numPreIndexFetchThreads
 * workers of each kind, then waits on a CyclicBarrier shared with every worker, whose action
 * commits the Solr store. Each pending counter is raised before its enqueue and lowered by
 * workers, so isWorking can tell when the whole pipeline has drained. Folder updates walk the
 * children stored in Solr recursively, either re-requesting them or only refreshing their index
 * time.
 */
package crawler.common.filesystem.impl;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.BoxUser;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Queues;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.MoreExecutors;

import crawler.common.Content;
import crawler.common.filesystem.context.BoxRequestRunnableContext;
import crawler.common.filesystem.context.incremental.BoxIncrementalCrawlingContext;
import crawler.common.filesystem.context.incremental.BoxIncrementalEventContext;
import crawler.common.filesystem.context.incremental.BoxIncrementalResponseContext;
import crawler.common.filesystem.context.incremental.BoxUpdateChildrenContext;
import crawler.common.filesystem.helper.BoxHelper;
import crawler.common.filesystem.model.BoxBatchRequest;
import crawler.common.filesystem.model.BoxBatchResponse;
import crawler.common.filesystem.model.BoxCheckpoint;
import crawler.common.filesystem.runnable.BoxRequestRunnable;
import crawler.common.filesystem.runnable.incremental.BoxIncrementalEventRunnable;
import crawler.common.filesystem.runnable.incremental.BoxIncrementalResponseRunnable;
import crawler.common.filesystem.solr.BoxSolrDocument;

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
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one worker pool and one set of queues and counters, so each instance serves a single start
 * call; close shuts the pool down afterwards.
 */
public class BoxIncrementalCrawling extends BasePrefetch {
    private static final Logger logger = LoggerFactory.getLogger(BoxIncrementalCrawling.class);

    private final BoxIncrementalCrawlingContext ctx;
    /**
     * One main-thread party plus numPreIndexFetchThreads each for event, request and response
     * workers; with 4 threads per kind this is 13 parties.
     */
    private final int parties;
    private final ExecutorService executorService;

    /**
     * Bounded queues: put blocks when a queue is full, so a fast stage stalls until the next stage
     * takes items instead of growing memory without limit.
     */
    private final BlockingQueue<String> streamPositionQueue = Queues.newArrayBlockingQueue(100);
    private final BlockingQueue<BoxBatchRequest> requestQueue = Queues.newArrayBlockingQueue(100000);
    private final BlockingQueue<BoxBatchResponse> responseQueue = Queues.newArrayBlockingQueue(100000);
    /**
     * Count work that is queued or in flight, which queue emptiness alone cannot show while a
     * worker is still processing an item it has taken.
     */
    private final AtomicInteger pendingStream = new AtomicInteger(0);
    private final AtomicInteger pendingRequest = new AtomicInteger(0);
    private final AtomicInteger pendingResponse = new AtomicInteger(0);

    public BoxIncrementalCrawling(BoxIncrementalCrawlingContext context) {
        super(context);
        this.ctx = context;
        this.parties = 1 // this is for main thread
                + (context.params.numPreIndexFetchThreads) // this is for event threads
                + (context.params.numPreIndexFetchThreads) // this is for request threads
                + (context.params.numPreIndexFetchThreads); // this is for response threads

        // The pool has exactly parties - 1 threads, for example 12 when parties is 13, so every
        // worker runs at once and all of them can block on the barrier together with the main
        // thread.
        this.executorService = Executors.newFixedThreadPool(parties - 1, // number of pool threads to create (this is equal to all worker threads)
                new ThreadFactory() {
                    private AtomicInteger threadIDCounter = new AtomicInteger(0);

                    @Override
                    public Thread newThread(Runnable r) {
                        Thread thread = new Thread(r);
                        thread.setName("box-inc-crawling-pool-" + threadIDCounter.getAndIncrement());
                        return thread;
                    }
                });
    }

    private Set<String> getUserIdListFromBox(BoxAPIConnection boxAPIConnection) {
        Set<String> userIds = Sets.newConcurrentHashSet();

        // First get users we are responsible for
        for (String userFilter : BoxHelper.getUserFilters(ctx.params.userFilterTerm)) {
            Iterable<BoxUser.Info> allEnterpriseUsers = ctx.usersProvider.apply(boxAPIConnection, userFilter);
            for (BoxUser.Info userInfo : allEnterpriseUsers) {
                boolean isExcluded = ctx.params.excludedUsers.stream()
                        .anyMatch(it -> it.matcher(userInfo.getLogin()).matches())
                        || userInfo.getLogin().toLowerCase().contains("@boxdevedition.com");
                // The startsWith check is on the lowercased login and filter term.
                if (userInfo.getLogin().toLowerCase().startsWith(userFilter.toLowerCase())
                        && !isExcluded) {
                    // Users in any status other than ACTIVE are dropped even when their login
                    // matches.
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
     * Blocks the caller until the barrier trips or breaks, then always shuts down the pool and the
     * Solr store, so an instance is single-use.
     */
    public void start(Consumer<Content> contentConsumer,
                      BoxCheckpoint checkpoint,
                      AtomicBoolean stopPrefetch,
                      Consumer<String> updateNextStreamPosition) {
        logger.info("Start incremental crawling");

        Stopwatch incrementalCrawlingStop = Stopwatch.createStarted();

        // Left null when no filter term is set; the isAllowedUser check below then accepts every
        // user.
        AtomicReference<Set<String>> userIdsResponsibleFor = new AtomicReference<>(null);
        if (!StringUtils.isEmpty(ctx.params.userFilterTerm)) {
            logger.info("In getAllEvent logs, userFilterTerm={} is non-empty so getting user IDs we are responsible for", ctx.params.userFilterTerm);
            userIdsResponsibleFor.set(getUserIdListFromBox(ctx.boxApiConnection));
        }

        // Parties include the main thread
        CyclicBarrier barrier = new CyclicBarrier(parties, ctx.solrStore::commit);

        // The position is reported through updateNextStreamPosition only after the put succeeds,
        // so the caller never records a position that was not queued.
        Consumer<String> enqueueStreamPosition = nextStreamPosition -> {
            // As with requests, the pending count rises before the put and is lowered again if the
            // put failed. Event workers lower it through the decrement callback once a position is
            // handled.
            pendingStream.incrementAndGet();
            try {
                streamPositionQueue.put(nextStreamPosition);
                updateNextStreamPosition.accept(nextStreamPosition);
            } catch (InterruptedException e) {
                pendingStream.decrementAndGet();
                logger.error("Error while enqueuing request", e);
                Thread.currentThread().interrupt();
            }
        };

        Consumer<BoxBatchRequest> enqueueRequest = request -> {
            // The counter is bumped before the put, so no worker can take the request first, and
            // lowered again when the put was interrupted and nothing was queued.
            pendingRequest.incrementAndGet();
            try {
                requestQueue.put(request);
            } catch (InterruptedException e) {
                pendingRequest.decrementAndGet();
                logger.error("Error while enqueuing request", e);
                Thread.currentThread().interrupt();
            }
        };

        Consumer<BoxBatchResponse> enqueueResponse = response -> {
            // Pending responses are counted per inner response, not per batch. So a batch of 3
            // responses adds 3, and response workers are expected to decrement by the number
            // they handled. The count rises before the put and is lowered again if it failed.
            pendingResponse.updateAndGet(x -> x + response.responses.size());
            try {
                responseQueue.put(response);
            } catch (InterruptedException e) {
                pendingResponse.updateAndGet(x -> x - response.responses.size());
                logger.error("Error while enqueuing response", e);
                Thread.currentThread().interrupt();
            }
        };

        // Turns each child of an updated folder into a batch request for the same user ID and
        // login, built from the connection's base URL, the child ID and its type.
        Consumer<BoxUpdateChildrenContext> updateChildrenConsumer = updateChildrenCtx -> updateChildren(
            updateChildrenCtx.parentId,
            updateChildrenCtx.updateFiles,
            (childId, type) -> enqueueRequest.accept(
                BoxBatchRequest.builder()
                    .withUserId(updateChildrenCtx.userId)
                    .withLogin(updateChildrenCtx.login)
                    .withRequest(BoxHelper.buildRequestByType(ctx.boxApiConnection.getBaseURL(), childId, type))
                    .build()
            )
        );

        // Create a function to check if we are done or not
        BooleanSupplier workingFunction = () -> isWorking(stopPrefetch);

        // Seeded before any worker is submitted, so pendingStream is already 1 and isWorking
        // reports work when a worker first checks it.
        enqueueStreamPosition.accept(checkpoint.getNextStreamPosition());

        // Event workers share the main connection; the request and response contexts below get a
        // connection supplier that calls newApiConnection.
        BoxIncrementalEventContext eventContext = BoxIncrementalEventContext.builder()
            .withBoxAPIConnection(() -> ctx.boxApiConnection)
            .withWorkingFunction(workingFunction)
            .withParams(ctx.params)
            .withBarrier(barrier)
            .withStreamPositionQueue(streamPositionQueue)
            .withEnqueueRequest(enqueueRequest)
            .withEnqueueStreamPosition(enqueueStreamPosition)
            .withCheckpoint(checkpoint)
            .withDeleteConsumer(itemId -> {
                // Delete original from Solr
                ctx.solrStore.deleteByItemId(itemId);

                // Add delete for index
                Content deleteContent = new Content(itemId, 0L, (byte[]) null);
                // A content item with no bytes and delete-by-field id tells the downstream
                // consumer to remove the item from the index, after the Solr copy has been deleted
                // above.
                deleteContent.setDeleteByField("id");
                contentConsumer.accept(deleteContent);
            })
            .withDecrementStreamPosition(v -> pendingStream.decrementAndGet())
            .withEventLogProvider(ctx.eventLogProvider)
            .withIsAllowedUser(user -> userIdsResponsibleFor.get() == null || userIdsResponsibleFor.get().contains(user))
            .withUpdateChildren(updateChildrenConsumer)
            .withApiCallsCounter(apiCallsCounter)
            .build();

        // start event producer threads
        IntStream.range(0, ctx.params.numPreIndexFetchThreads)
                .forEach(i -> executorService.submit(BoxIncrementalEventRunnable.create(eventContext)));

        // Request workers lower pendingRequest by the number of requests they report as handled,
        // which matches the one-per-request increment in enqueueRequest.
        BoxRequestRunnableContext requestContext = BoxRequestRunnableContext.builder()
            .withBoxAPIConnection(() -> ctx.boxFacade.newApiConnection(ctx.params))
            .withBarrier(barrier)
            .withWorkingFunction(workingFunction)
            .withParams(ctx.params)
            .withRequestQueue(requestQueue)
            .withEnqueueResponse(enqueueResponse)
            .withDecrementPendingRequest(value -> pendingRequest.updateAndGet(x -> x - value))
            .withBatchRequestProvider(ctx.batchRequestProvider)
            .withApiCallsCounter(apiCallsCounter)
            .build();
        // start request producer threads
        IntStream.range(0, ctx.params.numPreIndexFetchThreads)
                .forEach(i -> executorService.submit(BoxRequestRunnable.create(requestContext)));

        // start responseQueue consumer threads
        BoxIncrementalResponseContext responseContext = BoxIncrementalResponseContext.builder()
            .withBoxAPIConnection(() -> ctx.boxFacade.newApiConnection(ctx.params))
            .withBarrier(barrier)
            .withWorkingFunction(workingFunction)
            .withParams(ctx.params)
            .withResponseQueue(responseQueue)
            .withDecrementPendingResponse(value -> pendingResponse.updateAndGet(x -> x - value))
            .withInfoConsumer(addItemCtx -> addItem(addItemCtx))
            .withEnqueueRequest(enqueueRequest)
            .withWithinBoundaries(ctx.withinBoundaries)
            .withApiCallsCounter(apiCallsCounter)
            .build();
        // Response workers may feed new requests back through enqueueRequest, so requests can keep
        // arriving while response work remains.
        IntStream.range(0, ctx.params.numPreIndexFetchThreads).forEach(i -> executorService.submit(BoxIncrementalResponseRunnable.create(responseContext)));

        try {
            // The main thread is the last party; the barrier trips only after every worker has
            // also called await, and the commit action runs before any of them continues.
            barrier.await();
        } catch (InterruptedException e) {
            logger.error("Error awaiting", e);
            Thread.currentThread().interrupt();
        } catch (BrokenBarrierException e) {
            logger.error("Some thread broke the barrier", e);
            Thread.currentThread().interrupt();
        } finally {
            // Runs whether the barrier tripped, broke or was interrupted, so the API counter is
            // cleared and the pool and Solr store are always closed.
            apiCallsCounter.clear();

            close();

            ctx.solrStore.closeGracefully();

            logger.info("Incremental crawling took {} ms", incrementalCrawlingStop.elapsed(TimeUnit.MILLISECONDS));
        }
    }

    /**
     * Synchronized so the status snapshot is built by one thread at a time. The stop flag ends
     * work at once; otherwise work continues while any queue holds items, any pending counter is
     * positive, or the Solr store reports it is not done. Each map value is true when its part
     * still has work.
     */
    private synchronized boolean isWorking(AtomicBoolean stopPrefetch) {
        if (stopPrefetch.get()) {
            logger.info("Stop incremental crawling");
            return false;
        }

        Map<String, Boolean> status = ImmutableMap.<String, Boolean>builder()
            .put("stream-position-queue-empty", !streamPositionQueue.isEmpty())
            .put("pending-stream-position", pendingStream.get() > 0)
            .put("request-queue-empty", !requestQueue.isEmpty())
            .put("pending-request", pendingRequest.get() > 0)
            .put("response-queue-empty", !responseQueue.isEmpty())
            .put("pending-response", pendingResponse.get() > 0)
            .put("solr-emitter-status", !ctx.solrStore.isDone())
            .build();

        logger.debug("Workers status -> {}", status);

        // Check if queues are empty and there is no one doing work in the threads
        return status.entrySet().stream()
            .anyMatch(Map.Entry::getValue);
    }

    /**
     * Gets the folder's children from Solr and passes each to updateItem, which recurses back here
     * for sub-folders, so the whole subtree stored in Solr is visited depth-first.
     */
    public void updateChildren(String folderId, boolean updateFiles, BiConsumer<String, String> childConsumer) {
        Set<String> children = ctx.solrStore.getChildrenByFolderId(folderId, true);
        logger.info("Updating [{}] children for folder [{}]", children.size(), folderId);

        children.forEach(itemId -> updateItem(itemId, updateFiles, childConsumer));
    }

    /**
     * Items missing from Solr are skipped silently; for a present item the branch depends on
     * item_type_s and updateFiles.
     */
    private void updateItem(String itemId, boolean updateFiles, BiConsumer<String, String> childConsumer) {
        Optional<BoxSolrDocument> document = ctx.solrStore.getByItemId(itemId);

        // Invalidates document on Solr and adds it as pending request
        BiConsumer<String, String> reindexConsumer = (id, type) -> {
            // First delete from Solr and then add
            ctx.solrStore.deleteByItemId(id);
            childConsumer.accept(id, type);
        };

        document.ifPresent(d -> {
            // Assumes the stored document has string values for id and item_type_s; a missing type
            // value would make the folder check throw.
            String id = (String)d.getFieldValue("id");
            String type = (String)d.getFieldValue("item_type_s");

            // If folder, get children
            if (type.equals("folder")) {
                reindexConsumer.accept(id, "folder");
                updateChildren(id, updateFiles, childConsumer);
            } else if (updateFiles) {
                reindexConsumer.accept(id, "file");
            } else {
                // Update time on document
                d.put("prefetch_index_time_l", System.currentTimeMillis());

                // Remove the optimistic locking so update can happen
                d.remove("_version_");

                // The doc already exists, so this should be overwritten
                ctx.solrStore.add(d);
            }
        });
    }

    /**
     * Waits up to 5000 ms for the pool to finish after shutdown; shutdownAndAwaitTermination then
     * tries to cancel any tasks still running.
     */
    public void close() {
        logger.info("Closing incremental crawling");
        MoreExecutors.shutdownAndAwaitTermination(executorService, 5000L, TimeUnit.MILLISECONDS);
    }
}
