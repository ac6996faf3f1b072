/*
 * Runs as a worker thread in a full crawl. It takes batches of folder-listing responses off a
 * shared queue, adds every listed file and folder through infoConsumer, and puts new folder-items
 * requests back on the request queue. Each folder the consumer accepts is queued for its own
 * listing one level deeper. A "next_marker" queues the next page of the same folder. In a batch
 * marked shouldRetry, folders that returned no entries are requested again. Within a batch,
 * parentDepths gives each folder's depth and foldersToRetry shrinks as listings come back with
 * entries.
 */
package crawler.common.filesystem.runnable.prefetch;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.BoxAPIRequest;
import com.box.sdk.BoxAPIResponse;
import com.box.sdk.BoxFile;
import com.box.sdk.BoxFolder;
import com.box.sdk.BoxItem;
import com.box.sdk.BoxJSONResponse;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import crawler.common.filesystem.context.BoxAddItemContext;
import crawler.common.filesystem.context.prefetch.BoxResponseRunnableContext;
import crawler.common.filesystem.helper.BoxHelper;
import crawler.common.filesystem.model.BoxBatchRequest;
import crawler.common.filesystem.model.BoxBatchResponse;
import crawler.common.filesystem.request.BoxFolderItemsRequest;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class BoxResponseRunnable implements Runnable {
  private static final Logger logger =
    LoggerFactory.getLogger(BoxResponseRunnable.class);

  private final BoxResponseRunnableContext ctx;
  private final BoxAPIConnection boxAPIConnection;

  private BoxResponseRunnable(BoxResponseRunnableContext ctx) {
    this.ctx = ctx;
    // The connection is read once; the service-account branch in processFolder changes this shared
    // object's identity.
    this.boxAPIConnection = ctx.boxAPIConnection.get();
  }

  @Override
  public void run() {
    try {
      logger.info("Thread response [{}] started", Thread.currentThread().getName());

      // A null poll result after retrievalTimeoutMs skips processing, and the loop goes on while
      // isWorking is true.
      do {
        Optional<BoxBatchResponse> response =
          Optional.ofNullable(ctx.responseQueue.poll(ctx.params.retrievalTimeoutMs, TimeUnit.MILLISECONDS));

        response.ifPresent(this::processResponses);
      } while (ctx.isWorking.getAsBoolean());
    } catch (InterruptedException e) {
      logger.error("Error while polling responses", e);
      // The interrupt flag, cleared by the exception, is set again before the barrier step in
      // finally.
      Thread.currentThread().interrupt();
    } catch (Exception e) {
      logger.error("Error while executing response", e);
    } finally {
      logger.info("Thread response [{}] finished", Thread.currentThread().getName());
      try {
        // The barrier is awaited in finally, so every exit path reaches it.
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
      // Every response in the batch is processed before the retry step below, because
      // processItemResponse removes folders that did return entries from foldersToRetry. A
      // response that fails is logged and skipped, so the thread goes on with the others.
      response.responses.forEach(r -> {
        try {
          processBoxResponse(r, response);
        } catch (Exception e) {
          logger.error("Error while executing response", e);
        }
      });
    } finally {
      // The pending count drops by the full batch size even if some responses failed. Retry
      // requests enqueued below are separate work added after this.
      ctx.decrementPendingResponse.accept(response.responses.size());

      MDC.clear();
    }

    if (response.shouldRetry) {
      logger.info("Requests on the batch response will be retried");
      // Each remaining folder gets a first-page request with no marker. Its depth comes from
      // parentDepths, or 0 if it is missing, so a folder recorded at depth 3 is retried at depth
      // 3.
      response.foldersToRetry.stream()
        .forEach(folderId -> {
          final BoxAPIRequest request =
            BoxFolderItemsRequest.builder(boxAPIConnection.getBaseURL())
              .withParam("limit", ctx.params.limitChildDocsPerFetch)
              .withParam("usemarker", true)
              .withFields(BoxHelper.FIELDS)
              .withFolderId(folderId)
              .build();

          ctx.enqueueRequest.accept(
            BoxBatchRequest.builder()
              .withRequest(request)
              .withFolderId(folderId)
              .withDepth(response.parentDepths.getOrDefault(folderId, 0))
              .withUserId(response.userId)
              .withLogin(response.login)
              .build());
        });
    }
  }

  private void processBoxResponse(BoxAPIResponse response, BoxBatchResponse batchResponse) {
    if (response instanceof BoxJSONResponse) {
      BoxJSONResponse jsonResponse = (BoxJSONResponse) response;
      // Only JSON responses with an array "entries" are treated as listings; anything else is
      // logged and ignored.
      Optional<JsonValue> jsonEntries =
        Optional.ofNullable(jsonResponse.getJsonObject().get("entries"));

      if (jsonEntries.isPresent() && jsonEntries.get().isArray()) {
        processItemResponse(jsonResponse, jsonEntries.get().asArray(), batchResponse);
      } else {
        logger.info("Unexpected response {}", jsonResponse.getJSON());
      }
    } else {
      logger.info("Wrong response format {}", response.getClass());
    }
  }

  private void processItemResponse(BoxJSONResponse jsonResponse,
                                   JsonArray jsonEntries,
                                   BoxBatchResponse response) {
    // The holder is needed because the lambdas below must write the value. It keeps the first
    // non-null parent ID among the entries, and that ID is taken as the folder being listed.
    final AtomicReference<String> parentFolderId = new AtomicReference<>();
    final Consumer<BoxItem.Info> parentConsumer = info -> {
      if (info.getParent() != null && parentFolderId.get() == null) {
        parentFolderId.set(info.getParent().getID());
      }
    };

    jsonEntries.forEach(value -> {
      JsonObject object = value.asObject();
      Optional<JsonValue> jsonValue = Optional.ofNullable(object.get("type"));

      jsonValue.ifPresent((type) -> {
        if (type.asString().equals("folder")) {
          // The parent ID is taken from this entry before the depth lookup, so a first entry that
          // is a folder also gets the depth of the listed folder.
          BoxFolder.Info folderInfo = BoxHelper.parseInfo(boxAPIConnection, object);
          parentConsumer.accept(folderInfo);
          processFolder(folderInfo,
            parentConsumer,
            response.parentDepths.getOrDefault(parentFolderId.get(), -1),
            response.userId,
            response.login);
        } else if (type.asString().equals("file")) {
          processFile(BoxHelper.parseInfo(boxAPIConnection, object),
            parentConsumer,
            response.userId,
            response.login);
        } else {
          logger.error("Invalid type {}", type.asString());
        }
      });
    });

    // An empty listing leaves parentFolderId null, so that folder stays in foldersToRetry and is
    // requested again.
    if (response.shouldRetry && parentFolderId.get() != null) {
      try {
        response.foldersToRetry.remove(parentFolderId.get());
      } catch (Exception e) {
        // A failed removal is only logged, so the paging step below still runs.
        logger.error("Error while removing parent folder", e);
      }
    }

    // Paging continues only when next_marker is a JSON string; a missing or non-string value ends
    // it for this folder.
    JsonValue jsonNextMarker = jsonResponse.getJsonObject().get("next_marker");
    if (jsonNextMarker != null && jsonNextMarker.isString()) {
      logger.info("Setting next maker: {} for folder ID: {}",
        jsonNextMarker.asString(), parentFolderId.get());

      final BoxAPIRequest request =
        BoxFolderItemsRequest.builder(boxAPIConnection.getBaseURL())
          .withFolderId(parentFolderId.get())
          .withParam("limit", ctx.params.limitChildDocsPerFetch)
          .withParam("usemarker", true)
          .withParam("marker", jsonNextMarker.asString())
          .withFields(BoxHelper.FIELDS)
          .build();

      ctx.enqueueRequest.accept(
        BoxBatchRequest.builder()
          .withRequest(request)
          .withDepth(response.parentDepths.getOrDefault(parentFolderId.get(), -1))
          .withFolderId(parentFolderId.get())
          .withUserId(response.userId)
          .withLogin(response.login)
          .build()
      );
    }
  }

  private void processFile(BoxFile.Info info,
                           Consumer<BoxItem.Info> parentConsumer,
                           String userId, String login) {
    // Files get nest level 0 and the full-crawl flag. The consumer result is ignored, unlike for
    // folders, and the parent is recorded after the add.
    final BoxAddItemContext addItemContext = BoxAddItemContext.builder()
      .withBoxApiConnection(boxAPIConnection)
      .withUserId(userId)
      .withLogin(login)
      .withInfo(info)
      .withDirectoryNestLevel(0)
      .withIsFullCrawl(true)
      .build();

    ctx.infoConsumer.apply(addItemContext);

    parentConsumer.accept(info);
  }

  private void processFolder(BoxFolder.Info info,
                             Consumer<BoxItem.Info> parentConsumer,
                             Integer currentDepth, String userId, String login) {
    // With a service account, act as the app itself or as the folder's user
    if (ctx.params.serviceAccount) {
      // asSelf and asUser change the connection object this runnable shares, so later calls
      // through it keep the chosen identity until it is switched again.
      if (login.equals(ctx.params.jwtAppUserId)) {
        boxAPIConnection.asSelf();
      } else {
        boxAPIConnection.asUser(userId);
      }
    }
    final BoxAddItemContext addItemContext = BoxAddItemContext.builder()
      .withBoxApiConnection(boxAPIConnection)
      .withUserId(userId)
      .withLogin(login)
      .withInfo(info)
      .withDirectoryNestLevel(0)
      .withIsFullCrawl(true)
      .build();

    MDC.put("boxUserLogin", login);
    // The counter value here is looked up per login. The MDC.clear at the end of this method also
    // removes the context set in processResponses for the rest of the batch.
    MDC.put("apiCallsCounter", ctx.apiCallsCounter.get(login));
    Optional<Map<String, Object>> response = ctx.infoConsumer.apply(addItemContext);
    parentConsumer.accept(info);

    // Only folders for which the consumer returns a value get their children listed; an empty
    // result stops the descent at that folder.
    if (response.isPresent()) {
      final BoxAPIRequest request =
        BoxFolderItemsRequest.builder(boxAPIConnection.getBaseURL())
          .withParam("limit", ctx.params.limitChildDocsPerFetch)
          .withParam("usemarker", true)
          .withFields(BoxHelper.FIELDS)
          .withFolderId(info.getID())
          .build();

      ctx.enqueueRequest.accept(
        BoxBatchRequest.builder()
          .withRequest(request)
          .withFolderId(info.getID())
          .withDepth(currentDepth + 1)
          .withUserId(userId)
          .withLogin(login)
          .build()
      );
    }

    MDC.clear();
  }

  /**
   * The constructor is private, so instances are only made through this factory.
   */
  public static BoxResponseRunnable create(BoxResponseRunnableContext ctx) {
    return new BoxResponseRunnable(ctx);
  }
}
