/*
 * Holds the user id and login shared by batch request and response objects; its generic builder
 * casts itself to the subclass builder type, so chained setters keep subclass methods available.
 */
package crawler.common.filesystem.model;

/**
 * Box crawler Batch
 */
public class BoxBaseBatch {
  public final String userId;
  public final String login;

  public BoxBaseBatch(Builder builder) {
    this.userId = builder.userId;
    this.login = builder.login;
  }

  public String getUserId() {
    return userId;
  }

  public String getLogin() {
    return login;
  }

  public static class Builder<BUILDER> {

    private String userId;
    private String login;

    public BUILDER withUserId(String userId) {
      this.userId = userId;
      return (BUILDER) this;
    }

    public BUILDER withLogin(String login) {
      this.login = login;
      return (BUILDER) this;
    }
  }
}
