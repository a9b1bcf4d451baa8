/*
 * Generic base for message builders: the typed mergeFrom4 and the two mergeFromRange variants are
 * left to subclasses, while the final MessageBuilder entry points adapt untyped or whole-array
 * input onto them and return this builder so calls can chain.
 */
package app.messenger;

public abstract class AbstractMessageBuilder<MessageType extends AbstractMessage<MessageType, BuilderType>, BuilderType extends AbstractMessageBuilder<MessageType, BuilderType>>
        implements MessageBuilder {
    protected abstract BuilderType mergeFrom4(MessageType message);

    public abstract BuilderType mergeFromRange(byte[] bArr, int i, int i2);

    public abstract BuilderType mergeFromRange(byte[] bArr, int i, int i2, ExtensionRegistry extensionRegistry);

    @Override
    public final MessageBuilder mergeFrom5(MessageLite message) {
        // The class check uses the builder's default instance, so a message of another concrete
        // type gets an IllegalArgumentException instead of failing in the cast.
        if (getDefaultInstanceForType().getClass().isInstance(message)) {
            mergeFrom4((MessageType) (AbstractMessage) message);
            return this;
        }
        throw new IllegalArgumentException("mergeFrom(MessageLite) can only merge messages of the same type.");
    }

    @Override
    public final MessageBuilder mergeFrom2(byte[] bArr, ExtensionRegistry extensionRegistry) {
        mergeFromRange(bArr, 0, bArr.length, extensionRegistry);
        return this;
    }

    @Override
    public final MessageBuilder mergeFrom3(byte[] bArr) {
        mergeFromRange(bArr, 0, bArr.length);
        return this;
    }
}
