/*
 * Response context for prefetching that adds nothing to the shared base response context; its
 * Builder only adds build(), so every setting comes from the base builder's setters.
 */
package crawler.common.filesystem.context.prefetch;

import crawler.common.filesystem.context.BoxBaseResponseContext;

public class BoxResponseRunnableContext extends BoxBaseResponseContext {

    private BoxResponseRunnableContext(Builder builder) {
        super(builder);
    }

    public static class Builder extends BoxBaseResponseContext.Builder<Builder> {

        public BoxResponseRunnableContext build() {
            return new BoxResponseRunnableContext(this);
        }
    }

    public static Builder builder() {
        return new Builder();
    }
}
