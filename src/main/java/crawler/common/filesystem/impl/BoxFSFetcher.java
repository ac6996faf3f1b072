/*
 * Fetches Box items for the crawler and chooses between a full crawl and an incremental crawl
 * based on the parameters stored in the checkpoint. init reads the fetcher settings, opens the
 * file system, computes boundaries from the start links and loads the checkpoint parameter map.
 * fetch then sends each item down the full path or the incremental path according to that map's
 * "finished" flag. The full path seeds the map when a start link is fetched, the incremental path
 * decodes recrawl signatures, and shutdown writes the map back to the crawl config according to
 * the final job state.
 */
package crawler.common.filesystem.impl;

import com.google.common.base.Strings;
import com.ixsadex.connectors.common.models.Checkpoint;
import com.ixsadex.connectors.models.JobStatus;

import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.config.CrawlConfig;
import crawler.common.filesystem.BoxRecrawlSignature;
import crawler.common.filesystem.BoxRecrawlType;
import crawler.common.filesystem.FSException;
import crawler.fetch.impl.fs.FSFetcher;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BoxFSFetcher extends FSFetcher {
  private static final Logger LOG = LoggerFactory.getLogger(BoxFSFetcher.class);

  /**
   * Trimmed, non-empty file-name suffixes; filter skips files whose names end with any of them.
   */
  private List<String> excludedExtensions;
  private boolean diagnosticMode;
  private Set<String> startLinks;
  private List<String> boundaries;
  private Checkpoint checkpoint;
  /**
   * Mutable map shared by fetchCrawl, fetchIncrementalCrawling and shutdown, which read and write
   * "finished", "start_time", "last_stream_position" and "recrawl_type".
   */
  private Map<String, Object> checkpointParams;
  private CrawlConfig.View config;
  private CrawlConfig crawlConfig;
  private BoxFS boxFS;


  /**
   * Must complete before any fetch, because every fetch path reads the fields set here.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void init(CrawlConfig.View config) throws ComponentInitException {
    this.config = config;
    crawlConfig = config.getFullConfig();
    String apiKey = (String) config.getMap("fs").get("apiKey");
    // A value such as " .pdf, ,.tmp" is split on commas; the next lines trim each part and drop
    // empty ones, leaving [".pdf", ".tmp"].
    String[] exclude = config.getMap("fs").containsKey("excludedExtensions") ? ((String) config.getMap("fs").get("excludedExtensions")).split(",") : new String[0];
    excludedExtensions = exclude != null ? Arrays.asList(exclude) : null;
    excludedExtensions = excludedExtensions.stream().map(String::trim).filter(((Predicate<String>) Strings::isNullOrEmpty).negate()).collect(Collectors.toList());
    diagnosticMode = config.getGlobalBoolean("diagnosticMode");
    startLinks = new HashSet<>(Arrays.asList(config.getGlobalStringArray("startLinks", new String[0])));
    // The inherited fs is checked and cast only after super.init has run.
    super.init(config);
    try {
      checkFS();
    } catch (FSException e) {
      throw new ComponentInitException("problem opening fs", e);
    }
    // Boundaries are derived once from the start links and wrapped unmodifiable, so incremental
    // item events are tested against a fixed set.
    boundaries = Collections.unmodifiableList(((BoxFS) fs).getBoundaries(startLinks));
    if (diagnosticMode) {
      LOG.info("Box incremental crawl boundries are [{}]", StringUtils.join(boundaries, ", "));
    }
    checkpoint = config.getFullConfig().getCheckpoint();
    // With no checkpoint an empty map is used, so fetch always takes the full path and shutdown
    // still has a map to record the outcome in.
    if (checkpoint == null) {
      checkpointParams = new HashMap<>();
    } else {
      checkpointParams = checkpoint.getParams();
    }
    boxFS = (BoxFS) fs;
  }

  @Override
  public Content fetch(String origID, long lastModified, String signature) throws Exception {
    if (checkpoint != null) {
      if (diagnosticMode) {
        LOG.info("Getting last checkpoint {}", checkpoint);
      }
      // A checkpoint without a "finished" entry counts as unfinished, so the full crawl is
      // repeated.
      boolean finished = (boolean) checkpointParams.getOrDefault("finished", false);
      if (finished) {
        return fetchIncrementalCrawling(origID, signature);
      }
    }
    return fetchCrawl(origID, lastModified, signature);
  }

  private Content fetchCrawl(String origID, long lastModified, String signature) throws Exception {
    if (diagnosticMode) {
      LOG.info("Processing link {} for full crawling with signature {}", origID, signature);
    }
    Content content = super.fetch(origID, lastModified, signature);
    // Only start links seed the checkpoint: the UTC start time, stream position "0" and the
    // EVENTS_PAGE recrawl type, which later incremental runs read back.
    if (startLinks.contains(origID)) {
      final String crawlStartTimeUTC = boxFS.getCrawlStartTimeUTC();
      // A job start is created only when the file system has no crawl start time yet, so repeated
      // start links don't create another.
      if (crawlStartTimeUTC == null) {
        boxFS.createJobStart();
      }
      LocalDateTime localDateTime = LocalDateTime.now(ZoneOffset.UTC);
      checkpointParams.put("start_time", BoxPreFetchIndex.FORMATTER.format(localDateTime));
      checkpointParams.put("last_stream_position", "0");
      checkpointParams.put("recrawl_type", BoxRecrawlType.EVENTS_PAGE);
    }
    return content;
  }

  private Content fetchIncrementalCrawling(String origID, String signature) throws Exception {
    if (diagnosticMode) {
      LOG.info("Processing link {} for incremental crawling with signature {}", origID, signature);
    }
    checkFS();
    // An item with no signature gets its content plus a page signature built from the checkpoint's
    // start time and stream position.
    if (signature == null) {
      final String startTime = (String) checkpointParams.get("start_time");
      final String lastStreamPosition = (String) checkpointParams.get("last_stream_position");
      Content content = super.fetch(origID, 0, null);
      BoxRecrawlSignature recrawlSignature = BoxRecrawlSignature.buildPageSignature(startTime, lastStreamPosition, null, null);
      String recrawlSignatureString = boxFS.buildSignature(recrawlSignature);
      content.setSignature(recrawlSignatureString);
      return content;
    }

    BoxRecrawlSignature recrawlSignature = boxFS.getRecrawlSignature(signature);

    switch (recrawlSignature.getType()) {
      case EVENTS_PAGE:
        // The events page is handed to the file system together with the shared parameter map.
        return boxFS.processEventsPage(origID, recrawlSignature, checkpointParams);

      case ITEM_CREATE:
      case ITEM_UPLOAD:
      case RENAME:
      case MOVE:
      case COPY:
      case ITEM_EDIT:
        // Item change events fetch the item only inside the boundaries; otherwise a Content with
        // the message "Outside boundaries" is returned under the item id.
        boolean validPath = boxFS.withinBoundaries(boundaries, recrawlSignature.getItemId());
        return validPath ? super.fetch(recrawlSignature.getItemId(), 0, null) : new Content(recrawlSignature.getItemId(), 0, "Outside boundaries");

      case ITEM_DELETE:
        // Deletes carry no bytes and are keyed by origID, marked for deletion through the "id"
        // field.
        Content deleteContent = new Content(origID, 0, (byte[]) null);
        deleteContent.setDeleteByField("id");
        return deleteContent;
      case COLLABORATION_INVITE:
      case COLLABORATION_REMOVE:
      case COLLABORATION_ROLE_CHANGE:
        // Collaboration events refetch the item without a boundary check.
        return super.fetch(recrawlSignature.getItemId(), 0, null);
    }
    // Any type not handled by a case falls through to here and yields null.
    LOG.warn("Unexpected type: {}", recrawlSignature.getType());
    return null;
  }

  @Override
  public void shutdown() {
    JobStatus.State state = crawlConfig.getCrawlState();
    // A finished run marks the checkpoint finished, so the next run takes the incremental path.
    if (state.equals(JobStatus.State.FINISHED)) {
      checkpointParams.put("finished", true);
      crawlConfig.setCheckpointParams(checkpointParams);
    }
    // A stopped or aborted run that did not begin from a finished checkpoint stays unfinished so the
    // next run repeats the full crawl; an interrupted incremental run stays in incremental mode.
    if (state.equals(JobStatus.State.STOPPED) || state.equals(JobStatus.State.ABORTED)) {
      if (checkpoint == null) {
        checkpointParams.put("finished", false);

      } else {
        checkpointParams.put("finished", checkpointParams.getOrDefault("finished", false));
      }
      crawlConfig.setCheckpointParams(checkpointParams);
    }
    super.shutdown();
  }

  /**
   * Returns true to skip a path when its item's file name ends with an excluded extension,
   * ignoring case: "Report.PDF" matches ".pdf". A missing item or a lookup error returns false, so
   * the path is still fetched.
   */
  public boolean filter(String path){
    if (excludedExtensions == null || excludedExtensions.isEmpty()) {
      return false;
    }
    try {
      BoxPrefetchItem boxPrefetchItem = ((BoxFS)fs).delegate.getItem(path);
      if (boxPrefetchItem != null && (excludedExtensions != null && !excludedExtensions.isEmpty())) {
        if (excludedExtensions.stream().anyMatch(excludedExtension -> StringUtils.endsWithIgnoreCase(boxPrefetchItem.getFileName(), excludedExtension))) {
          if(diagnosticMode) {
            LOG.info("Not going to fetch file {} because its filename extension {} matched exclusion {}", path, boxPrefetchItem.getFileName(), StringUtils.join(excludedExtensions.stream().toArray(), ", "));
          }
          return true;
        }
      }
      return false;
    } catch (Exception e) {
      LOG.error("Failed to perform filtering for '{}'.", path, e);
      return false;
    }
  }
}
