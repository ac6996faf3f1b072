package crawler.common.filesystem.impl;

/**
 * An enterprise user whose own items the prefetch index crawls.
 */
public class BoxPrefetchUser implements BoxPrefetchObject {
  /**
   * Immutable: only an id and a login, fixed at construction.
   */
  private final String id;
  private final String login;

  public BoxPrefetchUser(String id, String login) {
    this.id = id;
    this.login = login;
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public String getLogin() {
    return login;
  }
}
