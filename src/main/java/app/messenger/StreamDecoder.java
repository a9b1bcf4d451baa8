/*
 * Contract for turning the bytes of an InputStream into one value of type T.
 */
package app.messenger;

import java.io.InputStream;

interface StreamDecoder<T> {

    T decode(InputStream inputStream);
}
