/*
 * Runs whole Box crawls against a local Box server started before each test and stopped after it,
 * using BoxTests.crawl and a host state folder, and checks the documents produced. The cases cover
 * an OAuth full crawl with its metadata and ACL fields, a JWT crawl over enterprise users with
 * user filtering, a JWT crawl split between two distributed datasources, and recrawls driven by
 * Box events. Two more cases check how the fetcher's shutdown sets the checkpoint's finished flag
 * and how BoxFS names and types custom metadata read from the prefetch index. The recrawl cases
 * crawl twice before changing anything, so the third run is the event-driven one.
 */
package crawler.common.filesystem.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.BoxFile;
import com.box.sdk.BoxFolder;
import com.ixsadex.apollo.component.SolrClientFactory;
import com.ixsadex.connectors.anda.type.BoxAndaType;
import com.ixsadex.connectors.common.models.Checkpoint;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.models.JobStatus;

import crawler.common.Content;
import crawler.common.config.CrawlConfig;
import crawler.common.filesystem.FS;
import crawler.host.CrawlerHost;
import example.BoxExample;
import standin.box.BoxStandInServer;
import testsupport.BoxTests;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.common.SolrInputDocument;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BoxCrawlTest {
  /**
   * The prefetch collection name used when a datasource does not set
   * f.fs.distributedCrawlCollectionName, the same default the example's reset reads.
   */
  private static final String PREFETCH = "system_box_distributed_crawl";

  /**
   * Each test gets a fresh folder, so no checkpoint or stored signatures carry over between tests;
   * tests that need several hosts use subfolders of it.
   */
  @TempDir
  Path state;
  private BoxStandInServer box;

  @BeforeEach
  void startBox() throws Exception {
    box = BoxTests.startBox();
  }

  @AfterEach
  void stopBox() {
    box.stop();
  }

  /**
   * Returns the stored value without conversion, so the asserts compare against the exact Java
   * type placed there: Long for size_l, a Set for the ACL fields, Integer for whole-number custom
   * fields.
   */
  private static Object field(Content content, String name) {
    return content.getMetadata().get(name);
  }

  @Test
  void oauthFullCrawlGivesEveryFileUnderTheStartFolder() throws Exception {
    try (CrawlerHost host = new CrawlerHost(state)) {
      // a blank entry between the commas excludes nothing
      Map<String, Content> docs = BoxTests.crawl(host, BoxTests.dataSource("oauth-datasource.json", Map.of("f.fs.excludedExtensions", ".tmp, ,.bak")));

      // every depth under /Projects; nothing from the root or from bob's folder
      assertEquals(Set.of("2001", "2002", "2003", "2004", "2005", "2006"), docs.keySet());
      // A filtered file still comes back as a content with this message and null data, so it is
      // among the keys rather than missing.
      assertEquals("Skipped by filter", docs.get("2004").getMessage());
      assertNull(docs.get("2004").getData());

      Content deep = docs.get("2005");
      assertTrue(new String(deep.getData(), StandardCharsets.UTF_8).startsWith("Deep notes"));
      assertEquals("deep-notes.txt", field(deep, "name_s"));
      assertEquals("/Projects/Alpha/Specs/Deep/deep-notes.txt", field(deep, "path_s"));
      assertEquals("alice@example.com", field(deep, "owner"));
      // size_l is checked against the bytes actually fetched, cast to long so that assertEquals
      // compares two Long values.
      assertEquals((long) deep.getData().length, field(deep, "size_l"));
      assertEquals(List.of("notes"), field(deep, "tags_ss"));
      assertEquals("Notes four levels down", field(deep, "description_s"));
      assertEquals("https://app.box.com/file/2005", field(deep, "box_url_s"));
      assertTrue(field(deep, "created") instanceof Date);
      // For this file acl_users_ss is absent from the metadata, not an empty set.
      assertNull(field(deep, "acl_users_ss"));

      Content plan = docs.get("2002");
      assertEquals("https://app.box.com/file/2002", field(plan, "box_url_s"));
      // The shared link gives the download and vanity URLs, while box_url_s stays the app URL.
      assertEquals("https://app.box.com/shared/static/alphaplan0001.md", field(plan, "download_url_s"));
      assertEquals("https://app.box.com/v/alpha-plan", field(plan, "vanity_url_s"));

      Content contract = docs.get("2003");
      // Custom template fields are named template, field and type suffix joined by underscores;
      // the contract value comes back as the Integer 125000.
      assertEquals("Acme Corporation", field(contract, "contract_customerName_s"));
      assertEquals(125000, field(contract, "contract_contractValue_i"));
      assertTrue(field(contract, "contract_signedDate_dt") instanceof Date);

      Content shared = docs.get("2006");
      assertEquals(Set.of("bob@example.com"), field(shared, "acl_users_ss"));
      assertEquals(Set.of("engineering"), field(shared, "acl_groups_ss"));

      // The refresh token file in the datasource's container must differ from the token it started
      // with, showing the crawl wrote a new token back.
      byte[] rotated = host.getContainer("box-oauth").readResource("refresh_token.txt");
      assertNotEquals("sample-refresh-token-alice", new String(rotated, StandardCharsets.UTF_8));
    }
  }

  @Test
  void jwtFullCrawlGivesTheFilteredUsersOwnItems() throws Exception {
    try (CrawlerHost host = new CrawlerHost(state.resolve("all"))) {
      Map<String, Content> docs = BoxTests.crawl(host, BoxTests.dataSource("jwt-datasource.json", Map.of()));
      // alice's and bob's items; dave is excluded by user_excludes, carol is inactive
      assertEquals(Set.of("2001", "2002", "2003", "2004", "2005", "2006", "2007", "2010", "2011"), docs.keySet());
      Content bobs = docs.get("2011");
      assertEquals("bob@example.com", field(bobs, "owner"));
      assertEquals("/Bob Notes/bob-journal.txt", field(bobs, "path_s"));
      assertTrue(new String(bobs.getData(), StandardCharsets.UTF_8).startsWith("Journal"));
      assertEquals(125000, field(docs.get("2003"), "contract_contractValue_i"));
    }
    try (CrawlerHost host = new CrawlerHost(state.resolve("bob"))) {
      // Filtering users by the term b narrows the enterprise users to one, leaving only that
      // user's two items.
      DataSource onlyBob = BoxTests.dataSource("jwt-datasource.json", Map.of("f.fs.user_filter_term", "b"));
      assertEquals(Set.of("2010", "2011"), BoxTests.crawl(host, onlyBob).keySet());
    }
  }

  @Test
  void distributedDatasourcesSplitTheJwtCrawlBetweenThem() throws Exception {
    List<String> single;
    try (CrawlerHost host = new CrawlerHost(state.resolve("single"))) {
      // The sorted ids of one plain JWT crawl are the reference the split crawl must reproduce.
      single = BoxTests.crawl(host, BoxTests.dataSource("jwt-datasource.json", Map.of())).keySet().stream().sorted().toList();
    }
    try (CrawlerHost host = new CrawlerHost(state.resolve("distributed"))) {
      List<DataSource> both = List.of(BoxTests.dataSource("jwt-distributed-0.json", Map.of()),
          BoxTests.dataSource("jwt-distributed-1.json", Map.of()));
      // crawlTogether runs both datasources at once, each on its own thread against the same host;
      // their printed lines go to a null stream.
      Map<String, List<Content>> split = BoxExample.crawlTogether(host, both, new PrintStream(OutputStream.nullOutputStream()));
      // Both parts must be non-empty, so neither datasource takes the whole crawl.
      assertFalse(split.get("box-jwt-0").isEmpty());
      assertFalse(split.get("box-jwt-1").isEmpty());
      // each document once, under one of the two
      assertEquals(single, split.values().stream().flatMap(List::stream).map(Content::getId).sorted().toList());
    }
  }

  @Test
  void recrawlFetchesWhatTheEventsChanged() throws Exception {
    try (CrawlerHost host = new CrawlerHost(state)) {
      DataSource ds = BoxTests.dataSource("oauth-datasource.json", Map.of());
      // The first crawl is a full one and leaves the checkpoint the next runs start from.
      BoxTests.crawl(host, ds);
      // the first recrawl stamps the start folder with the event-stream signature
      BoxTests.crawl(host, ds);

      BoxAPIConnection alice = BoxTests.alice(box);
      // a folder event and a file gone before the recrawl come first: the changes after them still count
      new BoxFolder(alice, "101").rename("Alpha 2");
      // The file is uploaded and deleted before the crawl, so its events arrive with no item left
      // to fetch.
      new BoxFile(alice, upload(alice, "102", "gone.txt")).delete();
      BoxFile.Info added = new BoxFolder(alice, "102").uploadFile(new ByteArrayInputStream("new spec".getBytes()), "new-spec.txt");
      new BoxFile(alice, "2001").rename("projects-overview-2024.txt");
      new BoxFile(alice, "2005").delete();
      // Folder 0 is the Box account root, outside the start folder, so its new file must come back
      // with an Outside boundaries message instead of data.
      BoxFile.Info outside = new BoxFolder(alice, "0").uploadFile(new ByteArrayInputStream("x".getBytes()), "outside.txt");

      // This third crawl is the event-driven run that the asserts below check.
      Map<String, Content> changed = BoxTests.crawl(host, ds);
      assertEquals("new-spec.txt", field(changed.get(added.getID()), "name_s"));
      assertEquals("new spec", new String(changed.get(added.getID()).getData(), StandardCharsets.UTF_8));
      assertEquals("projects-overview-2024.txt", field(changed.get("2001"), "name_s"));
      // A deleted file comes back as a delete by the id field, with no data.
      assertEquals("id", changed.get("2005").getDeleteByField());
      assertNull(changed.get("2005").getData());
      assertEquals("Outside boundaries", changed.get(outside.getID()).getMessage());

      // the folder event re-indexed the folder in the prefetch index, and its files were fetched again
      assertEquals("alpha-plan.md", field(changed.get("2002"), "name_s"));
      SolrClient prefetch = host.getInjector().getInstance(SolrClientFactory.class).getSolrServer(PREFETCH);
      assertEquals("Alpha 2", prefetch.query(new SolrQuery("id:101")).getResults().get(0).getFieldValue("file_name_s"));
    }
  }

  /**
   * Uploads a file whose content is its own name and returns the new file's id.
   */
  private static String upload(BoxAPIConnection user, String folderId, String name) {
    return new BoxFolder(user, folderId).uploadFile(new ByteArrayInputStream(name.getBytes()), name).getID();
  }

  @Test
  void recrawlKeepsWithinTheStartFoldersOwnPaths() throws Exception {
    BoxAPIConnection alice = BoxTests.alice(box);
    try (CrawlerHost host = new CrawlerHost(state.resolve("alpha"))) {
      // Starting at folder 101 puts the boundary at /Projects/Alpha; folder 103 lies below it,
      // while 104 and 100 are a sibling and the parent, as the asserts show.
      DataSource alpha = BoxTests.dataSource("oauth-datasource.json", Map.of("startLinks", List.of("https://app.box.com/folder/101")));
      BoxTests.crawl(host, alpha);
      BoxTests.crawl(host, alpha);
      String deeper = upload(alice, "103", "deeper.txt");
      String sibling = upload(alice, "104", "sibling.txt");
      String parent = upload(alice, "100", "parent.txt");
      Map<String, Content> changed = BoxTests.crawl(host, alpha);
      assertEquals("/Projects/Alpha/Specs/Deep/deeper.txt", field(changed.get(deeper), "path_s"));
      assertEquals("Outside boundaries", changed.get(sibling).getMessage());
      assertEquals("Outside boundaries", changed.get(parent).getMessage());
    }
    try (CrawlerHost host = new CrawlerHost(state.resolve("root"))) {
      // Unlike the OAuth datasource started at 101, the JWT datasource takes a file uploaded to
      // the root folder as inside its boundary and fetches it with its data.
      DataSource root = BoxTests.dataSource("jwt-datasource.json", Map.of());
      BoxTests.crawl(host, root);
      BoxTests.crawl(host, root);
      String atRoot = upload(alice, "0", "at-root.txt");
      assertEquals("at-root.txt", new String(BoxTests.crawl(host, root).get(atRoot).getData(), StandardCharsets.UTF_8));
    }
  }

  /** The checkpoint params the fetcher leaves after a run that ends in the given state. */
  private Map<String, Object> paramsAfter(CrawlerHost host, Checkpoint checkpoint, JobStatus.State end) throws Exception {
    // Only the checkpoint and the end state vary; init followed by shutdown with no fetch in
    // between shows how shutdown alone writes the params.
    DataSource ds = BoxTests.dataSource("oauth-datasource.json", Map.of());
    CrawlConfig config = host.crawlConfig(ds, new BoxAndaType());
    config.setCheckpoint(checkpoint);
    BoxFSFetcher fetcher = new BoxFSFetcher();
    fetcher.init(config.new View(config.getFetcherConfigKey()));
    // The state is set before shutdown because shutdown reads it to decide the finished flag.
    config.setCrawlState(end);
    fetcher.shutdown();
    return config.getCheckpointParams();
  }

  @Test
  void fetcherShutdownKeepsOnlyFinishedOrLaterRunsIncremental() throws Exception {
    try (CrawlerHost host = new CrawlerHost(state)) {
      // Worked cases: with no earlier checkpoint only FINISHED gives finished true; an earlier
      // finished checkpoint stays true through a STOPPED run; an earlier unfinished one stays
      // false through ABORTED; a RUNNING end writes no params at all.
      assertEquals(true, paramsAfter(host, null, JobStatus.State.FINISHED).get("finished"));
      assertEquals(false, paramsAfter(host, null, JobStatus.State.STOPPED).get("finished"));
      assertEquals(false, paramsAfter(host, null, JobStatus.State.ABORTED).get("finished"));
      Checkpoint earlier = new Checkpoint(new HashMap<>(Map.of("finished", true, "start_time", "2024-01-01T00:00:00Z")));
      assertEquals(true, paramsAfter(host, earlier, JobStatus.State.STOPPED).get("finished"));
      Checkpoint unfinished = new Checkpoint(new HashMap<>(Map.of("finished", false, "start_time", "2024-01-01T00:00:00Z")));
      assertEquals(false, paramsAfter(host, unfinished, JobStatus.State.ABORTED).get("finished"));
      assertNull(paramsAfter(host, null, JobStatus.State.RUNNING));
    }
  }

  @Test
  void customMetadataFieldsAreNamedAndTypedFromTheirValues() throws Exception {
    try (CrawlerHost host = new CrawlerHost(state)) {
      DataSource ds = BoxTests.dataSource("oauth-datasource.json", Map.of());
      CrawlConfig config = host.crawlConfig(ds, new BoxAndaType());
      // BoxFS is built directly on the f.fs view and opened, so getMetadata can read the prefetch
      // index without a crawl.
      BoxFS fs = new BoxFS();
      fs.init(config.new View(new CrawlConfig.Key("f.fs")));
      fs.open();

      // The entry is written straight into the prefetch index, so the metadata checked below comes
      // from this hand-made document.
      SolrInputDocument doc = new SolrInputDocument();
      doc.addField("id", "9001");
      doc.addField("item_type_s", "file");
      doc.addField("file_name_s", "custom.txt");
      doc.addField("download_url_s", "https://app.box.com/shared/static/custom.txt");
      // Two entries: a global properties template whose keys get no prefix, and an enterprise hr
      // template whose keys get hr_ as prefix.
      doc.addField("metadata_s", "{\"entries\":["
          + "{\"$template\":\"properties\",\"$scope\":\"global\",\"dept\":\"sales\"},"
          + "{\"$template\":\"hr\",\"$scope\":\"enterprise_1\",\"$type\":\"hr-1\",\"headcount\":12,"
          + "\"budget\":3000000000,\"ratio\":0.5,\"start\":\"2024-01-15T00:00:00.000Z\",\"code\":\"2024-01-15\"}]}");
      SolrClient prefetch = host.getInjector().getInstance(SolrClientFactory.class).getSolrServer(PREFETCH);
      prefetch.add(doc);
      prefetch.commit();

      Map<String, FS.Metadata> metadata = fs.getMetadata("9001");
      assertEquals("sales", metadata.get("dept_s").getValue());
      // Types follow the values: 12 gives _i, 3000000000 is above Integer.MAX_VALUE so it gives _l
      // as a Long, 0.5 gives _d, a full timestamp string gives _dt as a Date, and a date without a
      // time stays a _s string.
      assertEquals(12, metadata.get("hr_headcount_i").getValue());
      assertEquals(3000000000L, metadata.get("hr_budget_l").getValue());
      assertEquals(0.5, metadata.get("hr_ratio_d").getValue());
      assertEquals(Date.class, metadata.get("hr_start_dt").getType());
      assertTrue(metadata.get("hr_start_dt").getValue() instanceof Date);
      assertEquals("2024-01-15", metadata.get("hr_code_s").getValue());
      // No key keeps a $ sign, so $template, $scope and $type never become fields.
      assertArrayEquals(new Object[0], metadata.keySet().stream().filter(k -> k.contains("$")).toArray());
      // the item's URL reads the same index entry; an item without a size has length 0
      assertEquals(metadata.keySet(), fs.getMetadata("https://app.box.com/file/9001").keySet());
      // The delegate resolves the URL form too and returns the stored download_url_s.
      assertEquals("https://app.box.com/shared/static/custom.txt", fs.delegate.getDownloadURL("https://app.box.com/file/9001"));
      // No size_l was written for 9001, so its length is 0.
      assertEquals(0, fs.getLength("9001"));
      fs.shutdown();
    }
  }
}
