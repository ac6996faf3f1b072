/*
 * Exposes Box content as a crawler filesystem by forwarding most operations to a BoxDelegate,
 * adding an open flag and path helpers on top. init passes the config to the delegate and reads
 * diagnostic mode; open and close are synchronized and toggle the volatile opened flag, which most
 * query methods check before delegating. For recrawls, processEventsPage fetches one events page
 * and turns it into Content links: a next-page signature while the stream position advances, plus
 * one link per event keyed by item id. getBoundaries and withinBoundaries use item lookups on the
 * delegate to limit crawling to path prefixes under the starting folders.
 */
package crawler.common.filesystem.impl;

import com.fasterxml.jackson.core.JsonProcessingException;

import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.filesystem.BoxCheckpointParams;
import crawler.common.filesystem.BoxDelegate;
import crawler.common.filesystem.BoxRecrawlEvents;
import crawler.common.filesystem.BoxRecrawlSignature;
import crawler.common.filesystem.FS;
import crawler.common.filesystem.FSException;
import crawler.common.filesystem.FSUtils;
import crawler.common.filesystem.StreamableFS;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FS implementation for Box FS.
 */
public class BoxFS implements StreamableFS, FS {

    private static final Logger LOG = LoggerFactory.getLogger(BoxFS.class);

    public static final String BOX_ROOT_FOLDER_ID = "0";
    public static final String BOX_ROOT_PREFIX = "/0";
    public static final String BOX_ROOT_FILES_PREFIX = "/files/0";
    public static final String BOX_ROOT_FOLDER_PREFIX = "/folder/0";
    /**
     * Matches an optional https host ending in box.com (optionally with .app), an optional /files,
     * then /0 followed by any number of segments free of colons, slashes, backslashes and
     * whitespace; for example, /files/0/a/b matches.
     */
    public static final Pattern BOX_FILE_URI_PATTERN = Pattern.compile(
            "(https://[a-z]+(\\.app)?\\.box\\.com)?(/files)?/0(/[^:\\\\/\\s]+)*");
    public static final String BOX_NEW_FOLDER_URL_PREFIX = "https://app.box.com/folder/";
    public static final String BOX_NEW_FILE_URL_PREFIX = "https://app.box.com/file/";

    /**
     * Parses start times of the form yyyy-MM-dd'T'HH:mm:ss followed by a literal Z; getDate then
     * treats the parsed value as UTC.
     */
    private DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");
    /**
     * Volatile so that isOpen sees the latest value without locking, while writes happen inside
     * the synchronized open and close.
     */
    private volatile boolean opened;
    /**
     * Set by init from the global diagnosticMode flag; it only turns on extra info logging in
     * withinBoundaries.
     */
    private boolean diagnosticMode;

    BoxDelegate delegate;

    /**
     * For the folder URL prefix, returns the text after the prefix. Otherwise it takes the piece
     * two places after the first "0" segment: "/files/0/f/456/x" splits into ["", "files", "0",
     * "f", "456", "x"], "0" sits at index 2, and index 4 gives "456". A path that has a "0" but is
     * too short returns the root id "0"; a path without a "0" returns null.
     */
    public static String getFolderIdFromBoxPath(String boxPath) {
        if (boxPath.startsWith(BoxFS.BOX_NEW_FOLDER_URL_PREFIX)) {
            return boxPath.replace(BoxFS.BOX_NEW_FOLDER_URL_PREFIX, "");
        } else {

            String pathPieces[] = boxPath.trim().split("/");
            int rootFolderIdx = -1;
            for (int i = 0; i < pathPieces.length; i++) {
                if (rootFolderIdx == -1 && BoxFS.BOX_ROOT_FOLDER_ID.equals(pathPieces[i])) {
                    rootFolderIdx = i;
                } else if (rootFolderIdx != -1 && i == rootFolderIdx + 2) {
                    return pathPieces[i];
                }
            }
            return rootFolderIdx == -1 ? null : BoxFS.BOX_ROOT_FOLDER_ID;
        }
    }

    /**
     * Uses the same scan as the folder version but takes the piece four places after the first
     * "0": "/files/0/f/456/g/789" has "0" at index 2 and so gives index 6, "789". A path that is
     * too short returns null even when it contains "0".
     */
    public static String getFileIdFromBoxPath(String boxPath) {
        if (boxPath.startsWith(BoxFS.BOX_NEW_FILE_URL_PREFIX)) {
            return boxPath.replace(BoxFS.BOX_NEW_FILE_URL_PREFIX, "");
        } else {
            String pathPieces[] = boxPath.trim().split("/");
            int rootFolderIdx = -1;
            for (int i = 0; i < pathPieces.length; i++) {
                if (rootFolderIdx == -1 && BoxFS.BOX_ROOT_FOLDER_ID.equals(pathPieces[i])) {
                    rootFolderIdx = i;
                } else if (rootFolderIdx != -1 && i == rootFolderIdx + 4) {
                    return pathPieces[i];
                }
            }
            return null;
        }
    }

