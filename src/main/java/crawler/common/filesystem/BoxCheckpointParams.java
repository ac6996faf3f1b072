/*
 * String keys for checkpoint map entries; processEventsPage in BoxFS stores the last stream
 * position under LAST_STREAM_POSITION.
 */
package crawler.common.filesystem;

public class BoxCheckpointParams {

    public static final String START_TIME = "start_time";
    public static final String LAST_STREAM_POSITION = "last_stream_position";
    public static final String RECRAWL_TYPE = "recrawl_type";
    public static final String FINISHED = "finished";
}
