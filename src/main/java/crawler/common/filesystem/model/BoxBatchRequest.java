/*
 * Immutable bundle of one Box API request, the folder id it concerns and a depth, plus the
 * inherited user id and login, created only through builder() and build() because the constructor
 * is private.
 */
package crawler.common.filesystem.model;

import com.box.sdk.BoxAPIRequest;

/**
 * Box crawler Batch
 */
public class BoxBatchRequest extends BoxBaseBatch {
  public final BoxAPIRequest request;
  public final String folderId;
  public final int depth;

  private BoxBatchRequest(Builder builder) {
    super(builder);
    this.request = builder.request;
    this.folderId = builder.folderId;
    this.depth = builder.depth;
  }

  public BoxAPIRequest getRequest() {
    return request;
  }

  public String getFolderId() {
    return folderId;
  }

  public int getDepth() {
    return depth;
  }

  /**
   * Passing itself as the type argument makes the inherited withUserId and withLogin return this
   * Builder, so they chain with the setters below.
   */
  public static class Builder extends BoxBaseBatch.Builder<Builder> {

    private BoxAPIRequest request;
    /**
     * Stays 0 when withDepth is never called.
     */
    private int depth;
    private String folderId; // what folder we are trying to process.  Note, folder may be null!

    public Builder withRequest(BoxAPIRequest request) {
      this.request = request;
      return this;
    }

    public Builder withDepth(int depth) {
      this.depth = depth;
      return this;
    }

    public Builder withFolderId(String folderId) {
      this.folderId = folderId;
      return this;
    }

    public BoxBatchRequest build() {
      return new BoxBatchRequest(this);
    }
  }

  public static Builder builder() {
    return new Builder();
  }
}
