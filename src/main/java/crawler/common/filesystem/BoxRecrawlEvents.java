/*
 * Carries one page of events: the recrawl signatures to emit as links, and the stream position
 * where the page ended. BoxFS compares that position with the one it requested to decide whether
 * another page follows.
 */
package crawler.common.filesystem;

import java.util.ArrayList;
import java.util.List;

public class BoxRecrawlEvents {

    private List<BoxRecrawlSignature> boxRecrawlSignatures;
    private String lastStreamPosition;

    /**
     * The list starts empty, so a page without events yields no item links; lastStreamPosition
     * stays null until it is set.
     */
    public BoxRecrawlEvents() {
        boxRecrawlSignatures = new ArrayList<>();
    }

    public List<BoxRecrawlSignature> getBoxRecrawlSignatures() {
        return boxRecrawlSignatures;
    }

    public void setBoxRecrawlSignatures(List<BoxRecrawlSignature> boxRecrawlSignatures) {
        this.boxRecrawlSignatures = boxRecrawlSignatures;
    }

    public String getLastStreamPosition() {
        return lastStreamPosition;
    }

    public void setLastStreamPosition(String lastStreamPosition) {
        this.lastStreamPosition = lastStreamPosition;
    }
}
