/*
 * Describes the Box.com connector type: which filesystem and fetcher classes crawl it, which
 * property names appear in each settings group, fixed global crawl settings, and the config schema
 * built from BoxConfig. It also recognises Box input text and turns it into a suggested datasource
 * with a start link. Property names listed here must match the keys that crawl code reads from the
 * "fs" config map, such as apiKey, refreshTokenFile and the proxy settings used when building a
 * Box connection.
 */
package com.ixsadex.connectors.anda.type;

import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.suggester.Suggester;

import crawler.common.filesystem.FS;
import crawler.common.filesystem.impl.BoxFS;
import crawler.common.filesystem.impl.BoxFSFetcher;
import crawler.fetch.Fetcher;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

public class BoxAndaType extends FSAndaType {

  public BoxAndaType() {
    super("Filesystem",
        "Connector for Box.com. This connector can work in one of  two ways: " +
            "1) It can crawl a single user's files (and files shared with that user) using OAuth, " +
            "or 2) It  supports a JWT Service account method that will crawl all users in an enterprise using Box.com's " +
            "\"As-User\" header to simulate each user. For large distributed accounts, JWT Service Account is recommended. " +
            "Otherwise you need to explicitly provide a single user access to every file you want to crawl.",
        "Box.com");
  }

  @Override
  public Class<? extends FS> getFSClass() {
    return BoxFS.class;
  }

  @Override
  public Class<? extends Fetcher> getFetcherClass() {
    // The cast goes through the raw Class type so BoxFSFetcher's class object fits the generic
    // return type.
    return (Class<? extends Fetcher>) (Class) BoxFSFetcher.class;
  }

  @Override
  public String[] getFetcherProperties() {
    // Adds an empty array, so the result is the parent's fetcher properties unchanged.
    return ArrayUtils.addAll(super.getFetcherProperties(),
        new String[] {});
  }

  @Override
  public String[] getLimitDocumentsProps() {
    return ArrayUtils.addAll(super.getFetcherProperties(),
        new String[] {});
  }


  @Override
  public String[] getFSProperties() {
    // Names here become the "fs" settings; BoxSecurityFilter reads apiKey, apiSecret,
    // refreshToken, refreshTokenFile, the JWT fields, proxy settings and both timeouts from this
    // group.
    return new String[] {
        "apiKey", "apiSecret", "refreshToken", "refreshTokenFile",
        "appUserId", "publicKeyId", "privateKeyFile", "privateKeyPassword",
        "user_filter_term", "user_excludes",
        "isGenerateSharedLinkWhenAbsent", "generatedSharedLinksExpireDays", "generatedSharedLinksAccess", 
        "isGenerateSharedLinkPermissionCanDownload", "isGenerateSharedLinkPermissionCanPreview"
        , "proxyType", "proxyHost", "proxyPort"
        , "distributedCrawlCollectionName", "numPreFetchIndexCreationThreads"
        , "childrenPageSize", "readTimeoutMs", "connectTimeoutMs", "nestedFolderDepth", "partitionBucketCount", "numDistributedDatasources",
        "distributedCrawlDatasourceIndex", "excludedExtensions"
    };
  }


  @Override
  public Map<String, Object> getGlobalStaticProperties() {
    // An anonymous HashMap subclass filled in its initialiser; keys mapped to null are still
    // present in the map.
    return new HashMap<String, Object>() {{
      put("restrictToTree",false);
      put("restrictToTreeAllowSubdomains", false);
      put("restrictToTreeUseHostAndPath", false);
      put("restrictToTreeIgnoredHostPrefixes", null);
      put("legalURISchemes", new String[]{"*"});
      put("includeExtensions",null);
      put("excludeExtensions",null);
      put("includeRegexes",null);
      put("excludeRegexes",null);
      put("rewriteLinkScript",null);
      put("reevaluateCrawlDBOnStart",false);
      put("fetchDelayMSPerHost",false);
      put("trackEmbeddedIDs",false);
      put("refreshAll",false);
      put("batch_incremental_crawling", true);
    }};
  }

  @Override
  protected String[] getCrawlPerformanceProps() {
    return new String[] {
        "max_request_attempts", "chunkSize", "fetchThreads",
        "fetchDelayMS", "fetchDelayMSPerHost", "emitThreads",
        "failFastOnStartLinkFailure", "retryEmit"
    };
  }

  @Override
  protected String[] getRecrawlRulesProps() {
    return new String[] {
        "delete", "deleteErrorsAfter", "refreshAll", "refreshStartLinks",
        "refreshErrors", "refreshOlderThan",
        "refreshIDPrefixes", "refreshIDRegexes", "refreshScript",
        "forceRefresh", "forceRefreshClearSignatures"
    };
  }

  @Override
  public ObjectType getSchema() {
    // The schema is generated from BoxConfig's annotations, which also supply defaults such as the
    // read and connect timeouts.
    return SchemaGenerator.processObject(BoxConfig.class);
  }

  @Override
  public boolean canHandleInput(String input) {
    // Recognition is delegated entirely to the suggester's BOX predicate.
    return Suggester.DataSourceSuggestionChecker.BOX.test(input);
  }

  @Override
  public DataSource suggestDSConfig(final String input, final String dataSourceType) {
    // The new datasource's id is "lucid." followed by the type name, e.g. "lucid.box".
    DataSource dataSource = new DataSource(dataSourceType, "lucid." + dataSourceType, this.getSchema());
    String value = input;
    if (!input.startsWith("https://") && !input.startsWith("http://")) {
      value = "https://" + input;
    }

    dataSource.setProperty("startLinks", Arrays.asList(value));
    return dataSource;
  }

  @Override
  protected boolean enableSecurityTrimming() {
    // Returning true switches security-trimming options on for this connector type.
    return true;
  }
}
