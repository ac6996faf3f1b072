// Stand-in for the crawler host's API (the host cannot be had here): only the members this project calls.
package com.ixsadex.apollo.component;

import org.apache.solr.client.solrj.SolrClient;

public interface SolrClientFactory {
  SolrClient getSolrServer(String collection);
}
