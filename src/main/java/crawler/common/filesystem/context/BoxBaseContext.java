/*
 * Holds the shared dependencies of Box crawl work: the connection, facade, params and Solr store,
 * plus two pluggable lookups for an item's collaborations and its info. A generic builder with a
 * self-type parameter lets subclass builders chain these setters and still get their own builder
 * type back. The constructor is protected, so instances come only from subclass constructors or
 * from this package.
 */
package crawler.common.filesystem.context;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.BoxCollaboration;
import com.box.sdk.BoxItem;
import com.ixsadex.util.function.TriFunction;

import crawler.common.filesystem.facade.BoxFacade;
import crawler.common.filesystem.helper.BoxHelper;
import crawler.common.filesystem.params.BoxConnectorParams;
import crawler.common.filesystem.solr.BoxSolrStore;

import java.util.Collection;
import java.util.function.BiFunction;

/**
 * Box base context is a transfer object that holds the Box connection, facade, params, Solr store
 * and the collaborations and item info providers.
 */
public class BoxBaseContext {
    public final BoxAPIConnection boxApiConnection;
    public final BoxFacade boxFacade;
    public final BoxConnectorParams params;
    public final BoxSolrStore solrStore;
    /**
     * Given a connection and a String, this returns collaboration infos; it defaults to
     * BoxHelper.DEFAULT_COLLABORATIONS_PROVIDER unless the builder replaces it.
     */
    public final BiFunction<BoxAPIConnection, String, Collection<BoxCollaboration.Info>> collaborationsProvider;
    /**
     * Given a connection and two Strings, this returns an item's info; it defaults to
     * BoxHelper.ITEM_INFO_PROVIDER.
     */
    public final TriFunction<BoxAPIConnection, String, String, BoxItem.Info> itemInfoProvider;

    protected BoxBaseContext(Builder builder) {
        this.boxApiConnection = builder.boxApiConnection;
        this.boxFacade = builder.boxFacade;
        this.params = builder.params;
        this.solrStore = builder.solrStore;
        this.collaborationsProvider = builder.collaborationsProvider;
        this.itemInfoProvider = builder.itemInfoProvider;
    }

    /**
     * BUILDER is the concrete builder type, and each setter casts this to it unchecked. A subclass
     * must therefore declare itself as BUILDER, or chained calls can fail with a
     * ClassCastException at the call site.
     */
    public static class Builder<BUILDER> {
        private BoxAPIConnection boxApiConnection;
        private BoxFacade boxFacade;
        private BoxConnectorParams params;
        private BoxSolrStore solrStore;
        private BiFunction<BoxAPIConnection, String, Collection<BoxCollaboration.Info>>
                collaborationsProvider = BoxHelper.DEFAULT_COLLABORATIONS_PROVIDER;
        private TriFunction<BoxAPIConnection, String, String, BoxItem.Info> itemInfoProvider =
                BoxHelper.ITEM_INFO_PROVIDER;

        public BUILDER withBoxApiConnection(BoxAPIConnection boxApiConnection) {
            this.boxApiConnection = boxApiConnection;
            return (BUILDER) this;
        }

        public BUILDER withBoxFacade(BoxFacade boxFacade) {
            this.boxFacade = boxFacade;
            return (BUILDER) this;
        }

        public BUILDER withParams(BoxConnectorParams params) {
            this.params = params;
            return (BUILDER) this;
        }

        public BUILDER withSolrStore(BoxSolrStore solrStore) {
            this.solrStore = solrStore;
            return (BUILDER) this;
        }

        /**
         * Passing null here replaces the default provider with null.
         */
        public BUILDER withCollaborationsProvider(BiFunction<BoxAPIConnection, String,
                Collection<BoxCollaboration.Info>> collaborationsProvider) {
            this.collaborationsProvider = collaborationsProvider;
            return (BUILDER) this;
        }

        public BUILDER withItemInfoProvider(TriFunction<BoxAPIConnection, String,
                String, BoxItem.Info> itemInfoProvider) {
            this.itemInfoProvider = itemInfoProvider;
            return (BUILDER) this;
        }
    }
}
