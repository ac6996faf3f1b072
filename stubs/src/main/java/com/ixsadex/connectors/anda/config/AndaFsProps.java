// Stand-in for the crawler host's API: the common properties of file-system connectors.
package com.ixsadex.connectors.anda.config;

import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import java.util.List;
import java.util.Map;

/** Base of a file-system connector's properties class; subclasses add and override properties. */
public class AndaFsProps {

  @SchemaProperty(title = "Start Links", description = "The paths or URLs from which the crawl starts.") private List<String> startLinks;
  @SchemaProperty(title = "Max Crawl Depth", description = "Levels below the start links; -1 for no limit.", defaultValue = "-1") private Integer depth;
  @SchemaProperty(title = "Max Items", description = "Most items to crawl; -1 for no limit.", defaultValue = "-1") private Integer maxItems;
  @SchemaProperty(title = "Delete Dropped Items", description = "Remove items no longer found.", defaultValue = "true") private Boolean delete;
  @SchemaProperty(title = "Delete Errors After", description = "Remove items failing this many crawls; -1 never.", defaultValue = "-1") private Integer deleteErrorsAfter;
  @SchemaProperty(title = "Add File Metadata", description = "Add file name, size and dates to documents.", defaultValue = "true") private Boolean addFileMetadata;
  @SchemaProperty(title = "Max File Size", description = "Largest file size in bytes to fetch; -1 for no limit.", defaultValue = "-1") private Long maxSizeBytes;
  @SchemaProperty(title = "Min File Size", description = "Smallest file size in bytes to fetch.", defaultValue = "0") private Long minSizeBytes;
  @SchemaProperty(title = "Fetch Batch Size", description = "Number of items fetched in one batch.") private Integer chunkSize;
  @SchemaProperty(title = "Fetch Threads", description = "Number of threads that fetch items.") private Integer fetchThreads;
  @SchemaProperty(title = "Fetch Delay (ms)", description = "Pause between fetches, in milliseconds.", defaultValue = "0") private Integer fetchDelayMS;
  @SchemaProperty(title = "Emit Threads", description = "Threads that send documents on.") private Integer emitThreads;
  @SchemaProperty(title = "Retry Emits", description = "Retry sending a document after a failure.", defaultValue = "true") private Boolean retryEmit;
  @SchemaProperty(title = "Fail on Start Link Failure", description = "Stop the crawl when a start link cannot be fetched.", defaultValue = "false") private Boolean failFastOnStartLinkFailure;
  @SchemaProperty(title = "Dedupe", description = "Skip duplicate documents.", defaultValue = "false") private Boolean dedupe;
  @SchemaProperty(title = "Save Dedupe Signature", description = "Store the dedupe signature in the document.", defaultValue = "false") private Boolean dedupeSaveSignature;
  @SchemaProperty(title = "Dedupe Field", description = "Field whose value is used to detect duplicates.") private String dedupeField;
  @SchemaProperty(title = "Dedupe Script", description = "Script that computes the dedupe signature.") private String dedupeScript;
  @SchemaProperty(title = "Recrawl All Items", description = "Fetch every known item again on a recrawl.", defaultValue = "true") private Boolean refreshAll;
  @SchemaProperty(title = "Refresh Start Links", description = "Always fetch the start links again on a recrawl.", defaultValue = "false") private Boolean refreshStartLinks;
  @SchemaProperty(title = "Refresh Errors", description = "Fetch items that failed last time again.", defaultValue = "false") private Boolean refreshErrors;
  @SchemaProperty(title = "Refresh Older Than (seconds)", description = "Refetch items older than this; -1 off.", defaultValue = "-1") private Integer refreshOlderThan;
  @SchemaProperty(title = "Refresh ID Prefixes", description = "Refetch items with these ID prefixes.") private List<String> refreshIDPrefixes;
  @SchemaProperty(title = "Refresh ID Regexes", description = "Refetch items whose ID matches these.") private List<String> refreshIDRegexes;
  @SchemaProperty(title = "Refresh Script", description = "Script deciding whether to refetch an item.") private String refreshScript;
  @SchemaProperty(title = "Force Recrawl", description = "Refetch every item, even if unchanged.", defaultValue = "false") private Boolean forceRefresh;
  @SchemaProperty(title = "Clear Signatures", description = "Clear the stored signatures on a forced recrawl.", defaultValue = "true") private Boolean forceRefreshClearSignatures;
  @SchemaProperty(title = "Crawl Database Type", description = "Type of store that holds the crawl history.") private String crawlDBType;
  @SchemaProperty(title = "Commit After Items", description = "Commit the crawl database after this many items.") private Integer commitAfterItems;
  @SchemaProperty(title = "Index Crawl Database", description = "Also index the crawl database records.", defaultValue = "false") private Boolean indexCrawlDBToSolr;
  @SchemaProperty(name = "initial_mapping", title = "Initial Field Mapping", description = "Field mapping applied before the index pipeline.")
  private Map<String, Object> initialMapping;
}
