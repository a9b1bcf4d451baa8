/*
 * Protobuf list of Integer that adds a fluent setValue returning IntHolder.
 */
package app.messenger;

public interface IntHolder extends com.google.protobuf.Internal.ProtobufList<Integer> {

    public abstract IntHolder setValue(int value);

}
