/*
 * Reads Box event log pages for queued stream positions and turns each accepted event into
 * follow-up work: new batch requests, child-update jobs or deletions. Every page is bounded by the
 * checkpoint's after date and by a before time fixed when the runnable is built. When a page ends
 * at a new stream position, that position is queued again, so paging goes on until Box returns the
 * same position. Like the request workers, each thread loops until isWorking is false and then
 * waits on the shared barrier.
 */
package crawler.common.filesystem.runnable.incremental;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.BoxAPIRequest;
import com.box.sdk.BoxAPIResponseException;
import com.box.sdk.BoxEvent;
import com.box.sdk.EventLog;

import crawler.common.filesystem.context.incremental.BoxEventLogContext;
import crawler.common.filesystem.context.incremental.BoxIncrementalEventContext;
import crawler.common.filesystem.context.incremental.BoxUpdateChildrenContext;
import crawler.common.filesystem.helper.BoxHelper;
import crawler.common.filesystem.model.BoxBatchRequest;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.Optional;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * The {@link BoxIncrementalEventRunnable} is responsible for the incremental part of the crawling.
 * Waits for stream positions from its queue and then requests the {@link BoxAPIConnection} for new events.
 * It will filter and process each {@link BoxEvent}. It can decide to add folders to be recursed, to enqueue request,
 * also flag items to be deleted etc.
 *
 */
