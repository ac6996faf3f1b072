// Stand-in for the crawler host's API (the host cannot be had here): only the members this project calls.
package crawler.common.filesystem;

import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A file system the FS fetcher crawls, with the recrawl calls of an event-driven file system. */
public interface FS {

  /** One metadata value of an item, with its type. */
  class Metadata {
    private final Object value;
    private final Class<?> type;

    public Metadata(Object value, Class<?> type) {
      this.value = value;
      this.type = type;
    }

    public Object getValue() {
      return value;
    }

    public Class<?> getType() {
      return type;
    }
  }

  void init(CrawlConfig.View config) throws ComponentInitException;

  void open() throws FSException;

  boolean isOpen();

  String getFileSeparator();

  String getScheme();

  String getAbsolutePath(String path);

  String getName(String path);

  String getParent(String path);

  boolean exists(String path) throws FSException;

  boolean isDirectory(String path) throws FSException;

  String[] getDirectoryListing(String path) throws FSException;

  long getLastModified(String path) throws FSException;

  int getLength(String filePath) throws FSException;

  Map<String, Metadata> getMetadata(String path) throws FSException;

  byte[] read(String filePath) throws FSException;

  void read(String filePath, byte[] bytes) throws FSException;

  void close() throws FSException;

  void shutdown();

  void validateConfig(CrawlConfig.View testConfig) throws CrawlConfigException;

  BoxRecrawlEvents getEventsPage(String streamPosition, Date after) throws FSException;

  String buildSignature(BoxRecrawlSignature signature) throws Exception;

  BoxRecrawlSignature getRecrawlSignature(String stringSignature) throws Exception;

  Content processEventsPage(String orig, BoxRecrawlSignature signature, Map<String, Object> checkpointParams) throws Exception;

  String getCrawlStartTimeUTC();

  List<String> getBoundaries(Set<String> startLinks);

  boolean withinBoundaries(List<String> boundaries, String fileId) throws FSException;

  void createJobStart();
}
