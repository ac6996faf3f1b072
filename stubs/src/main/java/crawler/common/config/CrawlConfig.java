// Stand-in for the crawler host's API (the host cannot be had here): only the members this project calls.
package crawler.common.config;

import com.google.inject.Injector;
import com.ixsadex.connectors.anda.type.FSAndaType;
import com.ixsadex.connectors.common.models.Checkpoint;
import com.ixsadex.connectors.models.JobStatus;

import crawler.common.container.CrawlerContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A datasource's flat properties ("f.fs.apiKey", "startLinks", ...), with its type, container,
 * checkpoint, crawl state and the host's injector. Components read it through views on a key.
 */
public class CrawlConfig {

  /** A property prefix, such as "f" for the fetcher or "f.fs" for its file system. */
  public static class Key {
    private final String name;

    public Key(String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }

    @Override
    public String toString() {
      return name;
    }
  }

  private final Map<String, Object> properties;
  private final FSAndaType type;
  private final CrawlerContainer container;
  private Checkpoint checkpoint;
  private Map<String, Object> checkpointParams;
  private JobStatus.State crawlState = JobStatus.State.RUNNING;
  private Injector injector;

  public CrawlConfig(Map<String, Object> properties, FSAndaType type, CrawlerContainer container) {
    this.properties = properties;
    this.type = type;
    this.container = container;
  }

  public Key getFetcherConfigKey() {
    return new Key("f");
  }

  public List<Key> getEmitterConfigKeys() {
    return Collections.singletonList(new Key("e"));
  }

  /** The entries under "key.name." with that prefix cut. */
  public Map<String, ?> getMap(Key key, String name) {
    return entries(key.getName() + "." + name + ".");
  }

  private Map<String, Object> entries(String prefix) {
    Map<String, Object> map = new LinkedHashMap<>();
    properties.forEach((k, v) -> {
      if (k.startsWith(prefix)) {
        map.put(k.substring(prefix.length()), v);
      }
    });
    return map;
  }

  public String getGlobalString(String name) {
    Object value = properties.get(name);
    return value == null ? null : value.toString();
  }

  public FSAndaType getType() {
    return type;
  }

  public Checkpoint getCheckpoint() {
    return checkpoint;
  }

  public void setCheckpoint(Checkpoint checkpoint) {
    this.checkpoint = checkpoint;
  }

  /** The params to keep as the datasource's checkpoint after this crawl. */
  public Map<String, Object> getCheckpointParams() {
    return checkpointParams;
  }

  public void setCheckpointParams(Map<String, Object> checkpointParams) {
    this.checkpointParams = checkpointParams;
  }

  public JobStatus.State getCrawlState() {
    return crawlState;
  }

  public void setCrawlState(JobStatus.State crawlState) {
    this.crawlState = crawlState;
  }

  public Injector getInjector() {
    return injector;
  }

  public void setInjector(Injector injector) {
    this.injector = injector;
  }

  static String[] toStringArray(Object value, String[] dflt) {
    if (value == null) {
      return dflt;
    }
    if (value instanceof String[]) {
      return (String[]) value;
    }
    if (value instanceof List) {
      List<String> list = new ArrayList<>();
      ((List<?>) value).forEach(v -> list.add(String.valueOf(v)));
      return list.toArray(new String[0]);
    }
    return new String[] {value.toString()};
  }

  static boolean toBoolean(Object value) {
    return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString());
  }

  /** The properties under one key: "name" reads "key.name"; global reads take the plain name. */
  public class View {
    private final Key key;

    public View(Key key) {
      this.key = key;
    }

    public Key getKey() {
      return key;
    }

    public Object get(String name) {
      return properties.get(key.getName() + "." + name);
    }

    public boolean hasProperty(String name) {
      return get(name) != null;
    }

    public String getString(String name) {
      Object value = get(name);
      return value == null ? null : value.toString();
    }

    public String[] getStringArray(String name, String[] dflt) {
      return toStringArray(get(name), dflt);
    }

    public Integer getInteger(String name) {
      Object value = get(name);
      if (value == null) {
        return null;
      }
      return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
    }

    public Integer getInteger(String name, int dflt) {
      Integer value = getInteger(name);
      return value == null ? dflt : value;
    }

    public boolean getBoolean(String name) {
      return toBoolean(get(name));
    }

    public Map<String, Object> getMap(String sub) {
      return entries(key.getName() + "." + sub + ".");
    }

    public Object getGlobal(String name) {
      return properties.get(name);
    }

    public boolean getGlobalBoolean(String name) {
      return toBoolean(getGlobal(name));
    }

    public String[] getGlobalStringArray(String name) {
      return getGlobalStringArray(name, null);
    }

    public String[] getGlobalStringArray(String name, String[] dflt) {
      return toStringArray(getGlobal(name), dflt);
    }

    public CrawlerContainer getContainer() {
      return container;
    }

    public CrawlConfig getFullConfig() {
      return CrawlConfig.this;
    }
  }
}
