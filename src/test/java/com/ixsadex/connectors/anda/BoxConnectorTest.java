/*
 * Runs one crawl so the host holds a checkpoint, adds a checkpoint document to the prefetch
 * collection by hand, then calls BoxConnector.reset through the host's injector. It checks that
 * the stored checkpoint and that document are gone while ordinary prefetch entries such as item
 * 2001 stay, and that reset fails when the checkpoint collection does not exist.
 */
package com.ixsadex.connectors.anda;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixsadex.apollo.component.SolrClientFactory;
import com.ixsadex.connectors.models.DataSource;

import crawler.host.CrawlerHost;
import standin.box.BoxStandInServer;
import testsupport.BoxTests;

import java.nio.file.Path;
import java.util.Map;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.common.SolrInputDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BoxConnectorTest {

  @TempDir
  Path state;

  @Test
  void resetClearsTheCrawlStateAndDeletesTheBoxCheckpoint() throws Exception {
    BoxStandInServer box = BoxTests.startBox();
    try (CrawlerHost host = new CrawlerHost(state)) {
      // The collection is named explicitly so the test knows which Solr collection reset has to
      // clean.
      DataSource ds = BoxTests.dataSource("oauth-datasource.json", Map.of("f.fs.distributedCrawlCollectionName", "box_prefetch"));
      BoxTests.crawl(host, ds);
      assertNotNull(host.loadCheckpoint(ds.getId()));

      SolrClient prefetch = host.getInjector().getInstance(SolrClientFactory.class).getSolrServer("box_prefetch");
      // Uses the fixed id box_checkpoint_id, the same id the later query counts; item_type_s sets
      // it apart from the file and folder entries.
      SolrInputDocument checkpoint = new SolrInputDocument();
      checkpoint.addField("id", "box_checkpoint_id");
      checkpoint.addField("item_type_s", "checkpoint");
      prefetch.add(checkpoint);
      prefetch.commit();

      host.getInjector().getInstance(BoxConnector.class).reset(ds.getId());

      assertNull(host.loadCheckpoint(ds.getId()));
      assertEquals(0, prefetch.query(new SolrQuery("id:box_checkpoint_id")).getResults().getNumFound());
      assertEquals(1, prefetch.query(new SolrQuery("id:2001")).getResults().getNumFound());

      // a checkpoint that cannot be deleted fails the reset
      ds.setProperty("f.fs.distributedCrawlCollectionName", "no_such_collection");
      assertThrows(Exception.class, () -> host.getInjector().getInstance(BoxConnector.class).reset(ds.getId()));
    } finally {
      box.stop();
    }
  }
}
