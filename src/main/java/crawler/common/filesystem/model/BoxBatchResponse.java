/*
 * Immutable result of a batch: the Box API responses, a string-to-depth map, a retry flag with the
 * folders to retry, and the inherited user id and login, filled through a chained builder.
 */
package crawler.common.filesystem.model;

import com.box.sdk.BoxAPIResponse;

import java.util.List;
import java.util.Map;

/**
 * Box crawler Batch
 */
public class BoxBatchResponse extends BoxBaseBatch {

  public final List<BoxAPIResponse> responses;
  public final Map<String, Integer> parentDepths;
  public final boolean shouldRetry;
  public final List<String> foldersToRetry;

  /**
   * Package-private, so code outside this package must use builder() and build().
   */
  BoxBatchResponse(Builder builder) {
    super(builder);
    this.responses = builder.responses;
    this.parentDepths = builder.parentDepths;
    this.shouldRetry = builder.shouldRetry;
    this.foldersToRetry = builder.folders;
  }

  public static class Builder extends BoxBaseBatch.Builder<Builder> {

    private List<BoxAPIResponse> responses;
    private Map<String, Integer> parentDepths;
    private boolean shouldRetry;
    private List<String> folders;

    public Builder withResponses(List<BoxAPIResponse> responses) {
      this.responses = responses;
      return this;
    }

    public Builder withParentDepths(Map<String, Integer> parentDepths) {
      this.parentDepths = parentDepths;
      return this;
    }

    /**
     * The list is stored only when shouldRetry is true, so withRetry(false, list) leaves
     * foldersToRetry null unless an earlier withRetry(true, ...) set it.
     */
    public Builder withRetry(boolean shouldRetry, List<String> folders) {
      this.shouldRetry = shouldRetry;
      if (shouldRetry) {
        this.folders = folders;
      }

      return this;
    }

    public BoxBatchResponse build() {
      return new BoxBatchResponse(this);
    }
  }

  public static Builder builder() {
    return new Builder();
  }
}
