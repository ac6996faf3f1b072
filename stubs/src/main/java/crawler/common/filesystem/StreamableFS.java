// Stand-in for the crawler host's API (the host cannot be had here): only the members this project calls.
package crawler.common.filesystem;

import java.io.InputStream;
import java.io.OutputStream;

public interface StreamableFS {
  InputStream getInputStream(String filePath) throws FSException;

  OutputStream getOutputStream(String filePath) throws FSException;
}
