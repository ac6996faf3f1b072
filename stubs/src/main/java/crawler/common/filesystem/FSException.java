// Stand-in for the crawler host's API (the host cannot be had here): only the members this project calls.
package crawler.common.filesystem;

public class FSException extends Exception {
  public FSException(String message) {
    super(message);
  }

  public FSException(String message, Throwable cause) {
    super(message, cause);
  }
}
