/*
 * Carries what is needed to add one Box item: the connection, the user identity, the item info,
 * the nesting depth and the crawl mode. A fluent builder collects these, and each setter returns
 * the same builder until build copies its values into final public fields.
 */
package crawler.common.filesystem.context;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.BoxItem;

/**
 * Box add item context is a transfer object that holds all info required to add a box item.
 */
public class BoxAddItemContext {
    public final BoxAPIConnection boxAPIConnection;
    public final String userId;
    public final String login;
    public final BoxItem.Info info;
    public final int directoryNestLevel;
    public final boolean isFullCrawl;

    /**
     * This constructor is public, so a context can also be made from a Builder directly; any field
     * left unset stays null, false or -1.
     */
    public BoxAddItemContext(Builder builder) {
        this.boxAPIConnection = builder.boxAPIConnection;
        this.userId = builder.userId;
        this.login = builder.login;
        this.info = builder.info;
        this.directoryNestLevel = builder.directoryNestLevel;
        this.isFullCrawl = builder.isFullCrawl;
    }

    public static class Builder {
        private BoxAPIConnection boxAPIConnection;
        private String userId;
        private String login;
        private BoxItem.Info info;
        /**
         * The nest level defaults to -1 when withDirectoryNestLevel is never called; userId, login
         * and info default to null, and isFullCrawl to false.
         */
        private int directoryNestLevel = -1;
        private boolean isFullCrawl;

        public Builder withBoxApiConnection(BoxAPIConnection boxAPIConnection) {
            this.boxAPIConnection = boxAPIConnection;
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

        public Builder withInfo(BoxItem.Info info) {
            this.info = info;
            return this;
        }

        public Builder withDirectoryNestLevel(int directoryNestLevel) {
            this.directoryNestLevel = directoryNestLevel;
            return this;
        }

        public Builder withIsFullCrawl(boolean isFullCrawl) {
            this.isFullCrawl = isFullCrawl;
            return this;
        }

        /**
         * Each call builds a new context from the builder's current values, so one builder can
         * yield several contexts.
         */
        public BoxAddItemContext build() {
            return new BoxAddItemContext(this);
        }
    }

    public static Builder builder() {
        return new Builder();
    }
}
