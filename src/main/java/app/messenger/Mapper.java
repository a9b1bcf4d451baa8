/*
 * A one-method conversion from a value of type F to a value of type T.
 */
package app.messenger;

/**
 * Maps a value of one type to a value of another.
 */
public interface Mapper<F, T> {
    T apply(F input);
}
