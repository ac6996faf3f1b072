/*
 * Extends the shared Box context with the two functions prefetching needs: one that lists user
 * info for a connection and a String, and one that sends a list of API requests over a connection
 * and returns a list of responses. Both start from the same BoxHelper defaults that the
 * incremental crawling context uses, so a caller only calls a setter to replace one. The private
 * constructor lets the base class read its settings from the builder first.
 */
package crawler.common.filesystem.context.prefetch;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.BoxAPIRequest;
import com.box.sdk.BoxAPIResponse;
import com.box.sdk.BoxUser;

import crawler.common.filesystem.context.BoxBaseContext;
import crawler.common.filesystem.helper.BoxHelper;

import java.util.List;
import java.util.function.BiFunction;

public class BoxPrefetchContext  extends BoxBaseContext {

    public final BiFunction<BoxAPIConnection, String, Iterable<BoxUser.Info>> usersProvider;
    public final BiFunction<BoxAPIConnection, List<BoxAPIRequest>, List<BoxAPIResponse>> batchRequestProvider;

    private BoxPrefetchContext(Builder builder) {
        super(builder);
        this.usersProvider = builder.usersProvider;
        this.batchRequestProvider = builder.batchRequestProvider;
    }


    public static class Builder extends BoxBaseContext.Builder<Builder> {

        /**
         * Defaults are assigned at field initialisation, so passing null to a setter stores null
         * instead of falling back to the default.
         */
        private BiFunction<BoxAPIConnection, String, Iterable<BoxUser.Info>> usersProvider = BoxHelper.DEFAULT_USERS_PROVIDER;
        private BiFunction<BoxAPIConnection, List<BoxAPIRequest>, List<BoxAPIResponse>> batchRequestProvider = BoxHelper.DEFAULT_BATCH_REQUEST_PROVIDER;

        /**
         * Captures whatever values are set when it is called; later setter calls on the same
         * Builder do not affect a context already built.
         */
        public BoxPrefetchContext build(){
            return new BoxPrefetchContext(this);
        }

        public Builder withUsersProvider(BiFunction<BoxAPIConnection, String, Iterable<BoxUser.Info>> usersProvider) {
            this.usersProvider = usersProvider;
            return this;
        }

        public Builder withBatchRequestProvider(BiFunction<BoxAPIConnection, List<BoxAPIRequest>, List<BoxAPIResponse>> batchRequestProvider) {
            this.batchRequestProvider = batchRequestProvider;
            return this;
        }
    }

    public static Builder builder(){
        return new Builder();
    }
}
