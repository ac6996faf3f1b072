/*
 * Gives the id and login of a prefetched Box object.
 */
package crawler.common.filesystem.impl;

public interface BoxPrefetchObject {
  String getId();
  String getLogin();
}
