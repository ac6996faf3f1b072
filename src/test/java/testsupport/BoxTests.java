package testsupport;

import com.box.sdk.BoxAPIConnection;
import com.ixsadex.connectors.models.DataSource;

import crawler.common.Content;
import crawler.host.CrawlerHost;
import example.BoxExample;
import standin.box.BoxStandInServer;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Starts the Box stand-in on the sample data and runs the example host's crawl loop. */
public final class BoxTests {

  /** A Box stand-in on a free port, with the connector pointed at it. */
  public static BoxStandInServer startBox() throws Exception {
    // Port 0 asks for a free port, so runs do not clash on a fixed one.
    BoxStandInServer server = BoxStandInServer.start(Paths.get("example/data/box-data.json"), 0);
    // This is a JVM-wide property, so every connection made after it goes to this server.
    System.setProperty("box.api.url", server.getUrl());
    return server;
  }

  /** A sample datasource of example/, with some properties replaced (a null value removes one). */
  public static DataSource dataSource(String file, Map<String, Object> changes) throws Exception {
    DataSource ds = BoxExample.load(Paths.get("example", file));
    // A null value removes the property, and any other value sets or replaces it.
    changes.forEach((name, value) -> {
      if (value == null) {
        ds.getProperties().remove(name);
      } else {
        ds.setProperty(name, value);
      }
    });
    return ds;
  }

  /** One crawl run; the documents by id (deletes and skipped items included). */
  public static Map<String, Content> crawl(CrawlerHost host, DataSource ds) throws Exception {
    // The crawl's printed output is discarded.
    List<Content> contents = BoxExample.crawl(host, ds, new PrintStream(OutputStream.nullOutputStream()));
    // On a duplicate id the later content wins, where plain toMap would throw. LinkedHashMap keeps
    // crawl order.
    return contents.stream().collect(Collectors.toMap(Content::getId, c -> c, (a, b) -> b, LinkedHashMap::new));
  }

  /** Alice's own connection to the stand-in, for making changes as a Box user would. */
  public static BoxAPIConnection alice(BoxStandInServer server) {
    BoxAPIConnection api = new BoxAPIConnection("sample-client-id", "sample-client-secret", null, "sample-refresh-token-alice");
    api.setBaseURL(server.getUrl() + "2.0/");
    api.setBaseUploadURL(server.getUrl() + "api/2.0/");
    api.setTokenURL(server.getUrl() + "oauth2/token");
    return api;
  }
}
