// Stand-in for a Bukkit server: a console that loads one plug-in from its plugin.yml, the way a
// server does, and routes console lines to it. It has no world and no server commands of its own.
package server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public class ConsoleServer implements Server {
    private final PrintStream out;
    private final JavaPlugin plugin;
    /** The plug-in's commands and their aliases, keyed by lowercase label. */
    private final Map<String, Command> commands = new HashMap<String, Command>();
    private final Map<String, Sender> players = new HashMap<String, Sender>();
    private final Sender console = new Sender("CONSOLE");

    /**
     * Loads and enables the plug-in at pluginPath (a jar or a classes folder), with its data
     * folder at plugins/[name]/ under workDir.
     */
    public ConsoleServer(File pluginPath, File workDir, PrintStream out) throws Exception {
        this.out = out;
        URLClassLoader loader = new URLClassLoader(new URL[] { pluginPath.toURI().toURL() }, getClass().getClassLoader());
        PluginDescriptionFile description;
        try (InputStream stream = loader.findResource("plugin.yml").openStream()) {
            description = new PluginDescriptionFile(stream);
        }
        final String name = description.getName();
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                ConsoleServer.this.out.println(String.format("[%s] %s: %s%s", name, record.getLevel(), record.getMessage(),
                        record.getThrown() == null ? "" : " (" + record.getThrown() + ")"));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        for (Map.Entry<String, Map<String, Object>> entry : description.getCommands().entrySet()) {
            Command command = new Command();
            commands.put(entry.getKey().toLowerCase(), command);
            Object aliases = entry.getValue() == null ? null : entry.getValue().get("aliases");
            for (Object alias : aliases instanceof List ? (List<?>) aliases : Arrays.asList()) {
                commands.put(alias.toString().toLowerCase(), command);
            }
        }
        plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(new File(workDir, "plugins"), name), logger);
        plugin.onEnable();
    }

    /**
     * Runs console lines until end of input or "stop", then disables the plug-in. "as [player]
     * [line]" runs the line as that player.
     */
    public void run(BufferedReader in) throws IOException {
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop");) {
            Sender sender = console;
            String[] words = line.trim().split(" +", 3);
            if (words[0].equals("as") && words.length > 1) {
                sender = players.get(words[1]);
                if (sender == null) {
                    sender = new PlayerSender(words[1]);
                    players.put(words[1], sender);
                }
                line = words.length > 2 ? words[2] : "";
            }
            if (!line.trim().isEmpty()) {
                dispatchCommand(sender, line);
            }
        }
        plugin.onDisable();
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().replaceFirst("^/", "").split(" +");
        Command command = commands.get(words[0].toLowerCase());
        if (command == null) {
            // Unlike a Bukkit server, which runs a server command it knows and reports one it does
            // not, this stub runs nothing and only echoes the line as issued by the sender before
            // returning false; the tests read these echoes as the commands an alias produced.
            out.println(String.format("%s issued server command: /%s", sender.getName(), String.join(" ", words)));
            return false;
        }
        return plugin.onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** The console: every permission. */
    private class Sender implements CommandSender {
        private final String name;

        Sender(String name) {
            this.name = name;
        }

        @Override
        public void sendMessage(String message) {
            out.println((this instanceof Player ? "[" + name + "] " : "") + message.replaceAll("\u00a7.", ""));
        }

        @Override
        public void sendMessage(String[] messages) {
            for (String message : messages) {
                sendMessage(message);
            }
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean hasPermission(String permission) {
            // Unlike Bukkit, where a sender's permissions come from op status and permission
            // defaults, this stub grants the console every permission and refuses players every
            // one.
            return !(this instanceof Player);
        }
    }

    /** A player who is not op: no permissions, full health. */
    private class PlayerSender extends Sender implements Player {
        PlayerSender(String name) {
            super(name);
        }

        @Override
        public double getHealth() {
            // Always full health, unlike a real player, whose health changes.
            return 20;
        }
    }

    public static void main(String[] args) throws Exception {
        ConsoleServer server = new ConsoleServer(new File(args[0]), new File("."), System.out);
        server.run(new BufferedReader(new InputStreamReader(System.in)));
    }
}
