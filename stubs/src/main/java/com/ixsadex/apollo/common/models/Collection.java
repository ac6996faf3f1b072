// Stand-in for the crawler host's API (the host cannot be had here): only the members this project calls.
package com.ixsadex.apollo.common.models;

import java.util.Date;
import java.util.Map;

/** A search collection of the host. */
public class Collection {
  public enum CollectionType {
    DATA, CRAWL_DB
  }

  private final String name;

  public Collection(String name, Date created, String searchClusterId, int replicationFactor,
                    Map<String, Object> properties, Map<String, Object> solrParams) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
