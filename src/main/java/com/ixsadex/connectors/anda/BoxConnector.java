/*
 * Extends the inherited connector reset: once the parent reset finishes, the datasource is looked
 * up and its Box checkpoint document is removed from the Solr collection that the datasource
 * names.
 */
package com.ixsadex.connectors.anda;

import com.ixsadex.apollo.component.SolrClientFactory;
import com.ixsadex.connectors.models.DataSource;

import javax.inject.Inject;

import org.apache.solr.client.solrj.SolrClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Box connector overrides reset method to delete the box checkpoint document from the prefetch collection.
 */
public class BoxConnector extends AndaConnector {

    private static final Logger logger = LoggerFactory.getLogger(BoxConnector.class);

    @Inject
    public BoxConnector(SolrClientFactory solrClientFactory) {
        super(solrClientFactory);
    }

    @Override
    public void reset(String dsID) throws Exception {
        super.reset(dsID);

        final DataSource ds = getDataSource(dsID);
        deleteCheckpoint(dsID, ds);
    }

    private void deleteCheckpoint(String dsID, DataSource ds) throws Exception {
        logger.info("Deleting box checkpoint for datasource [{}]", dsID);
        // When the datasource lacks the distributed crawl collection property, the collection
        // falls back to system_box_distributed_crawl.
        String prefetchCollection = (String) ds.getProperties().getOrDefault("f.fs.distributedCrawlCollectionName", "system_box_distributed_crawl");
        try {
            SolrClient solrClient = solrClientFactory.getSolrServer(prefetchCollection);
            solrClient.deleteByQuery("id:\"box_checkpoint_id\" AND item_type_s:\"checkpoint\"");
            // The commit is what makes the deletion take effect for later searches of the
            // collection.
            solrClient.commit();
        } catch (Exception e) {
            // The error is logged and then rethrown, so the caller's reset fails rather than
            // quietly keeping the checkpoint.
            logger.error("Failed to delete box checkpoint", e);
            throw e;
        }
    }

}
