// Stand-in for the crawler host's API (the host cannot be had here): only the members this project calls.
package crawler.common.container;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/** Named resources of a datasource, kept as files in a folder of the host's state. */
public class CrawlerContainer {
  private final Path folder;

  public CrawlerContainer(Path folder) {
    this.folder = folder;
  }

  /** A null name never exists. */
  public boolean resourceExists(String name) {
    return name != null && Files.isRegularFile(folder.resolve(name));
  }

  public byte[] readResource(String name) throws IOException {
    return Files.readAllBytes(folder.resolve(name));
  }

  /** Creates the resource; an existing one is replaced only when overwrite is set. */
  public void createResource(String name, byte[] bytes, boolean overwrite) throws IOException {
    if (!overwrite && resourceExists(name)) {
      throw new IOException("Resource '" + name + "' already exists");
    }
    writeResource(name, bytes);
  }

  public void writeResource(String name, byte[] bytes) throws IOException {
    Files.createDirectories(folder);
    Files.write(folder.resolve(name), bytes, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
  }
}
