package app.messenger;

/**
 * The part every Places answer has: its status and, on failure, the error message.
 */
public final class ResponseHeader extends BaseCommand {
    public ResponseHeader(CommandContext status, String errorMessage) {
        super(status, errorMessage);
    }
}
