package app.messenger;

/**
 * A named command that stands for an image read from a stream.
 */
public final class ImageResource extends BaseCommand {

    public ImageResource(CommandContext context, String name) {
        super(context, name);
    }
}
