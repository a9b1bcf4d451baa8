/*
 * Access by index; valid indices run from 0 to length() minus 1.
 */
package app.messenger;

/**
 * A sequence of bytes read by index, e.g. for escaping them as text.
 */
interface ByteSource {
    int length();

    byte byteAt(int index);
}
