/*
 * Protobuf message-or-builder contract that adds input and output builders, flags, a ByteString
 * result and a CodedOutputStream setter.
 */
package app.messenger;

public interface FieldValue extends com.google.protobuf.MessageLiteOrBuilder {
    com.google.protobuf.MessageLite.Builder getInput();
    int getFlags();
    com.google.protobuf.ByteString getResult();
    void setListener(com.google.protobuf.CodedOutputStream l);
    com.google.protobuf.MessageLite.Builder getOutput();
}
