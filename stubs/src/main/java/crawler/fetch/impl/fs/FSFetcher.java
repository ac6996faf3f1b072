// Stand-in for the crawler host's API (the host cannot be had here): only the members this project calls.
package crawler.fetch.impl.fs;

import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.config.CrawlConfig;
import crawler.common.filesystem.FS;
import crawler.common.filesystem.FSException;
import crawler.fetch.Fetcher;

import java.util.Map;

/** Fetches the items of the file system that the datasource type names. */
public class FSFetcher implements Fetcher {
  protected FS fs;

  @Override
  public void init(CrawlConfig.View config) throws ComponentInitException {
    CrawlConfig full = config.getFullConfig();
    try {
      fs = full.getType().getFSClass().getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new ComponentInitException("Cannot create the file system", e);
    }
    fs.init(full.new View(new CrawlConfig.Key(config.getKey().getName() + ".fs")));
  }

  /** Opens the file system when it is closed. */
  protected void checkFS() throws FSException {
    if (!fs.isOpen()) {
      fs.open();
    }
  }

  /**
   * A directory gives its listing as links; a file that filter rejects is skipped; any other file
   * gives its bytes, metadata and length.
   */
  @Override
  public Content fetch(String id, long lastModified, String signature) throws Exception {
    checkFS();
    if (fs.isDirectory(id)) {
      Content content = new Content(id, fs.getLastModified(id), "Directory");
      for (String link : fs.getDirectoryListing(id)) {
        content.addLinkMap(link, null);
      }
      return content;
    }
    if (filter(id)) {
      return new Content(id, lastModified, "Skipped by filter");
    }
    Content content = new Content(id, fs.getLastModified(id), fs.read(id));
    for (Map.Entry<String, FS.Metadata> entry : fs.getMetadata(id).entrySet()) {
      content.addMetadata(entry.getKey(), entry.getValue().getValue());
    }
    content.addMetadata("length", fs.getLength(id));
    return content;
  }

  /** True when the item is not to be fetched. */
  protected boolean filter(String path) {
    return false;
  }

  @Override
  public void shutdown() {
    if (fs != null) {
      fs.shutdown();
    }
  }
}
