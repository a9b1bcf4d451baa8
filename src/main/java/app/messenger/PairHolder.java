/*
 * Holds two Item values as an immutable pair with value equality. equals compares first with first
 * and second with second, counting two nulls as equal, and hashCode combines both hashes so that
 * equal pairs hash alike.
 */
package app.messenger;

public final class PairHolder {
        public final Item first;
        public final Item second;

        public PairHolder(Item item, Item item2) {
            this.first = item;
            this.second = item2;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof PairHolder)) {
                return false;
            }
            PairHolder adapterPair = (PairHolder) obj;
            Item item = this.first;
            // Order matters: (a, b) equals (b, a) only when a and b are themselves equal.
            if (item == null ? adapterPair.first != null : !item.equals(adapterPair.first)) {
                return false;
            }
            Item item2 = this.second;
            return item2 == null ? adapterPair.second == null : item2.equals(adapterPair.second);
        }

        @Override
        public int hashCode() {
            Item item = this.first;
            // A null element counts as hash 0. For example, hashes 2 and 5 give 2 * 31 + 5 = 67,
            // while swapping them gives 5 * 31 + 2 = 157.
            int hashCode = (item == null ? 0 : item.hashCode()) * 31;
            Item item2 = this.second;
            int hashCode2 = hashCode + (item2 == null ? 0 : item2.hashCode());
            return hashCode2;
        }
    }
