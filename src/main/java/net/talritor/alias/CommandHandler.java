package net.talritor.alias;

import org.bukkit.command.CommandSender;

/**
 * A built-in subcommand. The args it receives exclude the subcommand name itself.
 */
public interface CommandHandler {

    /**
     * Called when the "alias command" is executed.
     *
     * @param sender The CommandSender which executed the command
     * @param args The arguments
     * @param isPlayer If true, the sender is also a Player
     */
    public void onCommand(CommandSender sender, String[] args, boolean isPlayer);

    /**
     * Queries help about the command
     *
     * @return The help, in a String[]
     */
    public String[] getHelp();
}
