package crawler.common.filesystem.impl;

import com.box.sdk.BoxAPIConnection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one Box API connection per datasource id, so the security filter authenticates once per
 * datasource.
 */
public class BoxApiConnectionHolder {
  /**
   * The map is static and concurrent: one map for the whole JVM, shared by jobs on several
   * threads. Neither key nor value may be null.
   */
  private static final Map<String, BoxAPIConnection> CONNECTIONS = new ConcurrentHashMap<>();

  public static BoxAPIConnection getBoxApiConnection(String datasourceId) {
    // Returns null when no connection was added for the id.
    return CONNECTIONS.get(datasourceId);
  }

  public static void addBoxApiConnection(String datasourceId, BoxAPIConnection api) {
    // A later connection for the same id replaces the earlier one.
    CONNECTIONS.put(datasourceId, api);
  }
}
