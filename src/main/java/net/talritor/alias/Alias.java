/*
 * Bukkit plugin that lets each command sender store named shortcuts for command strings and replay
 * them. onEnable loads the per-sender alias map from a serialized file, then fills the commands
 * map with the built-in set, remove, list and help handlers. onCommand sends the first argument to
 * a built-in handler if one matches, otherwise to the sender's alias, substituting placeholders
 * and dispatching each semicolon-separated part. The set and remove handlers change the shared
 * aliases map and rewrite the whole file after each change. The static instance backs the log
 * helpers and is assigned only at the end of onEnable.
 */
package net.talritor.alias;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A bukkit alias plugin
 */
public class Alias extends JavaPlugin {
    /**
     * Outer key is the sender's name as returned by getName(), inner key is the lowercased alias,
     * value is the stored command text; loadFiles may replace this whole map with the deserialized
     * one.
     */
    private Map<String, Map<String, String>> aliases = new HashMap<String, Map<String, String>>();
    /**
     * Built-in subcommands by name; onCommand checks these before aliases and the set handler
     * refuses these names, so an alias can never hide a built-in.
     */
    private Map<String, CommandHandler> commands = new HashMap<String, CommandHandler>();
    /**
     * General help lines, sent when /alias has no arguments or when help is given no command name.
     */
    private String[] help = new String[] {
            String.format("%s/a can be used instead of /alias for all commands", ChatColor.GREEN),
            String.format("%s%s/alias [alias]%s%s - Executes the command associated with [alias]", ChatColor.BOLD, ChatColor.GREEN, ChatColor.RESET, ChatColor.GRAY),
            String.format("%s%s/alias set [alias] [command]%s%s - Registers an alias for [command]", ChatColor.BOLD, ChatColor.GREEN, ChatColor.RESET, ChatColor.GRAY),
            String.format("%s%s/alias remove [alias]%s%s - Removes the alias [alias]", ChatColor.BOLD, ChatColor.GREEN, ChatColor.RESET, ChatColor.GRAY),
            String.format("%s%s/alias list <player>%s%s - Lists all aliases for yourself of <player>", ChatColor.BOLD, ChatColor.GREEN, ChatColor.RESET, ChatColor.GRAY),
            String.format("%s%s/alias help <command>%s%s - Lists this help message or the help message for <command>", ChatColor.BOLD, ChatColor.GREEN, ChatColor.RESET, ChatColor.GRAY),
    };
    /**
     * Must be assigned before loadFiles or saveAliases run, since both use it directly.
     */
    private File aliasFile;

    /**
     * Stays null until onEnable finishes, so the static log helpers cannot be used before then.
     */
    private static Alias instance;

    /*
     * Loads the alias file, and sets up all the built-in commands.
     */
    @Override
    public void onEnable() {
        getLogger().log(Level.INFO, "Loading files");
        // Assigned before loadFiles because loading and the later saves both read this field.
        aliasFile = new File(getDataFolder(), "aliases.data");
        loadFiles();

        getLogger().log(Level.INFO, "Setting up commands");
        setupCommands();
        getLogger().log(Level.INFO, String.format("v%s enabled", getDescription().getVersion()));
        // Set last, so getInstance() returns null during the loading and command setup above.
        instance = this;
    }

    @Override
    public void onDisable() {
        // Nothing is saved here; each set or remove already rewrites the file.
        getLogger().log(Level.INFO, String.format("v%s disabled", getDescription().getVersion()));
    }

