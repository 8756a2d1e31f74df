// Stand-in for the Bukkit API: the command object that a server hands to onCommand.
package org.bukkit.command;

public class Command {
}
