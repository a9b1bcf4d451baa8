/*
 * Contract for an index-addressed object store with put, typed get or peek, remove and reset.
 */
package app.messenger;

public interface ObjectStore{
    void reset();
    <T> void put(T object);
    <T> T get(int index, Class<T> clazz);
    <T> T peek(int index, Class<T> clazz);
    void remove(int index);
}
