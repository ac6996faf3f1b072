// Stand-in for the crawler host's API (the host cannot be had here): only the members this project calls.
package com.ixsadex.connectors.anda;

import com.ixsadex.apollo.security.Subject;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;

import javax.cache.Cache;

/** Builds the filter that trims a user's search results for a datasource type. */
public interface AndaSecurityFilter {
  SecurityFilter buildSecurityFilter(DataSource datasource, Subject subject, Cache<String, SecurityFilter> securityCache)
      throws Exception;

  String getTypeName();
}
