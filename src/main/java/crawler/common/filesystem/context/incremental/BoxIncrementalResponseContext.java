/*
 * Adds an item-boundary predicate to the shared response context for code that handles responses
 * during incremental crawling. The Builder keeps the base setters and adds withWithinBoundaries;
 * if that is never called, the predicate stays null.
 */
package crawler.common.filesystem.context.incremental;

import com.box.sdk.BoxItem;

import crawler.common.filesystem.context.BoxBaseResponseContext;

import java.util.function.Predicate;

public class BoxIncrementalResponseContext extends BoxBaseResponseContext{

    public final Predicate<BoxItem.Info> withinBoundaries;

    /**
     * Protected rather than private, so a subclass can call it with a Builder.
     */
    protected BoxIncrementalResponseContext(Builder builder) {
        super(builder);
        this.withinBoundaries = builder.withinBoundaries;
    }

    public static class Builder extends BoxBaseResponseContext.Builder<Builder> {

        private Predicate<BoxItem.Info> withinBoundaries;

        public Builder withWithinBoundaries(Predicate<BoxItem.Info> boundariesFunction){
            withinBoundaries = boundariesFunction;
            return this;
        }

        public BoxIncrementalResponseContext build(){
            return new BoxIncrementalResponseContext(this);
        }

    }

    public static Builder builder(){
        return new Builder();
    }
}
