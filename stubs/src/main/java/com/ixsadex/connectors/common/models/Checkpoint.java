// Stand-in for the crawler host's API (the host cannot be had here): only the members this project calls.
package com.ixsadex.connectors.common.models;

import java.util.Map;

/** The params a datasource kept from its last crawl. */
public class Checkpoint {
  private final Map<String, Object> params;

  public Checkpoint(Map<String, Object> params) {
    this.params = params;
  }

  public Map<String, Object> getParams() {
    return params;
  }

  @Override
  public String toString() {
    return "Checkpoint" + params;
  }
}
