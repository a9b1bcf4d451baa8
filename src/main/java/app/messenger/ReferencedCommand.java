/*
 * Named command within a command context that also carries a fixed ProductDetails target in a
 * public final field.
 */
package app.messenger;

public final class ReferencedCommand extends BaseCommand {
    public final ProductDetails target;

    public ReferencedCommand(CommandContext context, String name, ProductDetails target) {
        super(context, name);
        this.target = target;
    }
}
