// Stand-in for the crawler host's API (the host cannot be had here): only the members this project calls.
package crawler.host;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.ixsadex.apollo.component.CollectionManager;
import com.ixsadex.apollo.component.EmbeddedSolrCluster;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.component.SolrClientFactory;
import com.ixsadex.connectors.anda.type.FSAndaType;
import com.ixsadex.connectors.common.models.Checkpoint;
import com.ixsadex.connectors.models.DataSource;

import crawler.common.config.CrawlConfig;
import crawler.common.container.CrawlerContainer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * The host's state in one folder: the embedded Solr behind its collections, each datasource's
 * container, and its crawl state (checkpoint params and stored signatures). Its injector binds the
 * host components that hosted code asks for.
 */
public class CrawlerHost implements AutoCloseable {
  private static volatile CrawlerHost current;
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private final Path stateDir;
  private final EmbeddedSolrCluster solr;
  private final Injector injector;
  private final Map<String, DataSource> dataSources = new ConcurrentHashMap<>();

  public CrawlerHost(Path stateDir) {
    this.stateDir = stateDir;
    this.solr = new EmbeddedSolrCluster(stateDir.resolve("solr"));
    this.injector = Guice.createInjector(new AbstractModule() {
      @Override
      protected void configure() {
        bind(CrawlerHost.class).toInstance(CrawlerHost.this);
        bind(SolrClientFactory.class).toInstance(solr);
        bind(SearchClusterComponent.class).toInstance(solr);
        bind(CollectionManager.class).toInstance(solr);
      }
    });
    current = this;
  }

  /** The host running in this process, or null. */
  public static CrawlerHost current() {
    return current;
  }

  public Injector getInjector() {
    return injector;
  }

  public void addDataSource(DataSource dataSource) {
    dataSources.put(dataSource.getId(), dataSource);
  }

  public DataSource getDataSource(String id) {
    return dataSources.get(id);
  }

  /** A datasource's crawl config: its properties, container and checkpoint, with the host's injector. */
  public CrawlConfig crawlConfig(DataSource dataSource, FSAndaType type) throws IOException {
    CrawlConfig config = new CrawlConfig(dataSource.getProperties(), type, getContainer(dataSource.getId()));
    config.setInjector(injector);
    config.setCheckpoint(loadCheckpoint(dataSource.getId()));
    return config;
  }

  public CrawlerContainer getContainer(String dataSourceId) {
    return new CrawlerContainer(stateDir.resolve("containers").resolve(dataSourceId));
  }

  private Path crawlState(String dataSourceId) {
    return stateDir.resolve("crawl").resolve(dataSourceId);
  }

  /** The checkpoint kept by the last crawl, or null. */
  public Checkpoint loadCheckpoint(String dataSourceId) throws IOException {
    Map<String, Object> params = read(crawlState(dataSourceId).resolve("checkpoint.json"));
    return params == null ? null : new Checkpoint(params);
  }

  public void saveCheckpoint(String dataSourceId, Map<String, Object> params) throws IOException {
    write(crawlState(dataSourceId).resolve("checkpoint.json"), params);
  }

  /** The signature stored for each item id by the last crawls. */
  public Map<String, String> loadSignatures(String dataSourceId) throws IOException {
    Map<String, String> signatures = read(crawlState(dataSourceId).resolve("signatures.json"));
    return signatures == null ? new LinkedHashMap<>() : signatures;
  }

  public void saveSignatures(String dataSourceId, Map<String, String> signatures) throws IOException {
    write(crawlState(dataSourceId).resolve("signatures.json"), signatures);
  }

  /** Forgets the datasource's checkpoint and stored signatures. */
  public void resetCrawlState(String dataSourceId) throws IOException {
    Path dir = crawlState(dataSourceId);
    if (Files.exists(dir)) {
      try (Stream<Path> paths = Files.walk(dir)) {
        for (Path p : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
          Files.delete(p);
        }
      }
    }
  }

  @SuppressWarnings("unchecked")
  private static <T> T read(Path file) throws IOException {
    return Files.exists(file) ? (T) MAPPER.readValue(file.toFile(), LinkedHashMap.class) : null;
  }

  private static void write(Path file, Object value) throws IOException {
    Files.createDirectories(file.getParent());
    MAPPER.writerWithDefaultPrettyPrinter().writeValue(file.toFile(), value);
  }

  @Override
  public void close() {
    solr.shutdown();
    if (current == this) {
      current = null;
    }
  }
}
