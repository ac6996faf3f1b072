// Stand-in for the crawler host's API (the host cannot be had here): only the members this project calls.
package com.ixsadex.connectors.anda;

import com.ixsadex.connectors.anda.type.FSAndaType;
import com.ixsadex.connectors.models.DataSource;

import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.host.CrawlerHost;

public class AndaUtils {
  /** The crawl config of a datasource, with its container in the running host's state. */
  public static CrawlConfig initConfig(DataSource datasource, FSAndaType type) throws CrawlConfigException {
    if (datasource.getId() == null) {
      throw new CrawlConfigException("id", "The datasource has no id");
    }
    CrawlerHost host = CrawlerHost.current();
    return new CrawlConfig(datasource.getProperties(), type, host == null ? null : host.getContainer(datasource.getId()));
  }
}
