package example;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.component.SolrClientFactory;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.security.Subject;
import com.ixsadex.connectors.anda.BoxConnector;
import com.ixsadex.connectors.anda.BoxSecurityFilter;
import com.ixsadex.connectors.anda.type.BoxAndaType;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.models.JobStatus;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;

import crawler.common.Content;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.container.CrawlerContainer;
import crawler.common.filesystem.FS;
import crawler.fetch.Fetcher;
import crawler.host.CrawlerHost;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.cache.Cache;
import javax.cache.Caching;
import javax.cache.configuration.MutableConfiguration;

/**
 * Plays the crawler host's part, and no more, so that each job of the Box connector runs from the
 * command line against the Box stand-in server and the embedded Solr:
 * describe | suggest INPUT | validate DS | crawl DS [DS...] STATE | filter DS STATE LOGIN | reset DS STATE.
 * DS is a datasource file (JSON: id, type, properties as the host stores them); STATE is a folder
 * holding the host's state (embedded Solr, container files, checkpoint, stored signatures).
 * Several datasources given to crawl run at the same time, as the jobs of a distributed crawl.
 */
public class BoxExample {
  private static final ObjectMapper MAPPER = new ObjectMapper();

  /**
   * The command is args[0] and every other argument is positional; a missing one fails with
   * ArrayIndexOutOfBoundsException.
   */
  public static void main(String[] args) throws Exception {
    PrintStream out = System.out;
    String command = args.length == 0 ? "" : args[0];
    switch (command) {
      case "describe":
        describe(out);
        break;
      case "suggest":
        suggest(args[1], out);
        break;
      case "validate":
        CrawlConfigException invalid = validate(load(Paths.get(args[1])));
        // Validate prints OK or INVALID and still exits 0; only an unknown command exits through
        // System.exit with 2.
        out.println(invalid == null ? "OK" : "INVALID " + invalid.getField() + ": " + invalid.getMessage());
        break;
      case "crawl":
        // STATE is always the last argument, so every argument between the command and it is a
        // datasource file.
        try (CrawlerHost host = new CrawlerHost(Paths.get(args[args.length - 1]))) {
          List<DataSource> dataSources = new ArrayList<>();
          for (int i = 1; i < args.length - 1; i++) {
            dataSources.add(load(Paths.get(args[i])));
          }
          crawlTogether(host, dataSources, out);
        }
        break;
      case "filter":
        try (CrawlerHost host = new CrawlerHost(Paths.get(args[2]))) {
          filter(host, load(Paths.get(args[1])), args[3], out);
        }
        break;
      case "reset":
        try (CrawlerHost host = new CrawlerHost(Paths.get(args[2]))) {
          reset(host, load(Paths.get(args[1])), out);
        }
        break;
      default:
        out.println("usage: describe | suggest INPUT | validate DS | crawl DS [DS...] STATE | filter DS STATE LOGIN | reset DS STATE");
        System.exit(2);
    }
    System.exit(0);
  }

  /** Reads a datasource file: {"id": ..., "type": ..., "properties": {...}}. */
  @SuppressWarnings("unchecked")
  public static DataSource load(Path file) throws Exception {
    Map<String, Object> json = MAPPER.readValue(file.toFile(), Map.class);
    // type and connector must be strings in the JSON; a value of another type fails the cast.
    DataSource ds = new DataSource((String) json.get("type"), (String) json.get("connector"), null);
    ds.setId((String) json.get("id"));
    ((Map<String, Object>) json.get("properties")).forEach(ds::setProperty);
    return ds;
  }

  /** The type's classes, property lists and schema properties. */
  static void describe(PrintStream out) throws Exception {
    BoxAndaType type = new BoxAndaType();
    out.println(type.getTitle() + " (" + type.getCategory() + "): " + type.getDescription());
    out.println("file system: " + type.getFSClass().getName() + ", fetcher: " + type.getFetcherClass().getName());
    out.println("fs properties: " + String.join(", ", type.getFSProperties()));
    out.println("fetcher properties: " + String.join(", ", type.getFetcherProperties()));
    out.println("limit-documents properties: " + String.join(", ", type.getLimitDocumentsProps()));
    // The TreeMap orders the static properties by key, so the printed JSON does not depend on the
    // map's own order.
    out.println("static properties: " + MAPPER.writeValueAsString(new TreeMap<>(type.getGlobalStaticProperties())));
    ObjectType schema = type.getSchema();
    out.println("schema " + schema.getType() + ": " + schema.getTitle());
    // Datasource properties sit one level down, under the schema property named properties, which
    // also holds the required list.
    ObjectType properties = schema.getProperties().get("properties");
    properties.getProperties().forEach((name, property) -> out.println("  " + name
        + (properties.getRequired().contains(name) ? " (required)" : "")
        + " [" + property.getType() + "] " + property.getTitle()
        + (property.getDefaultValue() == null ? "" : ", default " + property.getDefaultValue())
        + ": " + property.getDescription()));
  }

