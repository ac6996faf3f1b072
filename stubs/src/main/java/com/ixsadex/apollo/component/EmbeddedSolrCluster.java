// Stand-in for the crawler host's API (the host cannot be had here): only the members this project calls.
package com.ixsadex.apollo.component;

import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer;
import org.apache.solr.core.CoreContainer;

/**
 * The host's search cluster: each collection is a core of one embedded Solr under a folder of the
 * host's state, made from the plain configset in stubs/src/main/resources/solr-configset.
 */
public class EmbeddedSolrCluster implements SolrClientFactory, SearchClusterComponent, CollectionManager {
  private final Path home;
  private final Map<String, SolrClient> clients = new ConcurrentHashMap<>();
  private CoreContainer cores;

  public EmbeddedSolrCluster(Path home) {
    this.home = home.toAbsolutePath();
  }

  private synchronized CoreContainer cores() {
    if (cores == null) {
      try {
        Files.createDirectories(home);
        Path solrXml = home.resolve("solr.xml");
        if (!Files.exists(solrXml)) {
          Files.writeString(solrXml, "<solr/>");
        }
      } catch (IOException e) {
        throw new IllegalStateException("Cannot create the Solr home " + home, e);
      }
      cores = new CoreContainer(home, new Properties());
      cores.load();
    }
    return cores;
  }

  @Override
  public Collection getCollection(String name) throws Exception {
    if (!cores().getAllCoreNames().contains(name)) {
      throw new IllegalArgumentException("Collection '" + name + "' does not exist");
    }
    return new Collection(name, null, "default", 1, null, null);
  }

  @Override
  public SolrClient getSolrServer(String collection) {
    return clients.computeIfAbsent(collection, name -> new EmbeddedSolrServer(cores(), name));
  }

  @Override
  public synchronized Collection createSystemCollection(Collection collection, Collection.CollectionType type,
                                                        String owner, String description, List<String> features,
                                                        boolean replace, Object solrParams) throws RESTError {
    if (!replace && cores().getAllCoreNames().contains(collection.getName())) {
      return new Collection(collection.getName(), null, "default", 1, null, null);
    }
    Path instance = home.resolve(collection.getName());
    try {
      Files.createDirectories(instance.resolve("conf"));
      for (String file : new String[] {"solrconfig.xml", "schema.xml"}) {
        try (InputStream in = getClass().getResourceAsStream("/solr-configset/" + file)) {
          Files.copy(in, instance.resolve("conf").resolve(file), StandardCopyOption.REPLACE_EXISTING);
        }
      }
      cores().create(collection.getName(), instance, Collections.emptyMap(), false);
    } catch (Exception e) {
      throw new RESTError("Cannot create collection " + collection.getName(), e);
    }
    return new Collection(collection.getName(), new Date(), "default", 1, null, null);
  }

  public synchronized void shutdown() {
    if (cores != null) {
      cores.shutdown();
      cores = null;
      clients.clear();
    }
  }
}
