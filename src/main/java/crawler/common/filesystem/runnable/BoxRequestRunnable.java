/*
 * Worker loop that takes queued batch requests, groups them by login, sends each group to Box in
 * chunks through the context's batch provider and hands the results on as batch responses. All
 * shared state comes from the context: the request queue, the response consumer, the
 * pending-request count, the per-login API call counter and the barrier. The loop runs until
 * isWorking turns false, and then the worker waits at the barrier so the threads end together.
 */
package crawler.common.filesystem.runnable;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.BoxAPIRequest;
import com.box.sdk.BoxAPIResponse;
import com.box.sdk.BoxAPIResponseException;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Queues;

import crawler.common.filesystem.context.BoxRequestRunnableContext;
import crawler.common.filesystem.model.BoxBaseBatch;
import crawler.common.filesystem.model.BoxBatchRequest;
import crawler.common.filesystem.model.BoxBatchResponse;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * The {@link BoxRequestRunnable} is responsible for retrieving a {@link BoxBatchRequest}.
 * It will send the batch request to Box and push the result as a {@link BoxBatchResponse}.
 *
 * @see BoxBatchResponse
 * @see BoxBatchRequest
 */
public class BoxRequestRunnable implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(BoxRequestRunnable.class);

    private final BoxRequestRunnableContext ctx;
    private final BoxAPIConnection          boxAPIConnection;

    private BoxRequestRunnable(final BoxRequestRunnableContext ctx) {
        this.ctx = ctx;
        // The connection is taken once and reused for every batch. processBatch switches which
        // user it acts as before each login group.
        this.boxAPIConnection = ctx.boxAPIConnection.get();
    }

    @Override
    public void run() {
        logger.info("Thread request [{}] started", Thread.currentThread().getName());
        try {
            do {
                List<BoxBatchRequest> out = Lists.newArrayList();

                // Get available items at the same time or wait until retrievalTimeout
                Queues.drainUninterruptibly(ctx.requestQueue, out, (ctx.params.batchSize * 2), ctx.params.retrievalTimeoutMs.intValue(), TimeUnit.MILLISECONDS);

                if (!out.isEmpty()) {
                    // Send to appropriate user
                    Map<String, List<BoxBatchRequest>> cluster = out.stream()
                            .collect(Collectors.groupingBy(BoxBaseBatch::getLogin));

                    // Each login's requests go into one processBatch call, so the connection is
                    // switched to that user once per group.
                    cluster.keySet().forEach(k -> processBatch(k, cluster.get(k)));
                }
            } while (ctx.isWorking.getAsBoolean());
        } catch (Exception e) {
            logger.error("Error while executing request", e);
        } finally {
            logger.info("Thread request [{}] finished", Thread.currentThread().getName());
            try {
                // Reached after a normal stop or any exception, so every worker arrives at the
                // barrier even after a failure. Interrupts are logged and the interrupt flag is
                // set again.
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
     * Sends one login's requests in chunks of batchSize, acting as that user when a service
     * account is configured. Each chunk is taken off the pending count whatever the outcome.
     */
    private void processBatch(final String login, final List<BoxBatchRequest> rawRequests) {
        MDC.put("boxUserLogin", login);
        MDC.put("apiCallsCounter", ctx.apiCallsCounter.get(login));

        String userId = null;
        if (ctx.params.serviceAccount) {

            // The first request's userId is used for the whole login group.
            userId = rawRequests.get(0).getUserId();
            if (login.equals(ctx.params.jwtAppUserId)) {
                boxAPIConnection.asSelf();
            } else {
                boxAPIConnection.asUser(userId);
            }
        }

        for (int i = 0; i < rawRequests.size(); i += ctx.params.batchSize) {
            int fromIndex = i;
            // The chunk end is capped at the list size. For example, 25 requests with batchSize 10
            // give [0,10), [10,20) and [20,25).
            int toIndex = ((i + ctx.params.batchSize) > rawRequests.size()) ? rawRequests.size() : (i + ctx.params.batchSize);
            Stopwatch stopwatch = Stopwatch.createStarted();

            List<BoxBatchRequest> requests = rawRequests.subList(fromIndex, toIndex).stream().collect(Collectors.toList());
            ImmutableMap.Builder<String, Integer> parentDepths = ImmutableMap.builder();
            List<String> folders = Lists.newArrayList();
            // Requests at or past the nesting limit are dropped, and their folders are not
            // recorded. Only kept requests that have a folderId add to parentDepths and folders,
            // as a side effect of the map step.
            List<BoxAPIRequest> filteredRequests = requests.stream()
                    // Filter depth
                    .filter(r -> r.depth < ctx.params.limitDirectoryNestingDepth.intValue())
                    // Keep track of parents
                    .map(r -> {
                        Optional.ofNullable(r.folderId)
                                .ifPresent(folderId -> {
                                    // The same folderId may appear twice in one batch, so the
                                    // map is built keeping the last depth given for it.
                                    parentDepths.put(r.folderId, r.depth);
                                    folders.add(folderId);
                                });
                        return r.request;
                    }).collect(Collectors.toList());

            if (!folders.isEmpty()) {
                logger.info("Folders to be requested {}", folders);
            }

            try {
                List<BoxAPIResponse> responses = ctx.batchRequestProvider.apply(boxAPIConnection, filteredRequests);

                // When fewer responses come back than requests were sent, the batch is marked for
                // retry together with its folder list.
                ctx.enqueueResponse.accept(
                        BoxBatchResponse.builder()
                                .withParentDepths(parentDepths.buildKeepingLast())
                                .withResponses(responses)
                                .withUserId(userId)
                                .withLogin(login)
                                .withRetry(filteredRequests.size() > responses.size(), folders)
                                .build()
                );

                logger.info("Batch with [{} requests] and [{} responses] took [{}] ms", requests.size(), responses.size(), stopwatch.elapsed(TimeUnit.MILLISECONDS));
                // The call counter and the pending decrement both use the chunk size before depth
                // filtering, so dropped requests are counted too.
                ctx.apiCallsCounter.increment(login, requests.size());

            } catch (BoxAPIResponseException e) {
                logger.error("Error while executing box batch request", e);
                // The folders of the failed batch are handed on with no responses, so the
                // response workers queue them again through the same retry step.
                ctx.enqueueResponse.accept(
                        BoxBatchResponse.builder()
                                .withParentDepths(parentDepths.buildKeepingLast())
                                .withResponses(Lists.newArrayList())
                                .withUserId(userId)
                                .withLogin(login)
                                .withRetry(!folders.isEmpty(), folders)
                                .build()
                );
            } catch (UnsupportedOperationException e) {
                // A parse failure is only logged. No response is queued for this chunk, but its
                // requests are still taken off the pending count in finally.
                logger.error("Error while parsing box batch response", e);
            }
            finally {
                ctx.decrementPendingRequest.accept(requests.size());
            }

        }

        MDC.clear();
    }


    public static BoxRequestRunnable create(final BoxRequestRunnableContext ctx) {
        return new BoxRequestRunnable(ctx);
    }

}