  /** Whether the input is a Box address, and the datasource suggested for it. */
  static void suggest(String input, PrintStream out) {
    BoxAndaType type = new BoxAndaType();
    // suggestDSConfig is only asked about input the type accepts.
    if (!type.canHandleInput(input)) {
      out.println("not a Box address: " + input);
      return;
    }
    DataSource ds = type.suggestDSConfig(input, "box");
    out.println("suggested " + ds.getType() + " datasource, startLinks " + ds.getProperty("startLinks"));
  }

  /**
   * The file system validates the datasource's config, as the host does before saving it.
   * Returns null when it passes.
   */
  public static CrawlConfigException validate(DataSource ds) throws Exception {
    BoxAndaType type = new BoxAndaType();
    // A new temporary folder backs the container, so validating touches no host's state folder.
    Path container = Files.createTempDirectory("box-validate");
    CrawlConfig config = new CrawlConfig(ds.getProperties(), type, new CrawlerContainer(container));
    // The view is rooted at f.fs, the prefix the datasource's file-system properties carry.
    CrawlConfig.View view = config.new View(new CrawlConfig.Key("f.fs"));
    FS fs = type.getFSClass().getDeclaredConstructor().newInstance();
    // Only a CrawlConfigException counts as a failed validation; any other exception propagates.
    // shutdown runs either way, also when init throws.
    try {
      fs.init(view);
      fs.validateConfig(view);
      return null;
    } catch (CrawlConfigException e) {
      return e;
    } finally {
      fs.shutdown();
    }
  }

  /**
   * One crawl run as the host runs it. The start links are fetched with their stored
   * signatures, every link a content returns is followed with its signature, each document and
   * delete is printed, and the checkpoint params and signatures are kept in the state folder.
   * Returns the fetched contents other than directories.
   */
  public static List<Content> crawl(CrawlerHost host, DataSource ds, PrintStream out) throws Exception {
    // The datasource is registered with the host before its config is built from it.
    host.addDataSource(ds);
    BoxAndaType type = new BoxAndaType();
    CrawlConfig config = host.crawlConfig(ds, type);
    CrawlConfig.View view = config.new View(config.getFetcherConfigKey());
    // Stored signatures from earlier runs, keyed by link; a start link never fetched before has
    // none and is fetched with null.
    Map<String, String> signatures = host.loadSignatures(ds.getId());
    Fetcher fetcher = type.getFetcherClass().getDeclaredConstructor().newInstance();
    fetcher.init(view);
    out.println(config.getCheckpoint() == null ? "full crawl" : "recrawl from " + config.getCheckpoint());

    List<Content> fetched = new ArrayList<>();
    // Each entry is {link, signature}; the queue makes the walk breadth first.
    Deque<String[]> queue = new ArrayDeque<>();
    // A link is queued at most once per run, however many contents return it. Start links are
    // marked before any fetch.
    Set<String> seen = new HashSet<>();
    for (String startLink : view.getGlobalStringArray("startLinks", new String[0])) {
      seen.add(startLink);
      queue.add(new String[] {startLink, signatures.get(startLink)});
    }
    while (!queue.isEmpty()) {
      String[] next = queue.poll();
      Content content;
      try {
        content = fetcher.fetch(next[0], 0, next[1]);
      } catch (Exception e) {
        // A failing link is printed and skipped; the run goes on with the rest of the queue.
        out.println("ERROR " + next[0] + ": " + e);
        continue;
      }
      // A null content records nothing, and its links are not followed.
      if (content == null) {
        continue;
      }
      // A content without a signature leaves the signature already stored for its link.
      if (content.getSignature() != null) {
        signatures.put(next[0], content.getSignature());
      }
      // Directories are neither returned nor printed, but their links are still followed below.
      if (!"Directory".equals(content.getMessage())) {
        fetched.add(content);
        // Deletes are checked first: a delete carries no data.
        if (content.getDeleteByField() != null) {
          out.println("DELETE " + content.getDeleteByField() + ":" + content.getId());
        } else if (content.getData() != null) {
          out.println("DOC " + content.getId() + " " + new TreeMap<>(content.getMetadata()));
        } else {
          out.println("SKIPPED " + content.getId() + ": " + content.getMessage());
        }
      }
      // A followed link is fetched with the signature this content gave for it, not with the
      // stored one.
      content.getLinks().forEach((link, signature) -> {
        if (seen.add(link)) {
          queue.add(new String[] {link, signature});
        }
      });
    }
    // The state is set before shutdown because the fetcher's shutdown builds the checkpoint params
    // from it; a run left RUNNING leaves none.
    config.setCrawlState(JobStatus.State.FINISHED);
    fetcher.shutdown();
    // Without params, the stored checkpoint stays as it was.
    if (config.getCheckpointParams() != null) {
      host.saveCheckpoint(ds.getId(), config.getCheckpointParams());
    }
    host.saveSignatures(ds.getId(), signatures);
    out.println("crawl " + config.getCrawlState() + ", checkpoint " + config.getCheckpointParams());
    return fetched;
  }

