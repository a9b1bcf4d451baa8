/*
 * Routes each message to the Java or native dispatcher based on the report type in its header.
 */
package app.messenger;

class MessageRouter implements MessageHandler {

    private final JavaDispatcher javaDispatcher;
    private final NativeDispatcher nativeDispatcher;

    public MessageRouter(
            JavaDispatcher javaDispatcher, NativeDispatcher nativeDispatcher) {
        this.javaDispatcher = javaDispatcher;
        this.nativeDispatcher = nativeDispatcher;
    }

    @Override
    public boolean handle(Message2 message) {
        // True means a dispatcher took the message. Any other report type is not dispatched and
        // yields false.
        switch (message.header.getReportType()) {
            case JAVA:
                javaDispatcher.dispatch(message);
                return true;
            case NATIVE:
                nativeDispatcher.dispatch(message);
                return true;
            default:
                return false;
        }
    }

}