public class BoxIncrementalEventRunnable implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(BoxIncrementalEventRunnable.class);

    private final BoxIncrementalEventContext    ctx;
    private final Date                          before;
    private final BoxAPIConnection              boxAPIConnection;

    private BoxIncrementalEventRunnable(final BoxIncrementalEventContext ctx) {
        this.ctx = ctx;
        ZonedDateTime utc = ZonedDateTime.now(ZoneOffset.UTC);
        // Set once at construction, so every page this runnable reads uses the same upper time
        // bound.
        before = Date.from(utc.toInstant());
        this.boxAPIConnection = ctx.boxAPIConnection.get();
    }

    @Override
    public void run() {
        try {
            logger.info("Thread incremental crawl event [{}] started", Thread.currentThread().getName());
            do {
                // Polling with a timeout lets the loop check isWorking again even when no position
                // arrives.
                Optional<String> streamPosition = Optional.ofNullable(ctx.streamPositionQueue.poll(ctx.params.retrievalTimeoutMs.intValue(), TimeUnit.MILLISECONDS));
                streamPosition.ifPresent(currentStreamPosition -> {
                    try {
                        logger.info("Requesting events from : [{}] to [{}], stream position: [{}]", ctx.checkpoint.getAfter(), before, currentStreamPosition);
                        EventLog eventLog = ctx.eventLogProvider.apply(
                                BoxEventLogContext.builder()
                                        .withBoxAPIConnection(boxAPIConnection)
                                        .withStreamPosition(currentStreamPosition)
                                        .withAfter(ctx.checkpoint.getAfter())
                                        .withBefore(before)
                                        .withTypes(BoxHelper.INCREMENTAL_CRAWLING_TYPES)
                                        .build()
                        );

                        if (eventLog == null) {
                            // Returning from the lambda still runs the finally below, so the
                            // position counts as consumed.
                            return;
                        }

                        logger.info(
                                "Retrieved [{}] events at stream position [{}]",
                                eventLog.getChunkSize(), currentStreamPosition
                        );

                        // Only a changed position is queued again. An equal one ends the paging
                        // chain for this position.
                        if (!currentStreamPosition.equals(eventLog.getNextStreamPosition())) {
                            ctx.enqueueStreamPosition.accept(eventLog.getNextStreamPosition());
                        }

                        eventLog.iterator().forEachRemaining(this::processEvent);

                    } catch (BoxAPIResponseException e) {
                        logger.error("Error while getting events", e);
                    } finally {
                        // Runs once for each polled position, whether the page was read, failed or
                        // came back null.
                        ctx.decrementStreamPosition.accept(null);
                    }
                });

            } while (ctx.isWorking.getAsBoolean());
        } catch (InterruptedException e) {
            logger.error("Error while polling stream position", e);
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            logger.error("Error while executing stream position", e);
        } finally {
            logger.info("Thread incremental crawl event [{}] finished", Thread.currentThread().getName());
            try {
                // Every worker reaches the barrier, even after an exception.
                ctx.barrier.await();
            } catch (InterruptedException e) {
                logger.error("Error awaiting", e);
                Thread.currentThread().interrupt();
            } catch (BrokenBarrierException e) {
                logger.error("Some thread broke the barrier", e);
                Thread.currentThread().interrupt();
            }
        }

    }

    /**
     * Filters one event by its creator, works out the item type and id from its JSON, and
     * dispatches on the event type.
     */
    private void processEvent(final BoxEvent event) {

        // Events with no creator skip the user filter entirely.
        if (event.getCreatedBy() != null) {
            // Event was performed by a filtered user
            if (ctx.isAllowedUser.negate().test(event.getCreatedBy().getID())) {
                logger.info("Not processing event [{}] because it is filtered by the userFilterTerm.", event.getSourceJSON());
                return;
            }
        }

        // Events that carry neither id are dropped here, so the branches below always find the id
        // they read.
        if (event.getSourceJSON().get("item_id") == null && event.getSourceJSON().get("folder_id") == null) {
            logger.warn("Invalid item_type with type [{}]", event.getType());
            return;
        }

        String type;
        String itemId;

        if (event.getSourceJSON().get("item_id") != null) {
            // When item_id is present the type comes from item_type. Events with only folder_id
            // are taken as folders.
            type = event.getSourceJSON().get("item_type").asString();
            itemId = event.getSourceJSON().get("item_id").asString();
        } else if (event.getSourceJSON().get("folder_id") != null) {
            type = "folder";
            itemId = event.getSourceJSON().get("folder_id").asString();
        } else {
            logger.warn("Invalid type [{}]", event.getType());
            return;
        }

        // An event without a creator is handled as the app user, as the prefetch does for its
        // start links.
        String userId = event.getCreatedBy() != null ? event.getCreatedBy().getID() : ctx.params.jwtAppUserIdIntBased;
        // The login falls back to jwtAppUserId, and to "oauth" when no app user is configured.
        String login = event.getCreatedBy() != null ? event.getCreatedBy().getLogin()
                : (ctx.params.jwtAppUserId != null ? ctx.params.jwtAppUserId : "oauth");
        // Registers the login with the call counter before any request for it is queued.
        ctx.apiCallsCounter.addUser(login);
        MDC.put("apiCallsCounter", ctx.apiCallsCounter.toString());

        switch (event.getType()) {

            case UPLOAD:
            case ITEM_CREATE:
            case ITEM_COPY:
            case COPY:
                // Creations and copies queue only the item itself, with no child refresh.
                enqueueItem(itemId, type, userId, login, false, false);
                break;

            case EDIT:
            case ITEM_MOVE:
            case MOVE:
            case ITEM_RENAME:
            case RENAME:
                // Edits, moves and renames of a folder also refresh its children, including files.
                enqueueItem(itemId, type, userId, login, true, true);
                break;

            // TODO: discuss about this collaboration call.
            // Question: if I add a folder to an user, will I get the subfolder events as well?
            case COLLABORATION_INVITE:
            case COLLABORATION_REMOVE:
            case COLLABORATION_ROLE_CHANGE:
                // Collaboration changes on a folder refresh its children without its files.
                enqueueItem(itemId, type, userId, login, true, false);
                break;

            case DELETE:
                // Deletion needs only the id. The type and user worked out above are not used.
                deleteItem(itemId);
                break;

            default:
                // Any other event type is logged and skipped.
                logger.warn("Event type will not be processed: [{}]", event.getType().name());
                break;
        }

        MDC.clear();

    }

    private void deleteItem(final String itemId) {
        logger.info("Deleting item [{}]", itemId);
        ctx.deleteConsumer.accept(itemId);
    }

    private void enqueueItem(final String itemId, final String type, final String userId, final String login, final boolean updateChildren, final boolean updateFiles) {
        // Only "file" and "folder" produce a request. Other item_type values are logged and
        // ignored.
        if (Stream.of("file", "folder").noneMatch(t -> t.equals(type))) {
            logger.warn("Invalid type: {}", type);
            return;
        }
        BoxAPIRequest request = BoxHelper.buildRequestByType(boxAPIConnection.getBaseURL(), itemId, type);
        // Depth 0 lets the request pass the request workers' nesting filter whenever the limit is
        // above zero.
        ctx.enqueueRequest.accept(
                BoxBatchRequest.builder()
                        .withUserId(userId)
                        .withLogin(login)
                        .withRequest(request)
                        .withDepth(0)
                        .build()
        );
        // Child updates apply only to folders. For files both flags have no effect.
        if (updateChildren && "folder".equals(type)) {
            ctx.updateChildren.accept(
                    BoxUpdateChildrenContext.builder()
                            .withParentId(itemId)
                            .withUpdateFiles(updateFiles)
                            .withUserId(userId)
                            .withLogin(login)
                            .build()
            );
        }
    }

    public static BoxIncrementalEventRunnable create(final BoxIncrementalEventContext ctx) {
        return new BoxIncrementalEventRunnable(ctx);
    }

}