  /**
   * One crawl run of each datasource. One runs as crawl does; several run at the same time on
   * the host, one thread each, and each prints its lines tagged with its datasource id. Returns
   * each datasource's fetched contents by its id.
   */
  public static Map<String, List<Content>> crawlTogether(CrawlerHost host, List<DataSource> dataSources, PrintStream console)
      throws Exception {
    Map<String, List<Content>> fetched = new LinkedHashMap<>();
    // A single datasource runs on the calling thread, and its lines are not tagged.
    if (dataSources.size() == 1) {
      fetched.put(dataSources.get(0).getId(), crawl(host, dataSources.get(0), console));
      return fetched;
    }
    // One thread per datasource, so all jobs run at once.
    ExecutorService jobs = Executors.newFixedThreadPool(dataSources.size());
    try {
      Map<String, Future<List<Content>>> running = new LinkedHashMap<>();
      for (DataSource ds : dataSources) {
        // Only println(String) is overridden, the one call crawl makes; anything else written here
        // goes to the null stream.
        PrintStream tagged = new PrintStream(OutputStream.nullOutputStream()) {
          @Override
          public void println(String line) {
            console.println(ds.getId() + " " + line);
          }
        };
        // Results are keyed by id. When two datasources share an id, both run, but only the later
        // one's result is kept.
        running.put(ds.getId(), jobs.submit(() -> crawl(host, ds, tagged)));
      }
      // Results are gathered in the order given. get rethrows a job's failure as
      // ExecutionException, and shutdownNow then interrupts the jobs still running.
      for (Map.Entry<String, Future<List<Content>>> job : running.entrySet()) {
        fetched.put(job.getKey(), job.getValue().get());
      }
    } finally {
      jobs.shutdownNow();
    }
    return fetched;
  }

  /** The security filter for a user, asked twice; the second answer comes from the cache. */
  static void filter(CrawlerHost host, DataSource ds, String login, PrintStream out) throws Exception {
    host.addDataSource(ds);
    // createCache fails when a cache of this name already exists in the manager, so this can run
    // once per JVM.
    Cache<String, SecurityFilter> cache = Caching.getCachingProvider().getCacheManager()
        .createCache("box-security-filters", new MutableConfiguration<String, SecurityFilter>());
    BoxSecurityFilter securityFilter = new BoxSecurityFilter();
    for (int i = 1; i <= 2; i++) {
      // This is checked before the call, so call 1 shows whether a filter under login_datasourceId
      // was already there.
      boolean cached = cache.containsKey(login + "_" + ds.getId());
      SecurityFilter filter = securityFilter.buildSecurityFilter(ds, new Subject(login), cache);
      out.println("call " + i + (cached ? " (from the cache)" : " (built from Box)") + ": " + filter);
    }
  }

  /** The connector's reset, through a BoxConnector that the host's injector creates. */
  static void reset(CrawlerHost host, DataSource ds, PrintStream out) throws Exception {
    host.addDataSource(ds);
    // The collection is read from the datasource, falling back to the default prefetch collection
    // name.
    String collection = (String) ds.getProperties().getOrDefault("f.fs.distributedCrawlCollectionName", "system_box_distributed_crawl");
    SolrClientFactory solr = host.getInjector().getInstance(SolrClientFactory.class);
    out.println("before: checkpoint " + host.loadCheckpoint(ds.getId()) + ", " + countCheckpointDocs(solr, collection) + " checkpoint document(s)");
    host.getInjector().getInstance(BoxConnector.class).reset(ds.getId());
    out.println("after: checkpoint " + host.loadCheckpoint(ds.getId()) + ", " + countCheckpointDocs(solr, collection) + " checkpoint document(s)");
  }

  /**
   * Returns text so that a failure can be printed in place of the count.
   */
  private static String countCheckpointDocs(SolrClientFactory solr, String collection) {
    try {
      return String.valueOf(solr.getSolrServer(collection).query(new org.apache.solr.client.solrj.SolrQuery("id:box_checkpoint_id")).getResults().getNumFound());
    } catch (Exception e) {
      // Any failure, such as a missing collection, prints as no collection with a count of 0.
      return "no collection, 0";
    }
  }
}
