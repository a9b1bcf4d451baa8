/*
 * A map sorted by key that keeps up to smallCapacity entries in a sorted list and sends larger
 * keys to a TreeMap overflow. Lookups binary-search the list first and then fall back to the
 * overflow. Inserting into a full list moves the list's largest entry into the overflow, and
 * removing from the list pulls the overflow's smallest entry back. Together these keep every list
 * key below every overflow key. After makeImmutable, every mutator throws
 * UnsupportedOperationException.
 */
package app.messenger;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

class MapHolder<K extends Comparable<K>, V> extends AbstractMap {
   /**
    * Starts as an immutable empty list and is replaced by an ArrayList on the first insert.
    */
   List<ArrayEntry> smallEntries;
   /**
    * An empty map until ensureOverflow swaps in a TreeMap.
    */
   Map<K, V> overflow;
   /**
    * A descending view of the same TreeMap, so changes to the overflow show up here without
    * copying.
    */
   Map<K, V> descendingOverflow;
   private final int smallCapacity;
   private volatile EntrySet entrySetView;
   private volatile SortedEntrySet sortedEntries;
   private boolean immutable;

   static <FieldDescriptorType extends SortableItem<FieldDescriptorType>> MapHolder<FieldDescriptorType, Object> create(int capacity) {
      return new ReleasingMapList(capacity);
   }

   MapHolder(int capacity) {
      this.smallCapacity = capacity;
      this.smallEntries = Collections.emptyList();
      this.overflow = Collections.emptyMap();
      this.descendingOverflow = Collections.emptyMap();
   }

   final void checkMutable() {
      if(this.immutable) {
         throw new UnsupportedOperationException();
      }
   }

   private SortedMap<K, V> ensureOverflow() {
      this.checkMutable();
      if(this.overflow.isEmpty() && !(this.overflow instanceof TreeMap)) {
         this.overflow = new TreeMap();
         this.descendingOverflow = ((TreeMap)this.overflow).descendingMap();
      }

      return (SortedMap)this.overflow;
   }

   public final Iterable<Entry<K, V>> entries() {
      // Yields only the overflow entries; the list part is read through entryAt and smallSize.
      return (Iterable)(this.overflow.isEmpty()?EmptyIterables.emptyIterable():this.overflow.entrySet());
   }

   public void makeImmutable() {
      if(!this.immutable) {
         // Unmodifiable wrappers keep reads working while they block writes through these views.
         this.overflow = (Map)(this.overflow.isEmpty()?Collections.emptyMap():Collections.unmodifiableMap(this.overflow));
         this.descendingOverflow = (Map)(this.descendingOverflow.isEmpty()?Collections.emptyMap():Collections.unmodifiableMap(this.descendingOverflow));
         this.immutable = true;
      }
   }

   public final int smallSize() {
      return this.smallEntries.size();
   }

   final Set<Entry<K, V>> entrySetImpl() {
      if(this.sortedEntries == null) {
         this.sortedEntries = new SortedEntrySet(this);
      }

      return this.sortedEntries;
   }

   public void clear() {
      this.checkMutable();
      if(!this.smallEntries.isEmpty()) {
         this.smallEntries.clear();
      }
      // Cleared in place, so the TreeMap and its descending view stay linked.
      if(!this.overflow.isEmpty()) {
         this.overflow.clear();
      }

   }

   public boolean containsKey(Object key) {
      // A key that is not Comparable throws ClassCastException at this cast.
      Comparable comparableKey = (Comparable)key;
      return this.findIndex((K) comparableKey) >= 0 || this.overflow.containsKey(comparableKey);
   }

   public Set<Entry<K, V>> entrySet() {
      if(this.entrySetView == null) {
         this.entrySetView = new EntrySet(this);
      }

      return this.entrySetView;
   }

   public boolean equals(Object o) {
      if(this == o) {
         return true;
      } else if(!(o instanceof MapHolder)) {
         return super.equals(o);
      } else {
         MapHolder other = (MapHolder)o;
         int size = this.size();
         if(size != other.size()) {
            return false;
         } else {
            int smallSize = this.smallSize();
            if(smallSize != other.smallSize()) {
               // List sizes can differ when capacities differ, so the entries are compared as
               // sets.
               return this.entrySet().equals(other.entrySet());
            } else {
               // With equal list sizes, list entries are compared pair by pair in key order. The
               // overflow maps are compared only if the map holds more than the list. For example,
               // a size of 5 with 3 list entries gives three pair checks and then one map
               // comparison.
               for(int i = 0; i < smallSize; ++i) {
                  if(!this.entryAt(i).equals(other.entryAt(i))) {
                     return false;
                  }
               }

               return smallSize != size?this.overflow.equals(other.overflow):true;
            }
         }
      }
   }

