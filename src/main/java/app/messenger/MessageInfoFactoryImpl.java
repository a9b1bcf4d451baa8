/*
 * Supplies protobuf-lite message metadata: supports accepts any GeneratedMessageLite subclass, and
 * create asks that class's default instance to build its MessageInfo. One eagerly created instance
 * is shared through getInstance.
 */
package app.messenger;

final class MessageInfoFactoryImpl implements MessageInfoFactory {
    private static final MessageInfoFactoryImpl INSTANCE = new MessageInfoFactoryImpl();

    private MessageInfoFactoryImpl() {
    }

    /**
     * Returns the singleton instance of {@link MessageInfoFactoryImpl}.
     */
    public static MessageInfoFactoryImpl getInstance() {
        return INSTANCE;
    }

    @Override
    public final boolean supports(Class<?> clazz) {
        return GeneratedMessageLite.class.isAssignableFrom(clazz);
    }

    @Override
    public final MessageInfo create(Class<?> clazz) {
        // Callers are expected to check supports first; any other class fails here with
        // IllegalArgumentException naming the class.
        if (!GeneratedMessageLite.class.isAssignableFrom(clazz)) {
            String value = String.valueOf(clazz.getName());
            throw new IllegalArgumentException(value.length() != 0 ? "Unsupported message type: ".concat(value) : new String("Unsupported message type: "));
        }

        try {
            // asSubclass narrows the type so getDefaultInstance can be called; the default
            // instance's dynamicMethod with BUILD_MESSAGE_INFO returns the metadata object, which
            // is cast to MessageInfo.
            Class<? extends GeneratedMessageLite> asSubclass = clazz.asSubclass(GeneratedMessageLite.class);

            return (MessageInfo) GeneratedMessageLite.getDefaultInstance(asSubclass).dynamicMethod(GeneratedMessageLite.MethodToInvoke.BUILD_MESSAGE_INFO, null, null);
        } catch (Exception e) {
            String value2 = String.valueOf(clazz.getName());

            throw new RuntimeException(value2.length() != 0 ? "Unable to get message info for ".concat(value2) : new String("Unable to get message info for "), e);
        }
    }
}
