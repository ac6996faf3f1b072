/*
 * Contract for prefetched items that expose an id and a login.
 */
package crawler.common.filesystem.model;

public interface BoxPrefetchObject {

  String getId();

  String getLogin();
}
