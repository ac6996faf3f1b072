/*
 * Holds the connection, stream position, time window and event-type filter that an event-log
 * provider receives; the crawling and event contexts type that provider as a Function from this
 * object to an EventLog. The private constructor copies each builder value into a final field, so
 * a built context cannot be reassigned.
 */
package crawler.common.filesystem.context.incremental;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.BoxEvent;

import java.util.Date;

public class BoxEventLogContext {

    public final BoxAPIConnection boxAPIConnection;
    public final String streamPosition;
    public final Date after;
    public final Date before;
    /**
     * The array is stored by reference, not copied, so changing the caller's array after build()
     * changes what this context holds.
     */
    public final BoxEvent.Type[] types;

    private BoxEventLogContext(Builder builder) {
        this.boxAPIConnection = builder.boxAPIConnection;
        this.streamPosition = builder.streamPosition;
        this.after = builder.after;
        this.before = builder.before;
        this.types = builder.types;
    }


    public static class Builder {

        private BoxAPIConnection boxAPIConnection;
        private String streamPosition;
        private Date after;
        private Date before;
        private BoxEvent.Type[] types;

        public Builder withBoxAPIConnection(BoxAPIConnection boxAPIConnection) {
            this.boxAPIConnection = boxAPIConnection;
            return this;
        }

        public Builder withStreamPosition(String streamPosition) {
            this.streamPosition = streamPosition;
            return this;
        }

        public Builder withAfter(Date after) {
            this.after = after;
            return this;
        }

        public Builder withBefore(Date before) {
            this.before = before;
            return this;
        }

        public Builder withTypes(BoxEvent.Type[] types) {
            this.types = types;
            return this;
        }

        /**
         * No field is checked or defaulted, so anything never set stays null and the receiving
         * provider must handle that.
         */
        public BoxEventLogContext build() {
            return new BoxEventLogContext(this);
        }
    }

    public static Builder builder() {
        return new Builder();
    }
}
