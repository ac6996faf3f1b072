/*
 * Immutable pair of a stream position string and an after date, built with a fluent builder;
 * either field is null if its setter is not called.
 */
package crawler.common.filesystem.model;

import java.util.Date;

public class BoxCheckpoint {

  private final String nextStreamPosition;
  private final Date after;

  private BoxCheckpoint(Builder builder) {
    this.nextStreamPosition = builder.nextStreamPosition;
    this.after = builder.after;
  }

  public String getNextStreamPosition() {
    return nextStreamPosition;
  }

  public Date getAfter() {
    return after;
  }

  public static class Builder {

    private String nextStreamPosition;
    private Date after;

    public Builder withNextStreamPosition(String nextStreamPosition) {
      this.nextStreamPosition = nextStreamPosition;
      return this;
    }

    public Builder withAfter(Date after) {
      this.after = after;
      return this;
    }

    /**
     * Each call makes a new checkpoint from the builder's current values, so one builder can yield
     * several.
     */
    public BoxCheckpoint build() {
      return new BoxCheckpoint(this);
    }
  }

  public static Builder builder() {
    return new Builder();
  }
}
