/*
 * Marker interface with no methods, typed by a protobuf EnumLite.
 */
package app.messenger;

public interface TypedHolder<T extends com.google.protobuf.Internal.EnumLite> {
}
