/*
 * Pairs a command name with its source context, both fixed at construction.
 */
package app.messenger;

public class BaseCommand
{
    public final CommandContext source;
    public final String name;

    public BaseCommand(CommandContext ctx, String cmd)
    {
        source = ctx;
        name = cmd;
    }
}
