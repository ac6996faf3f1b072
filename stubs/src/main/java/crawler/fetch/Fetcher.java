// Stand-in for the crawler host's API (the host cannot be had here): only the members this project calls.
package crawler.fetch;

import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.config.CrawlConfig;

public interface Fetcher {
  void init(CrawlConfig.View config) throws ComponentInitException;

  Content fetch(String id, long lastModified, String signature) throws Exception;

  void shutdown();
}
