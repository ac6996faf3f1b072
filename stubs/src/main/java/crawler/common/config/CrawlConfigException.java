// Stand-in for the crawler host's API (the host cannot be had here): only the members this project calls.
package crawler.common.config;

/** A datasource config that fails validation, naming the failing field. */
public class CrawlConfigException extends Exception {
  private final String field;

  public CrawlConfigException(String field, String message) {
    super(message);
    this.field = field;
  }

  public String getField() {
    return field;
  }
}