   public V get(Object key) {
      Comparable comparableKey = (Comparable)key;
      int index = this.findIndex((K) comparableKey);
      return index >= 0?(V) this.smallEntries.get(index).getValue():this.overflow.get(comparableKey);
   }

   public int hashCode() {
      // Sums the hashes of the list entries and adds the overflow map's hash, which is itself a
      // sum of entry hashes, as in the Map.hashCode rule.
      int sum = 0;
      int smallSize = this.smallSize();

      int i;
      for(i = 0; i < smallSize; ++i) {
         sum += this.smallEntries.get(i).hashCode();
      }

      if(this.overflow.size() > 0) {
         sum += this.overflow.hashCode();
      }

      return sum;
   }

   public Object put(Object key, Object value) {
      return this.insert((K) (Comparable)key, (V) value);
   }

   public V remove(Object key) {
      this.checkMutable();
      Comparable comparableKey = (Comparable)key;
      int index = this.findIndex((K) comparableKey);
      // A hit in the list goes through removeAt so the list is refilled. An empty overflow returns
      // null without touching the map.
      return index >= 0?this.removeAt(index):(this.overflow.isEmpty()?null:this.overflow.remove(comparableKey));
   }

   public int size() {
      return this.smallEntries.size() + this.overflow.size();
   }

   final V removeAt(int index) {
      this.checkMutable();
      Object removed = this.smallEntries.remove(index).getValue();
      if(!this.overflow.isEmpty()) {
         // The overflow's first entry is its smallest key, so appending it keeps the list sorted.
         // For example, with capacity 3, list [1,2,3] and overflow {4,5}, removing 2 leaves
         // [1,3,4] and {5}.
         Iterator iterator = this.ensureOverflow().entrySet().iterator();
         this.smallEntries.add(new ArrayEntry(this, (Entry)iterator.next()));
         iterator.remove();
      }

      return (V) removed;
   }

   public final boolean isImmutable() {
      return this.immutable;
   }

   public final Entry<K, V> entryAt(int index) {
      return this.smallEntries.get(index);
   }

   public final V insert(K key, V value) {
      this.checkMutable();
      int i = this.findIndex(key);
      if(i >= 0) {
         // The key is already present, so its value is replaced in place and the old value
         // returned.
         return (V) this.smallEntries.get(i).setValue(value);
      } else {
         this.checkMutable();
         if(this.smallEntries.isEmpty() && !(this.smallEntries instanceof ArrayList)) {
            this.smallEntries = new ArrayList(this.smallCapacity);
         }

         // i1 is the insertion point. With capacity 3 and list [10,20,30], key 40 gives findIndex
         // -4 and i1 3, so it goes to the overflow. Key 15 gives i1 1: 30 moves to the overflow
         // and the list becomes [10,15,20].
         int i1 = -(i + 1);
         if(i1 >= this.smallCapacity) {
            return (V) this.ensureOverflow().put(key, value);
         } else {
            if(this.smallEntries.size() == this.smallCapacity) {
               ArrayEntry lastEntry = this.smallEntries.remove(this.smallCapacity - 1);
               ((SortedMap) this.ensureOverflow()).put(lastEntry.getKey(), lastEntry.getValue());
            }

            this.smallEntries.add(i1, new ArrayEntry(this, key, value));
            // The key was not in the overflow either, because it sorts below the list's largest
            // key; so there is no old value to return.
            return null;
         }
      }
   }

   // Returns the index of key in smallEntries, or -(insertion point + 1) if absent
   private int findIndex(K key) {
      // Checks the last entry first, so inserting keys in rising order costs one comparison. A key
      // above the last entry returns -(size+1).
      int high = this.smallEntries.size() - 1;
      if(high >= 0) {
         int cmp = key.compareTo((K) this.smallEntries.get(high).getKey());
         if(cmp > 0) {
            return -(high + 2);
         }

         if(cmp == 0) {
            return high;
         }
      }

      int low = 0;
      while(low <= high) {
         int mid = (low + high) / 2;
         int cmp1 = key.compareTo((K) this.smallEntries.get(mid).getKey());
         if(cmp1 < 0) {
            high = mid - 1;
         } else {
            if(cmp1 <= 0) {
               return mid;
            }

            low = mid + 1;
         }
      }

      // The result is negative and encodes the insertion point low. For example, -1 means insert
      // at 0, which is also the result for an empty list.
      return -(low + 1);
   }
}
