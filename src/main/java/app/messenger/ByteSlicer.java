/*
 * Single-method contract: takes a byte array, a read offset and a size, and returns bytes.
 */
package app.messenger;

interface ByteSlicer {
    byte[] apply(byte[] data, int readOffset, int size);
}
