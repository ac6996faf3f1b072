/*
 * Adds response-handling pieces to the runnable context: a queue of batch responses, a callback
 * that lowers the pending-response count, a callback that queues follow-up batch requests, and a
 * function that turns an item context into optional item data. Setters chain through the inherited
 * self-typed builder. The protected constructor hands the builder to the base constructor first,
 * so the base fields are set before these.
 */
package crawler.common.filesystem.context;

import crawler.common.filesystem.model.BoxBatchRequest;
import crawler.common.filesystem.model.BoxBatchResponse;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntConsumer;

/**
 * Box response context is a transfer object that holds all info required to process batch responses.
 */
public class BoxBaseResponseContext extends BoxBaseRunnableContext {
    public final BlockingQueue<BoxBatchResponse> responseQueue;
    public final IntConsumer decrementPendingResponse;
    public final Consumer<BoxBatchRequest> enqueueRequest;
    /**
     * This function may return an empty Optional, so callers have to handle both outcomes.
     */
    public final Function<BoxAddItemContext, Optional<Map<String, Object>>> infoConsumer;

    /**
     * The same builder feeds both constructors, which is why it extends
     * BoxBaseRunnableContext.Builder and carries every base field too.
     */
    protected BoxBaseResponseContext(Builder builder) {
        super(builder);
        this.responseQueue = builder.responseQueue;
        this.decrementPendingResponse = builder.decrementPendingResponse;
        this.enqueueRequest = builder.enqueueRequest;
        this.infoConsumer = builder.infoConsumer;
    }

    public static class Builder<BUILDER> extends BoxBaseRunnableContext.Builder<BUILDER> {
        private BlockingQueue<BoxBatchResponse> responseQueue;
        private IntConsumer decrementPendingResponse;
        private Consumer<BoxBatchRequest> enqueueRequest;
        private Function<BoxAddItemContext, Optional<Map<String, Object>>> infoConsumer;

        public BUILDER withResponseQueue(BlockingQueue<BoxBatchResponse> responseQueue) {
            this.responseQueue = responseQueue;
            return (BUILDER) this;
        }

        public BUILDER withDecrementPendingResponse(IntConsumer decrementPendingResponse) {
            this.decrementPendingResponse = decrementPendingResponse;
            return (BUILDER) this;
        }

        public BUILDER withEnqueueRequest(Consumer<BoxBatchRequest> enqueueRequest) {
            this.enqueueRequest = enqueueRequest;
            return (BUILDER) this;
        }

        public BUILDER withInfoConsumer(Function<BoxAddItemContext, Optional<Map<String, Object>>> infoConsumer) {
            this.infoConsumer = infoConsumer;
            return (BUILDER) this;
        }
    }
}
