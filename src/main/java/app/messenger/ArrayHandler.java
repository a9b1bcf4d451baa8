/*
 * Declares operations for counting, indexing, describing and allocating arrays of T.
 */
package app.messenger;

interface ArrayHandler<T>
{
    int count();

    int indexOf(T obj);

    String describe();

    T newArray(int n);
}
