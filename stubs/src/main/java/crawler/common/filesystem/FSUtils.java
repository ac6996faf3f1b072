// Stand-in for the crawler host's API (the host cannot be had here): only the members this project calls.
package crawler.common.filesystem;

public class FSUtils {
  /** Throws when the file system's open state differs from the expected one. */
  public static void checkOpen(FS fs, boolean expectOpen) throws FSException {
    if (fs.isOpen() != expectOpen) {
      throw new FSException("File system is " + (expectOpen ? "not open" : "already open"));
    }
  }
}
