// Stand-in for the crawler host's API: shared connector property definitions that configs refer to by name.
package com.ixsadex.connectors.anda.config;

import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

/** Targets of @SchemaPropertyRef(clazz = AndaCommonProps.class). */
public final class AndaCommonProps {

  private AndaCommonProps() {
  }

  @SchemaProperty(name = "enable_security_trimming", title = "Enable Security Trimming",
      description = "Restrict search results to the documents each user may access.")
  private Object enableSecurityTrimming;

  @SchemaProperty(name = "retainOutlinks", title = "Retain Outlinks",
      description = "Keep the links found in each item in the crawl database.")
  private Boolean retainOutlinks;

  @SchemaProperty(name = "aliasExpiration", title = "Alias Expiration",
      description = "Number of crawls after which an alias (redirect) is dropped.")
  private Integer aliasExpiration;

  @SchemaProperty(name = "batch_incremental_crawling", title = "Batch Incremental Crawling",
      description = "Recrawl only the items changed since the last crawl.", defaultValue = "false")
  private Boolean enabledBatchIncrementalCrawling;

  @SchemaProperty(name = "diagnosticMode", title = "Diagnostic Mode",
      description = "Log extra details about the crawl.", defaultValue = "false")
  private Boolean diagnosticMode;
}
