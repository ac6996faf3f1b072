// Stand-in for the crawler host's API (the host cannot be had here): only the members this project calls.
package com.ixsadex.connectors.anda.type;

import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.connectors.models.DataSource;

import crawler.common.filesystem.FS;
import crawler.fetch.Fetcher;

import java.util.Collections;
import java.util.Map;

/** A datasource type crawled through a file system: its classes, property lists and schema. */
public abstract class FSAndaType {
  private final String category;
  private final String description;
  private final String title;

  protected FSAndaType(String category, String description, String title) {
    this.category = category;
    this.description = description;
    this.title = title;
  }

  public String getCategory() {
    return category;
  }

  public String getDescription() {
    return description;
  }

  public String getTitle() {
    return title;
  }

  public abstract Class<? extends FS> getFSClass();

  public abstract Class<? extends Fetcher> getFetcherClass();

  public String[] getFetcherProperties() {
    return new String[] {"addFileMetadata", "maxSizeBytes", "minSizeBytes"};
  }

  public String[] getLimitDocumentsProps() {
    return new String[] {"depth", "maxItems", "addFileMetadata", "maxSizeBytes", "minSizeBytes"};
  }

  public String[] getFSProperties() {
    return new String[0];
  }

  public Map<String, Object> getGlobalStaticProperties() {
    return Collections.emptyMap();
  }

  protected String[] getCrawlPerformanceProps() {
    return new String[] {"chunkSize", "fetchThreads", "fetchDelayMS", "emitThreads"};
  }

  protected String[] getRecrawlRulesProps() {
    return new String[] {"refreshAll", "refreshStartLinks", "refreshErrors"};
  }

  public abstract ObjectType getSchema();

  public boolean canHandleInput(String input) {
    return false;
  }

  public DataSource suggestDSConfig(String input, String dataSourceType) {
    return null;
  }

  protected boolean enableSecurityTrimming() {
    return false;
  }
}
