// Stand-in for the Bukkit API: only the members that this plug-in calls.
package org.bukkit;

import org.bukkit.command.CommandSender;

public interface Server {
    boolean dispatchCommand(CommandSender sender, String commandLine);
}
