// Stand-in for the crawler host's API (the host cannot be had here): only the members this project calls.
package crawler.common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a fetch gives the host: a document (data and metadata), a delete (no data, a delete-by
 * field), or a status message (a directory, a skipped item), each with the links to follow next.
 */
public class Content {
  private final String id;
  private final String message;
  private final byte[] data;
  private final Map<String, String> links = new LinkedHashMap<>();
  private final Map<String, Object> metadata = new LinkedHashMap<>();
  private String signature;
  private String deleteByField;

  public Content(String id, long lastModified, String message) {
    this(id, lastModified, message, null);
  }

  public Content(String id, long lastModified, byte[] data) {
    this(id, lastModified, null, data);
  }

  private Content(String id, long lastModified, String message, byte[] data) {
    this.id = id;
    this.message = message;
    this.data = data;
  }

  /** Adds a link to follow, with the signature it is to be fetched with (may be null). */
  public void addLinkMap(String link, String signature) {
    links.put(link, signature);
  }

  public Map<String, String> getLinks() {
    return links;
  }

  public void addMetadata(String name, Object value) {
    metadata.put(name, value);
  }

  public Map<String, Object> getMetadata() {
    return metadata;
  }

  public String getId() {
    return id;
  }

  public String getMessage() {
    return message;
  }

  public byte[] getData() {
    return data;
  }

  public String getSignature() {
    return signature;
  }

  public void setSignature(String signature) {
    this.signature = signature;
  }

  public String getDeleteByField() {
    return deleteByField;
  }

  public void setDeleteByField(String deleteByField) {
    this.deleteByField = deleteByField;
  }
}
