/*
 * Runs as a worker thread in an incremental crawl. It takes batches of Box API responses off a
 * shared queue and passes each file or folder item that lies within the crawl boundaries to a
 * consumer. run polls the queue with a timeout and processResponses handles each batch under MDC
 * logging context. processResponse picks file or folder parsing from the JSON "type" field, and
 * processItem builds a non-full-crawl add context from the item's creator. Every exit path awaits
 * the shared barrier, so each thread that shares it waits there until all parties arrive.
 */
package crawler.common.filesystem.runnable.incremental;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.BoxAPIResponse;
import com.box.sdk.BoxFile;
import com.box.sdk.BoxFolder;
import com.box.sdk.BoxItem;
import com.box.sdk.BoxJSONResponse;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import crawler.common.filesystem.context.BoxAddItemContext;
import crawler.common.filesystem.context.incremental.BoxIncrementalResponseContext;
import crawler.common.filesystem.helper.BoxHelper;
import crawler.common.filesystem.model.BoxBatchResponse;

import java.util.Optional;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class BoxIncrementalResponseRunnable implements Runnable {
  private static final Logger logger =
    LoggerFactory.getLogger(BoxIncrementalResponseRunnable.class);

  private final BoxIncrementalResponseContext ctx;
  private final BoxAPIConnection boxAPIConnection;

  private BoxIncrementalResponseRunnable(BoxIncrementalResponseContext ctx) {
    this.ctx = ctx;
    // The connection is read once here, and every parse and add context built by this runnable
    // uses that same object.
    this.boxAPIConnection = ctx.boxAPIConnection.get();
  }

  @Override
  public void run() {
    try {
      logger.info("Thread incremental crawl response [{}] started",
        Thread.currentThread().getName());
      // The do-while polls at least once before isWorking is checked. A timed-out poll returns
      // null, which becomes an empty Optional, so the loop only checks isWorking again. With
      // retrievalTimeoutMs of 500, an idle thread rechecks about every half second.
      do {
        Optional<BoxBatchResponse> response =
          Optional.ofNullable(ctx.responseQueue.poll(ctx.params.retrievalTimeoutMs,
            TimeUnit.MILLISECONDS));

        response.ifPresent(this::processResponses);
      } while (ctx.isWorking.getAsBoolean());
    } catch (InterruptedException e) {
      logger.error("Error", e);
      // Catching InterruptedException clears the thread's interrupt flag, so the flag is set again
      // here for code further up the stack.
      Thread.currentThread().interrupt();
    } catch (Exception e) {
      logger.error("Error while executing response", e);
    } finally {
      logger.info("Thread incremental crawl response [{}] finished",
        Thread.currentThread().getName());
      try {
        // This sits in finally, so the barrier is reached after a normal end, an interrupt or any
        // other exception.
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

  private void processResponses(BoxBatchResponse response) {
    MDC.put("boxUserLogin", response.login);
    MDC.put("apiCallsCounter", ctx.apiCallsCounter.toString());
    try {
      // A response that fails is logged and skipped, so the thread goes on with the others.
      response.responses.forEach(r -> {
        try {
          processResponse(r);
        } catch (Exception e) {
          logger.error("Error while executing response", e);
        }
      });
    } finally {
      // Runs in finally so the pending count drops by the full batch size and the MDC is cleared
      // whatever happens; otherwise isWorking could stay true and the loop would not end.
      ctx.decrementPendingResponse.accept(response.responses.size());
      MDC.clear();
    }
  }

  private void processResponse(BoxAPIResponse response) {
    if (response instanceof BoxJSONResponse) {
      final BoxJSONResponse jsonResponse = (BoxJSONResponse) response;
      final JsonObject jsonObject = jsonResponse.getJsonObject();

      // A response whose JSON has no "type" key gives an empty Optional and is dropped without a
      // log line.
      final Optional<JsonValue> type = Optional.ofNullable(jsonObject.get("type"));

      type.ifPresent((t) -> {
        if (t.asString().equals("file")) {
          // The cast depends on parseInfo returning the info subclass that matches the "type"
          // value checked just above.
          processItem((BoxFile.Info) BoxHelper.parseInfo(boxAPIConnection, jsonObject), "file");
        } else if (t.asString().equals("folder")) {
          processItem((BoxFolder.Info) BoxHelper.parseInfo(boxAPIConnection, jsonObject), "folder");
        } else {
          logger.info("Invalid type [{}]", t);
        }
      });

    } else {
      logger.info("Wrong response format {}", response.getClass());
    }
  }

  private void processItem(BoxItem.Info item, String type) {
    // Items that fail the withinBoundaries predicate never reach infoConsumer.
    if (ctx.withinBoundaries.negate().test(item)) {
      logger.info("Skipping {}} [{}] given it's out of the boundaries", type, item.getName());
      return;
    }

    logger.info("Adding {} [{}] with ID [{}]", type, item.getName(), item.getID());
    // User ID and login come from the item's creator, not from the batch login. No directory nest
    // level is set, and the full-crawl flag is false.
    final BoxAddItemContext addItemCtx = BoxAddItemContext.builder()
      .withBoxApiConnection(boxAPIConnection)
      .withUserId(item.getCreatedBy().getID())
      .withLogin(item.getCreatedBy().getLogin())
      .withInfo(item)
      .withIsFullCrawl(false)
      .build();

    // The consumer's return value is not used on this incremental path.
    ctx.infoConsumer.apply(addItemCtx);
  }

  /**
   * The constructor is private, so instances are only made through this factory.
   */
  public static BoxIncrementalResponseRunnable create(BoxIncrementalResponseContext ctx) {
    return new BoxIncrementalResponseRunnable(ctx);
  }
}
