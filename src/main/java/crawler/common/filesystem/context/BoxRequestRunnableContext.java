/*
 * Supplies what a batch-request worker needs on top of the base runnable fields: a queue of batch
 * requests, a callback that lowers the pending-request count, a callback that hands batch
 * responses on, and a function that sends a list of API requests over a connection and returns
 * their responses. Unlike the base classes, its Builder fixes BUILDER to itself, so chained calls
 * return this Builder and end in build.
 */
package crawler.common.filesystem.context;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.BoxAPIRequest;
import com.box.sdk.BoxAPIResponse;

import crawler.common.filesystem.helper.BoxHelper;
import crawler.common.filesystem.model.BoxBatchRequest;
import crawler.common.filesystem.model.BoxBatchResponse;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * Box request runnable context is a transfer object that holds all info required to execute batch requests.
 */
public class BoxRequestRunnableContext extends BoxBaseRunnableContext {
    public final BlockingQueue<BoxBatchRequest> requestQueue;
    public final IntConsumer decrementPendingRequest;
    public final Consumer<BoxBatchResponse> enqueueResponse;
    public final BiFunction<BoxAPIConnection, List<BoxAPIRequest>, List<BoxAPIResponse>> batchRequestProvider;

    /**
     * The constructor is private, so the static builder method and Builder.build are the only ways
     * to create a context.
     */
    private BoxRequestRunnableContext(Builder builder) {
        super(builder);
        this.requestQueue = builder.requestQueue;
        this.decrementPendingRequest = builder.decrementPendingRequest;
        this.enqueueResponse = builder.enqueueResponse;
        this.batchRequestProvider = builder.batchRequestProvider;
    }

    public static class Builder extends BoxBaseRunnableContext.Builder<Builder> {
        private BlockingQueue<BoxBatchRequest> requestQueue;
        private IntConsumer decrementPendingRequest;
        private Consumer<BoxBatchResponse> enqueueResponse;
        /**
         * The provider defaults to BoxHelper.DEFAULT_BATCH_REQUEST_PROVIDER, so
         * withBatchRequestProvider is needed only when the sending logic has to be replaced.
         */
        private BiFunction<BoxAPIConnection, List<BoxAPIRequest>, List<BoxAPIResponse>>
                batchRequestProvider = BoxHelper.DEFAULT_BATCH_REQUEST_PROVIDER;

        public Builder withRequestQueue(BlockingQueue<BoxBatchRequest> requestQueue) {
            this.requestQueue = requestQueue;
            return this;
        }

        public Builder withDecrementPendingRequest(IntConsumer decrementPendingRequest) {
            this.decrementPendingRequest = decrementPendingRequest;
            return this;
        }

        public Builder withEnqueueResponse(Consumer<BoxBatchResponse> enqueueResponse) {
            this.enqueueResponse = enqueueResponse;
            return this;
        }

        public Builder withBatchRequestProvider(BiFunction<BoxAPIConnection, List<BoxAPIRequest>,
                List<BoxAPIResponse>> batchRequestProvider) {
            this.batchRequestProvider = batchRequestProvider;
            return this;
        }

        public BoxRequestRunnableContext build() {
            return new BoxRequestRunnableContext(this);
        }
    }

    /**
     * Returns a fresh Builder on each call, with every field unset except the default batch
     * request provider.
     */
    public static Builder builder() {
        return new Builder();
    }
}