    /**
     * Default wiring wraps a new BoxFacade in a DefaultBoxDelegate; the BoxDelegate constructor
     * accepts any other delegate.
     */
    public BoxFS() {
        this(new BoxFacade());
    }

    public BoxFS(BoxFacade boxFacade) {
        this(new DefaultBoxDelegate(boxFacade));
    }

    public BoxFS(BoxDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(CrawlConfig.View config) throws ComponentInitException {
        delegate.init(config);
        diagnosticMode = config.getGlobalBoolean("diagnosticMode");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void open() throws FSException {
        // Checks for the closed state, whereas the query methods check for the open state. opened
        // is set only after delegate.open returns, so a failing open leaves the filesystem closed.
        FSUtils.checkOpen(this, false);
        delegate.open();
        opened = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isOpen() {
        return opened;
    }

    @Override
    public String getFileSeparator() {
        return delegate.getFileSeparator();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getScheme() {
        return "https";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getAbsolutePath(final String path) {
        return path;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName(final String path) {
        return FilenameUtils.getName(path);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getParent(final String path) {
        // Splits on the separator, drops empty pieces and the last piece, then rejoins them with a
        // leading separator. With "/" as the separator, "/a/b/c/" gives "/a/b" and "/a" gives "/".
        // String.split treats the separator as a regular expression.
        List<String> pathParent = new ArrayList<>();

        for (String pathPiece : path.split(getFileSeparator())) {
            if (!pathPiece.isEmpty()) {
                pathParent.add(pathPiece);
            }
        }

        if (!pathParent.isEmpty()) {
            pathParent.remove(pathParent.size() - 1);
        }

        return getFileSeparator() + StringUtils.join(pathParent, getFileSeparator());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean exists(final String path) throws FSException {
        FSUtils.checkOpen(this, true);
        return delegate.exists(path);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDirectory(final String path) throws FSException {
        FSUtils.checkOpen(this, true);
        return delegate.isDirectory(path);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] getDirectoryListing(final String path) throws FSException {
        FSUtils.checkOpen(this, true);
        return delegate.getDirectoryListing(path);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getLastModified(final String path) throws FSException {
        FSUtils.checkOpen(this, true);
        return delegate.getLastModified(path);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getLength(String filePath) throws FSException {
        FSUtils.checkOpen(this, true);
        return delegate.getLength(filePath);
    }

    @Override
    public Map<String, FS.Metadata> getMetadata(String path) throws FSException {
        FSUtils.checkOpen(this, true);
        return delegate.getMetadata(path);
    }

    @Override
    public byte[] read(String filePath) throws FSException {
        FSUtils.checkOpen(this, true);
        return delegate.read(filePath);
    }

    /**
     * Loads the whole file into memory, then copies into bytes until the array is full or the data
     * ends; a shorter file leaves the tail of bytes unchanged.
     */
    @Override
    public void read(String filePath, byte[] bytes) throws FSException {
        try (ByteArrayInputStream bais = new ByteArrayInputStream(read(filePath))) {
            IOUtils.read(bais, bytes);
        } catch (IOException e) {
            throw new FSException("Failed to download '" + filePath + "'", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void close() throws FSException {
        // Closing an already closed filesystem does nothing; the flag is cleared only after
        // delegate.close returns.
        if (isOpen()) {
            delegate.close();
            opened = false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void shutdown() {
        // Logs a close failure as a warning instead of rethrowing it, so shutdown itself raises no
        // FSException.
        if (isOpen()) {
            try {
                close();
            } catch (FSException e) {
                LOG.warn("Failed to close the filesystem", e);
            }
        }
    }

    @Override
    public void validateConfig(CrawlConfig.View testConfig) throws CrawlConfigException {
        delegate.validateConfig(testConfig);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InputStream getInputStream(String filePath) throws FSException {
        return delegate.getInputStream(filePath);
    }

    @Override
    public OutputStream getOutputStream(String filePath) throws FSException {
        // Writing is not supported; every call throws.
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BoxRecrawlEvents getEventsPage(String streamPosition, Date after) throws FSException {
        return delegate.getEventsPage(streamPosition, after);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String buildSignature(BoxRecrawlSignature boxRecrawlSignature) throws JsonProcessingException {
        return delegate.buildSignature(boxRecrawlSignature);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BoxRecrawlSignature getRecrawlSignature(String stringSignature) throws Exception {
        return delegate.getSignature(stringSignature);
    }

    /**
     * Expects a signature with both a stream position and a start time, since a null position
     * fails at the equals call and a null start time fails in getDate. The returned Content has
     * length 0, is typed "Directory" and serves only to carry links.
     */
    @Override
    public Content processEventsPage(String orig, BoxRecrawlSignature signature, Map<String, Object> checkpointParams)
            throws Exception {
        Content content = new Content(orig, 0L, "Directory");
        BoxRecrawlEvents eventsPage = getEventsPage(signature.getStreamPosition(),
                getDate(signature.getStartTime()));
        // A changed position means more events remain. The next-page signature keeps the same
        // start time with the new position, is linked under that position, and the position is
        // also written to checkpointParams, which must therefore be mutable. An unchanged position
        // ends the chain with no further page link.
        if (!signature.getStreamPosition().equals(eventsPage.getLastStreamPosition())) {
            BoxRecrawlSignature nextPageSignature = BoxRecrawlSignature
                    .buildPageSignature(signature.getStartTime(), eventsPage.getLastStreamPosition(), null, null);
            content.addLinkMap(eventsPage.getLastStreamPosition(), buildSignature(nextPageSignature));
            checkpointParams.put(BoxCheckpointParams.LAST_STREAM_POSITION, eventsPage.getLastStreamPosition());
        } else {
            LOG.info("No more events to be retrieved");
        }
        // Each event is linked under its item id with its serialized signature; if one event
        // fails, it is logged and skipped so the remaining events are still linked.
        for (BoxRecrawlSignature recrawlSignature : eventsPage.getBoxRecrawlSignatures()) {
            try {
                content.addLinkMap(recrawlSignature.getItemId(), buildSignature(recrawlSignature));
            } catch (Exception e) {
                LOG.warn("Can not get file path for item id: [{}]", recrawlSignature, e);
            }
        }
        return content;
    }

    /**
     * Treats the parsed local time as UTC; a string that does not match FORMATTER makes parse
     * throw a DateTimeParseException.
     */
    private Date getDate(String dateString) {
        LocalDateTime localDateTime = LocalDateTime.parse(dateString, FORMATTER);
        return Date.from(localDateTime.toInstant(ZoneOffset.UTC));
    }

    @Override
    public String getCrawlStartTimeUTC() {
        return delegate.getCrawlStartTimeUTC();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getBoundaries(Set<String> startLinks) {
        // Adds one path prefix per start link that resolves to a folder: "/" for a root path,
        // otherwise the item's path collection, a slash, its name and a trailing slash, so path
        // "/A" with name "B" gives "/A/B/". Lookup failures are logged and that link is skipped,
        // and missing or non-folder items add nothing.
        List<String> boundaries = new ArrayList<>();
        startLinks.forEach(currentStartLink -> {
            try {
                final BoxPrefetchItem item = delegate.getItem(currentStartLink);
                if (item != null && "folder".equals(item.getItemType())) {
                    String parentPath = item.getPathCollection();
                    boundaries.add(DefaultBoxDelegate.isRootPath(currentStartLink) ? "/" : parentPath + "/" + item.getFileName() + "/");
                }

            } catch (FSException e) {
                LOG.error("Error while generating boundaries", e);
            }
        });

        return boundaries;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean withinBoundaries(List<String> boundaries, String fileId) throws FSException {
        // A null lookup counts as outside every boundary, so the method returns false.
        BoxPrefetchItem prefetchItem = delegate.getItem(fileId);
        if (prefetchItem == null) {
            if(diagnosticMode) {
                LOG.info("The withinBoundries function could not find file id {}. Returning false.", fileId);
            }
            return false;
        }
        String filePath = prefetchItem.getPathCollection();

        // Appending "/" lets a path equal to a boundary folder match it while sibling names
        // sharing a prefix do not: "/A/B" becomes "/A/B/" and matches "/A/B/", but "/A/BC/" does
        // not. An empty boundary list returns false.
        String boundaryMatch = boundaries.stream().filter(currentBoundary ->
                (filePath + "/").startsWith(currentBoundary)
        ).findAny().orElse(null);

        if(diagnosticMode) {
            LOG.info("Path [{}] within boundary: [{}]", filePath, boundaryMatch);
        }
        return boundaryMatch != null;
    }

    @Override
    public void createJobStart() {
        delegate.createJobStart();
    }
}
