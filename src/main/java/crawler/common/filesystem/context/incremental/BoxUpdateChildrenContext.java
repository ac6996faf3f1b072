/*
 * Carries one request to update the children of a parent: the parent id, an updateFiles flag, and
 * a user id and login. It is the argument type of the updateChildren callback in
 * BoxIncrementalEventContext, and its fields are final once built.
 */
package crawler.common.filesystem.context.incremental;

public class BoxUpdateChildrenContext {

    public final String parentId;
    public final boolean updateFiles;
    public final String userId;
    public final String login;

    /**
     * Public, so it can be called directly with a Builder; builder().build() reaches the same
     * constructor.
     */
    public BoxUpdateChildrenContext(Builder builder) {
        this.parentId = builder.parentId;
        this.updateFiles = builder.updateFiles;
        this.userId = builder.userId;
        this.login = builder.login;
    }

    public static class Builder {

        private String parentId;
        /**
         * A primitive boolean, so it defaults to false and updateFiles is false unless
         * withUpdateFiles(true) is called.
         */
        private boolean updateFiles;
        private String userId;
        private String login;

        public Builder withParentId(String parentId) {
            this.parentId = parentId;
            return this;
        }

        public Builder withUpdateFiles(boolean updateFiles) {
            this.updateFiles = updateFiles;
            return this;
        }

        public Builder withUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder withLogin(String login) {
            this.login = login;
            return this;
        }

        public BoxUpdateChildrenContext build() {
            return new BoxUpdateChildrenContext(this);
        }
    }

    public static Builder builder() {
        return new Builder();
    }
}
