/*
 * Declares the Box operations that BoxFS forwards to: lifecycle (init, open, close), file and
 * folder queries, content reads, events paging, conversion of signatures to and from strings, and
 * item lookup. BoxFS passes its config to init, calls open from its own open, and calls close only
 * while open. processEventsPage chains getEventsPage and buildSignature to emit next-page and
 * per-item links. getItem supplies the item type, path collection and name that the BoxFS boundary
 * checks use.
 */
package crawler.common.filesystem;

import com.fasterxml.jackson.core.JsonProcessingException;

import crawler.common.ComponentInitException;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.filesystem.impl.BoxPrefetchItem;

import java.io.InputStream;
import java.util.Date;
import java.util.Map;

public interface BoxDelegate {

    public void open() throws FSException;

    public Map<String, FS.Metadata> getMetadata(String filePath) throws FSException;

    public int getLength(String filePath) throws FSException;

    public void init(CrawlConfig.View config) throws ComponentInitException;

    public byte[] read(String filePath) throws FSException;

    public void validateConfig(CrawlConfig.View testConfig) throws CrawlConfigException;

    public void close();

    public String[] getDirectoryListing(String path) throws FSException;

    public boolean exists(final String path) throws FSException;

    public boolean isDirectory(final String path) throws FSException;

    public long getLastModified(final String path) throws FSException;

    public InputStream getInputStream(String filePath) throws FSException;

    public String getFileSeparator();

    public String getDownloadURL(String fileId) throws FSException;

    /**
     * Returns one page of events starting at streamPosition, limited to events after the given
     * date. When the returned last stream position equals the one passed in, BoxFS treats the
     * stream as exhausted.
     */
    public BoxRecrawlEvents getEventsPage(String streamPosition, Date after) throws FSException;

    /**
     * Produces the string that BoxFS stores as a link value for a signature; getSignature is the
     * reverse step that BoxFS uses to rebuild a signature from such a string.
     */
    public String buildSignature(BoxRecrawlSignature boxRecrawlSignature) throws JsonProcessingException;

    public BoxRecrawlSignature getSignature(String stringSignature) throws Exception;

    /**
     * BoxFS treats a null result as outside every boundary, and builds a start-link boundary only
     * when the item type is "folder".
     */
    public BoxPrefetchItem getItem(String fileId) throws FSException;

    public String getCrawlStartTimeUTC();

    public void createJobStart();
}
