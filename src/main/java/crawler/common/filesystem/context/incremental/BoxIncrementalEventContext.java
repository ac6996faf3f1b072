/*
 * Bundles what a runnable handling Box events is given: a checkpoint, a blocking queue of stream
 * positions, and callbacks to enqueue stream positions and batch requests, pass strings to
 * deleteConsumer, signal decrementStreamPosition, fetch the event log, test a user string and
 * update a parent's children. It is built through a Builder that extends the base runnable
 * builder, and the private constructor lets the base class read its settings before it copies each
 * local value into a final field. No field here has a default, so every value must be set before
 * build() or it stays null.
 */
package crawler.common.filesystem.context.incremental;

import com.box.sdk.EventLog;

import crawler.common.filesystem.context.BoxBaseRunnableContext;
import crawler.common.filesystem.model.BoxBatchRequest;
import crawler.common.filesystem.model.BoxCheckpoint;

import java.util.concurrent.BlockingQueue;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

public class BoxIncrementalEventContext extends BoxBaseRunnableContext {

    public final BoxCheckpoint checkpoint;
    /**
     * The queue is held by reference, so it is shared with whoever built this context and with any
     * other holder of the same queue.
     */
    public final BlockingQueue<String> streamPositionQueue;
    public final Consumer<String> enqueueStreamPosition;
    public final Consumer<BoxBatchRequest> enqueueRequest;
    public final Consumer<String> deleteConsumer;
    /**
     * Void has no instances, so this consumer can only be called with null; the call itself is the
     * whole message.
     */
    public final Consumer<Void> decrementStreamPosition;
    /**
     * Unlike in BoxIncrementalCrawlingContext, this provider has no BoxHelper default here and
     * must be passed in explicitly.
     */
    public final Function<BoxEventLogContext, EventLog> eventLogProvider;
    /**
     * Takes a plain String rather than a user info object; what that string holds is fixed by the
     * caller that supplies it.
     */
    public final Predicate<String> isAllowedUser;
    /**
     * Receives a BoxUpdateChildrenContext carrying the parent id, the updateFiles flag, and a user
     * id and login.
     */
    public final Consumer<BoxUpdateChildrenContext> updateChildren;

    private BoxIncrementalEventContext(Builder builder) {
        super(builder);
        this.checkpoint = builder.checkpoint;
        this.streamPositionQueue = builder.streamPositionQueue;
        this.enqueueStreamPosition = builder.enqueueStreamPosition;
        this.enqueueRequest = builder.enqueueRequest;
        this.deleteConsumer = builder.deleteConsumer;
        this.decrementStreamPosition = builder.decrementStreamPosition;
        this.eventLogProvider = builder.eventLogProvider;
        this.isAllowedUser = builder.isAllowedUser;
        this.updateChildren = builder.updateChildren;
    }

    public static class Builder extends BoxBaseRunnableContext.Builder<Builder> {

        private BoxCheckpoint checkpoint;
        private BlockingQueue<String> streamPositionQueue;
        private Consumer<String> enqueueStreamPosition;
        private Consumer<BoxBatchRequest> enqueueRequest;
        private Consumer<String> deleteConsumer;
        private Consumer<Void> decrementStreamPosition;
        private Function<BoxEventLogContext, EventLog> eventLogProvider;
        private Predicate<String> isAllowedUser;
        private Consumer<BoxUpdateChildrenContext> updateChildren;

        public Builder withCheckpoint(BoxCheckpoint checkpoint) {
            this.checkpoint = checkpoint;
            return this;
        }

        public Builder withEnqueueRequest(Consumer<BoxBatchRequest> enqueueRequest) {
            this.enqueueRequest = enqueueRequest;
            return this;
        }

        public Builder withEnqueueStreamPosition(Consumer<String> enqueueStreamPosition) {
            this.enqueueStreamPosition = enqueueStreamPosition;
            return this;
        }

        public Builder withDeleteConsumer(Consumer<String> deleteConsumer) {
            this.deleteConsumer = deleteConsumer;
            return this;
        }

        public Builder withDecrementStreamPosition(Consumer<Void> decrementStreamPosition) {
            this.decrementStreamPosition = decrementStreamPosition;
            return this;
        }

        public Builder withStreamPositionQueue(BlockingQueue<String> streamPositionQueue) {
            this.streamPositionQueue = streamPositionQueue;
            return this;
        }

        public Builder withEventLogProvider(Function<BoxEventLogContext, EventLog> eventLogProvider) {
            this.eventLogProvider = eventLogProvider;
            return this;
        }

        public Builder withIsAllowedUser(Predicate<String> isAllowedUser) {
            this.isAllowedUser = isAllowedUser;
            return this;
        }

        public Builder withUpdateChildren(Consumer<BoxUpdateChildrenContext> updateChildren) {
            this.updateChildren = updateChildren;
            return this;
        }

        public BoxIncrementalEventContext build() {
            return new BoxIncrementalEventContext(this);
        }
    }

    public static Builder builder() {
        return new Builder();
    }
}
