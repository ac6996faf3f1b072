/*
 * Kinds of recrawl signature: EVENTS_PAGE marks a page of events, and the rest are item or
 * collaboration changes.
 */
package crawler.common.filesystem;

public enum BoxRecrawlType {

    ITEM_CREATE,
    ITEM_UPLOAD,
    RENAME,
    COPY,
    EVENTS_PAGE,
    ITEM_DELETE,
    ITEM_EDIT,
    COLLABORATION_INVITE,
    COLLABORATION_REMOVE,
    COLLABORATION_ROLE_CHANGE,
    MOVE
}
