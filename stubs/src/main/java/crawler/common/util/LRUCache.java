// Stand-in for the crawler host's API (the host cannot be had here): only the members this project calls.
package crawler.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

/** A map that drops its eldest entry once it holds more than max entries. */
public class LRUCache<K, V> extends LinkedHashMap<K, V> {
  private final int max;

  public LRUCache(int max) {
    super(16, 0.75f, true);
    this.max = max;
  }

  @Override
  protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
    return size() > max;
  }
}
