// Stand-in for the crawler host's API (the host cannot be had here): only the members this project calls.
package com.ixsadex.connectors.anda;

import com.ixsadex.apollo.component.SolrClientFactory;
import com.ixsadex.connectors.models.DataSource;

import crawler.host.CrawlerHost;

import javax.inject.Inject;

/** The host's connector for a datasource type: datasource lookup and reset. */
public class AndaConnector {
  protected SolrClientFactory solrClientFactory;

  @Inject
  private CrawlerHost host;

  public AndaConnector(SolrClientFactory solrClientFactory) {
    this.solrClientFactory = solrClientFactory;
  }

  public DataSource getDataSource(String id) {
    return host.getDataSource(id);
  }

  /** Clears the host's crawl state of the datasource: its checkpoint and stored signatures. */
  public void reset(String id) throws Exception {
    host.resetCrawlState(id);
  }
}
