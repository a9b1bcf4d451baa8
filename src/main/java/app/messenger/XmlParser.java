package app.messenger;

/**
 * A parser for one kind of server packet, registered on a session under the packet's leading
 * tag. It is the session's ResponseParser under the name the packet classes use.
 */
public interface XmlParser<T> extends ResponseParser<T> {
}
