// Stand-in for the crawler host's API (the host cannot be had here): only the members this project calls.
package com.ixsadex.apollo.component;

import com.ixsadex.apollo.common.models.Collection;

import org.apache.solr.client.solrj.SolrClient;

public interface SearchClusterComponent {
  /** Throws when the collection does not exist. */
  Collection getCollection(String name) throws Exception;

  SolrClient getSolrServer(String collection);
}
