/*
 * Holds a list of PairHolder items and whether more items exist. Equality and hashing compare both
 * fields, and a null list equals only another null list.
 */
package app.messenger;

import java.util.List;

public final class ListState {
    public final boolean hasMore;
    public final List<PairHolder> items;

    public ListState(boolean hasMore, List<PairHolder> items) {
        this.hasMore = hasMore;
        this.items = items;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof ListState)) {
            return false;
        } else {
            ListState other = (ListState)obj;
            if (this.hasMore != other.hasMore) {
                return false;
            } else {
                List ownItems = this.items;
                List otherItems = other.items;
                if (ownItems != null) {
                    if (!ownItems.equals(otherItems)) {
                        return false;
                    }
                } else if (otherItems != null) {
                    return false;
                }

                return true;
            }
        }
    }

    public int hashCode() {
        int result = this.hasMore ? 1 : 0;
        result = result * 31;
        List list = this.items;
        // With hasMore true and null items this gives 1 × 31 + 0 = 31, and with hasMore false it
        // gives 0 plus the list's own hash.
        return result + (list != null ? list.hashCode() : 0);
    }
}
