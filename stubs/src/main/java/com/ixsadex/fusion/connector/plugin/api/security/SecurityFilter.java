// Stand-in for the crawler host's API (the host cannot be had here): only the members this project calls.
package com.ixsadex.fusion.connector.plugin.api.security;

import java.io.Serializable;

/** A filter query that trims search results to what a user may see. */
public class SecurityFilter implements Serializable {
  private final String filter;

  public SecurityFilter(String filter) {
    this.filter = filter;
  }

  public String getFilter() {
    return filter;
  }

  @Override
  public String toString() {
    return filter;
  }
}
