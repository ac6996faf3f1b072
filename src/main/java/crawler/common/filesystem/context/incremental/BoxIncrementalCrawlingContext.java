/*
 * Extends the shared Box context with four pluggable functions for incremental crawling: a
 * boundary test on item info, an event-log fetcher that takes a BoxEventLogContext, a sender that
 * turns a list of API requests into a list of responses over a connection, and a user lister keyed
 * by a connection and a String. The Builder extends the base builder and adds one setter per
 * function. Three providers start from BoxHelper defaults, so a caller only calls their setters to
 * replace them. The private constructor lets the base class read its settings from the same
 * builder first, then copies the four functions into final fields.
 */
package crawler.common.filesystem.context.incremental;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.BoxAPIRequest;
import com.box.sdk.BoxAPIResponse;
import com.box.sdk.BoxItem;
import com.box.sdk.BoxUser;
import com.box.sdk.EventLog;

import crawler.common.filesystem.context.BoxBaseContext;
import crawler.common.filesystem.helper.BoxHelper;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

public class BoxIncrementalCrawlingContext extends BoxBaseContext{

    public final Predicate<BoxItem.Info> withinBoundaries;
    public final Function<BoxEventLogContext, EventLog> eventLogProvider;
    public final BiFunction<BoxAPIConnection, List<BoxAPIRequest>, List<BoxAPIResponse>> batchRequestProvider;
    public final BiFunction<BoxAPIConnection, String, Iterable<BoxUser.Info>> usersProvider;

    private BoxIncrementalCrawlingContext(Builder builder) {
        super(builder);
        this.withinBoundaries = builder.withinBoundaries;
        this.eventLogProvider = builder.eventLogProvider;
        this.batchRequestProvider = builder.batchRequestProvider;
        this.usersProvider = builder.usersProvider;
    }


    public static class Builder extends BoxBaseContext.Builder<Builder> {

        /**
         * Unlike the three providers below, this predicate has no default and stays null unless
         * withWithinBoundaries is called.
         */
        private Predicate<BoxItem.Info> withinBoundaries;
        /**
         * The default is set at field initialisation, so calling the setter with null replaces it
         * with null rather than restoring the default.
         */
        private Function<BoxEventLogContext, EventLog> eventLogProvider = BoxHelper.DEFAULT_EVENT_LOG_PROVIDER;
        private BiFunction<BoxAPIConnection, List<BoxAPIRequest>, List<BoxAPIResponse>> batchRequestProvider = BoxHelper.DEFAULT_BATCH_REQUEST_PROVIDER;
        private BiFunction<BoxAPIConnection, String, Iterable<BoxUser.Info>> usersProvider = BoxHelper.DEFAULT_USERS_PROVIDER;

        public Builder withWithinBoundaries(Predicate<BoxItem.Info> withinBoundaries) {
            this.withinBoundaries = withinBoundaries;
            return this;
        }

        public Builder withEventLogProvider(Function<BoxEventLogContext, EventLog> eventLogProvider) {
            this.eventLogProvider = eventLogProvider;
            return this;
        }

        public Builder withBatchRequestProvider(BiFunction<BoxAPIConnection, List<BoxAPIRequest>, List<BoxAPIResponse>> batchRequestProvider) {
            this.batchRequestProvider = batchRequestProvider;
            return this;
        }

        public Builder withUsersProvider(BiFunction<BoxAPIConnection, String, Iterable<BoxUser.Info>> usersProvider) {
            this.usersProvider = usersProvider;
            return this;
        }

        public BoxIncrementalCrawlingContext build() {
            return new BoxIncrementalCrawlingContext(this);
        }
    }

    public static Builder builder() {
        return new Builder();
    }
}
