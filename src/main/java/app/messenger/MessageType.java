/*
 * Final BaseMessageType that only passes its string value to the parent constructor.
 */
package app.messenger;

public final class MessageType extends BaseMessageType {
    public MessageType(String value) {
        super(value);
    }
}
