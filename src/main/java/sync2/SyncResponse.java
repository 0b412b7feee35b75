/*
 * Result of one sync pass: counts of updated, inserted, deleted and skipped rows, a hasMore flag,
 * and affected ids as a list and as a set. Counts start at 0 and hasMore at false. ids and idSet
 * stay null until set.
 */
package sync2;

import java.util.ArrayList;
import java.util.Set;

public class SyncResponse {
    private int updated;
    /**
     * True when the server has more data beyond this pass.
     */
    private boolean hasMore;
    private int deleted;
    private int inserted;

    private int skipped;

    /**
     * ids and idSet are set separately, and nothing keeps them in step.
     */
    private ArrayList<Integer> ids;
    private Set<Integer> idSet;

    public int getUpdated() {
        return updated;
    }

    public Set<Integer> getIdSet() {
        return idSet;
    }

    public int getInserted() {
        return inserted;
    }

    public int getDeleted() {
        return deleted;
    }

    public ArrayList<Integer> getIds() {
        return ids;
    }

    public boolean isHasMore() {
        return hasMore;
    }

    public void setUpdated(int updated) {
        this.updated = updated;
    }

    /**
     * Stores the caller's set itself rather than a copy.
     */
    public void setIdSet(Set<Integer> idSet) {
        this.idSet = idSet;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public void setInserted(int inserted) {
        this.inserted = inserted;
    }

    public void setSkipped(int skipped) {
        this.skipped = skipped;
    }

    public void setDeleted(int deleted) {
        this.deleted = deleted;
    }

    public void setIds(ArrayList<Integer> ids) {
        this.ids = ids;
    }
}