    /*
     * Loads the alias mappings from the file.
     */
    @SuppressWarnings("unchecked")
    private void loadFiles() {
        // The ObjectInputStream constructor reads the stream header at once, so a zero-length file
        // fails here with EOFException rather than at readObject.
        try (FileInputStream fis = new FileInputStream(aliasFile); ObjectInputStream ois = new ObjectInputStream(fis)) {
            Object read = ois.readObject();
            // Only the outer type is checked before the unchecked cast.
            if (read instanceof Map) {
                this.aliases = (Map<String, Map<String, String>>) read;
            } else {
                getLogger().log(Level.WARNING, "Did not read correct object from file, creating new alias map");
                this.aliases = new HashMap<String, Map<String, String>>();
            }
        } catch (FileNotFoundException ex) {
            // In this case aliases keeps the empty map from its field initializer.
            getLogger().log(Level.WARNING, "No alias file found, creating new one");
            getDataFolder().mkdirs();
            try {
                // The empty file created here leads to the EOFException branch on the next load.
                aliasFile.createNewFile();
            } catch (IOException ex1) {
                getLogger().log(Level.SEVERE, "Unable to create alias file", ex1);
            }
        } catch (EOFException ex) {
            getLogger().log(Level.WARNING, "Empty alias file detected, creating new alias map");
            aliases = new HashMap<String, Map<String, String>>();
        } catch (IOException ex) {
            // On these errors aliases also stays the initial empty map, and the next save writes
            // that map over the file.
            getLogger().log(Level.SEVERE, "Unable to load alias file", ex);
        } catch (ClassNotFoundException ex) {
            getLogger().log(Level.SEVERE, "Unable to load data", ex);
        }
    }

