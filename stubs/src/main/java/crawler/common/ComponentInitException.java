// Stand-in for the crawler host's API (the host cannot be had here): only the members this project calls.
package crawler.common;

public class ComponentInitException extends Exception {
  public ComponentInitException(String message) {
    super(message);
  }

  public ComponentInitException(String message, Throwable cause) {
    super(message, cause);
  }
}