    /*
     * Saves the aliases map to the alias file
     */
    private void saveAliases() {
        try {
            // The entire map is written on every call, replacing the file contents.
            ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(aliasFile));
            oos.writeObject(aliases);
            oos.flush();
            oos.close();
        } catch (IOException ex) {
            getLogger().log(Level.SEVERE, "Unable to save alias file", ex);
        }
    }

    /*
     * Sets up the set, remove, list, and help command
     */
    private void setupCommands() {
        commands.put("set", new CommandHandler() {
            @Override
            public void onCommand(CommandSender sender, String[] args, boolean isPlayer) {
                // args here no longer contain "set", so this needs an alias name plus at least one
                // command word.
                if (args.length < 2) {
                    for (String help : getHelp()) {
                        sender.sendMessage(help);
                    }
                    return;
                }

                // Lowercased because onCommand lowercases the name it looks up; without this,
                // mixed-case aliases could never be run.
                args[0] = args[0].toLowerCase();

                if (commands.containsKey(args[0])) {
                    sender.sendMessage(String.format("%sInvalid alias name", ChatColor.GRAY));
                    return;
                }

                // The per-sender map is created lazily on the first set.
                Map<String, String> aliasesForPlayer = aliases.get(sender.getName());
                if (aliasesForPlayer == null) {
                    aliasesForPlayer = new HashMap<String, String>();
                    aliases.put(sender.getName(), aliasesForPlayer);
                }

                // Joins the command words with a leading space, e.g.
                // ["home","tp","{name}","0","64","0"] gives " tp {name} 0 64 0".
                StringBuilder commandBuilder = new StringBuilder();
                for (int i = 1; i < args.length; i++) {
                    commandBuilder.append(" ").append(args[i]);
                }

                // Drops that first space, giving "tp {name} 0 64 0"; args.length >= 2 guarantees
                // at least one appended word.
                String command = commandBuilder.substring(1);
                // put replaces any existing entry and returns the old command, which is reported
                // below.
                String oldCommand = aliasesForPlayer.put(args[0], command);

                sender.sendMessage(String.format("%sSet alias \"%s\" to \"%s\"", ChatColor.GRAY, args[0], command));
                if (oldCommand != null) {
                    sender.sendMessage(String.format("%sDeleted old entry \"%s\"", ChatColor.GRAY, oldCommand));
                }
                // Saved only after the change succeeds, so a failed validation never touches the
                // file.
                saveAliases();
            }

            @Override
            public String[] getHelp() {
                return new String[] { String.format("%s%s== Alias \"set\" command ==", ChatColor.BOLD, ChatColor.GRAY),
                                      String.format("%sSYNOPSIS: %sThis command allows you to associate a [command] with a new [alias]", ChatColor.GRAY, ChatColor.GREEN),
                                      String.format("%sUSAGE: %s/a set [alias] [command]", ChatColor.GRAY, ChatColor.GREEN),
                                      String.format("%sPERMISSIONS: %sThere are no permissions associated with this command", ChatColor.GRAY, ChatColor.GREEN) };
            }
        });

        commands.put("remove", new CommandHandler() {
            @Override
            public void onCommand(CommandSender sender, String[] args, boolean isPlayer) {
                // Only args[0] is used; extra words are ignored.
                if (args.length < 1) {
                    for (String help : getHelp()) {
                        sender.sendMessage(help);
                    }
                    return;
                }

                args[0] = args[0].toLowerCase();

                Map<String, String> aliasesForPlayer = aliases.get(sender.getName());
                // Both a missing sender map and a missing key lead to the "no alias" message.
                if (aliasesForPlayer != null && aliasesForPlayer.containsKey(args[0])) {
                    String command = aliasesForPlayer.remove(args[0]);
                    sender.sendMessage(String.format("%sRemoved mapping %s -> %s", ChatColor.GRAY, args[0], command));
                    saveAliases();
                } else {
                    sender.sendMessage(String.format("%sThere is no alias named \"%s\". Try /a list for a list of your aliases.", ChatColor.GRAY, args[0]));
                }
            }

            @Override
            public String[] getHelp() {
                return new String[] { String.format("%s%s== Alias \"remove\" command ==", ChatColor.BOLD, ChatColor.GRAY),
                                      String.format("%sSYNOPSIS: %sThis command allows you to remove an [alias]", ChatColor.GRAY, ChatColor.GREEN),
                                      String.format("%sUSAGE: %s/a remove [alias]", ChatColor.GRAY, ChatColor.GREEN),
                                      String.format("%sPERMISSIONS: %sThere are no permissions associated with this command", ChatColor.GRAY, ChatColor.GREEN) };
            }
        });

        commands.put("list", new CommandHandler() {
            @Override
            public void onCommand(CommandSender sender, String[] args, boolean isPlayer) {
                // Defaults to the sender's own aliases.
                String lookup = sender.getName();
                if (args.length >= 1) {
                    // Without the permission the message is sent and lookup stays the sender's own
                    // name, so their own aliases are still listed.
                    if (sender.hasPermission("alias.list.others")) {
                        lookup = args[0];
                    } else {
                        sender.sendMessage(String.format("%sYou are not allowed to see other player's aliases", ChatColor.GRAY));
                    }
                }

                // The lookup is by exact name, so a player name typed in different case finds
                // nothing.
                Map<String, String> aliasesForTarget = aliases.get(lookup);
                // An inner map emptied by remove is reported the same as a sender who never set an
                // alias.
                if (aliasesForTarget != null && !aliasesForTarget.isEmpty()) {
                    for (Map.Entry<String, String> entry : aliasesForTarget.entrySet()) {
                        sender.sendMessage(String.format("%s%s = %s%s", ChatColor.GRAY, entry.getKey(), ChatColor.GREEN, entry.getValue()));
                    }
                } else {
                    sender.sendMessage(String.format("%s%s has no registered aliases", ChatColor.GRAY, lookup));
                }
            }

            @Override
            public String[] getHelp() {
                return new String[] { String.format("%s%s== Alias \"list\" command ==", ChatColor.BOLD, ChatColor.GRAY),
                                      String.format("%sSYNOPSIS: %sThis command allows you to list all of your or <player>'s aliases", ChatColor.GRAY, ChatColor.GREEN),
                                      String.format("%sUSAGE: %s/a list <player>", ChatColor.GRAY, ChatColor.GREEN),
                                      String.format("%sPERMISSIONS: %salias.list.others to see other people's aliases", ChatColor.GRAY, ChatColor.GREEN) };
            }
        });

        commands.put("help", new CommandHandler() {
            @Override
            public void onCommand(CommandSender sender, String[] args, boolean isPlayer) {
                // With no argument the general help array is sent.
                if (args.length < 1) {
                    for (String helpString : help) {
                        sender.sendMessage(helpString);
                    }
                    return;
                }

                args[0] = args[0].toLowerCase();

                // Any key of commands works here, including "help" itself.
                if (commands.containsKey(args[0])) {
                    for (String help : commands.get(args[0]).getHelp()) {
                        sender.sendMessage(help);
                    }
                } else {
                    sender.sendMessage(String.format("%sUnknown command \"%s\"", ChatColor.GRAY, args[0]));
                }
            }

            @Override
            public String[] getHelp() {
                return new String[] { String.format("%s%s== Alias \"help\" command ==", ChatColor.BOLD, ChatColor.GRAY),
                                      String.format("%sSYNOPSIS: %sThis command lists the general help or the help for <command>", ChatColor.GRAY, ChatColor.GREEN),
                                      String.format("%sUSAGE: %s/a help <command>", ChatColor.GRAY, ChatColor.GREEN),
                                      String.format("%sPERMISSIONS: %sThere are no permissions associated with this command", ChatColor.GRAY, ChatColor.GREEN) };
            }
        });
    }

    /*
     * Checks the command, if it's built-in, executes that handler, otherwise checks
     * for an alias.
     *
     * @see org.bukkit.plugin.java.JavaPlugin#onCommand(org.bukkit.command.CommandSender, org.bukkit.command.Command, java.lang.String, java.lang.String[])
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // No subcommand or alias given, so the general help is sent.
        if (args.length < 1) {
            sender.sendMessage(help);
            return true;
        }

        String cmd = args[0].toLowerCase();
        // Drops the subcommand or alias name, e.g. ["home","Steve"] becomes ["Steve"].
        String[] realArgs = new String[args.length - 1];
        System.arraycopy(args, 1, realArgs, 0, realArgs.length);

        // Built-ins are checked first; the isPlayer flag is computed here for the handler.
        if (commands.containsKey(cmd)) {
            commands.get(cmd).onCommand(sender, realArgs, sender instanceof Player);
        } else if (aliases.get(sender.getName()) != null && aliases.get(sender.getName()).containsKey(cmd)) {
            // Handler not found, looking for alias
            String aliasedCommand = aliases.get(sender.getName()).get(cmd);

            // Replace {1}, {2}, ... with the given arguments, {name} with the sender's name and {health} with the sender's health
            for (int i = 0; i < realArgs.length; i++) {
                // Placeholders are 1-based: "{1}" takes realArgs[0]. Example: alias "tp {1}
                // {name}" run by Alex with args ["Steve"] gives "tp Steve Alex". Placeholders with
                // no matching argument stay as literal text, and replacements run in order, so
                // text inserted for {1} is itself scanned for {2} and later.
                aliasedCommand = aliasedCommand.replace("{" + (i + 1) + "}", realArgs[i]);
            }
            aliasedCommand = aliasedCommand.replace("{name}", sender.getName());
            // Senders that are not players, such as the console, get the fixed text "20".
            aliasedCommand = aliasedCommand.replace("{health}", (sender instanceof Player? "" + ((Player) sender).getHealth() : "20"));

            // The pattern matches a semicolon with at most one space on each side, so "say hi; say
            // bye" and "say hi;say bye" both dispatch "say hi" then "say bye", each as the same
            // sender.
            for (String subCmd : aliasedCommand.split(" ?; ?")) { // Allow to separate multiple commands with "; " or ";"
                getServer().dispatchCommand(sender, subCmd);
            }
        } else {
            sender.sendMessage(String.format("%sNo alias called \"%s\"", ChatColor.GRAY, cmd));
        }

        // Always true, so Bukkit never prints the command's usage message, even for unknown
        // aliases.
        return true;
    }

    /**
     * Gets the current instance of Alias.
     *
     * @return The current instance
     */
    public static Alias getInstance() {
        // Returns null until onEnable has finished.
        return instance;
    }

    /**
     * Logs the message using getInstance().getLogger.
     *
     * @param level The level to log at
     * @param message The message to log
     */
    public static void log(Level level, String message) {
        // Relies on getInstance() being set, so it may only be called after onEnable completes.
        getInstance().getLogger().log(level, message);
    }

    /**
     * Logs the message using getInstance().getLogger.
     *
     * @param level The level to log at
     * @param message The message to log
     * @param throwable The Throwable that caused this log entry
     */
    public static void log(Level level, String message, Throwable throwable) {
        // Same precondition as the two-argument form; the throwable is passed to the logger with
        // the message.
        getInstance().getLogger().log(level, message, throwable);
    }
}
