package net.talritor.alias;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import server.ConsoleServer;

/**
 * Drives the plug-in through the stand-in console server, which loads it from its plugin.yml.
 */
class AliasTest {
    /**
     * JUnit makes a new folder for each test method, so aliases saved by one run are seen by later
     * runs in the same test but never by another test.
     */
    @TempDir
    File workDir;

    /** Starts a server on workDir, types the lines at its console, stops it and returns its output. */
    private String run(String... lines) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The plug-in is loaded from target/classes, so its classes and plugin.yml must be
        // compiled there before the tests run; the stream autoflushes and uses the same UTF-8
        // charset that run decodes with.
        ConsoleServer server = new ConsoleServer(new File("target/classes"), workDir, new PrintStream(output, true, "UTF-8"));
        // End of input ends the server loop, which then calls onDisable, so every run also saves
        // and disables the plug-in.
        server.run(new BufferedReader(new StringReader(String.join("\n", lines))));
        return output.toString("UTF-8");
    }

    @Test
    void enableCreatesTheAliasFile() throws Exception {
        String output = run();
        assertTrue(new File(workDir, "plugins/Alias/aliases.data").isFile());
        assertTrue(output.contains("v1.0 enabled") && output.contains("v1.0 disabled"), output);
    }

    @Test
    void setThenRunFillsPlaceholdersAndSplitsCommands() throws Exception {
        // Arguments Alex and 5 fill {1} and {2}, {name} becomes the sender, the missing third
        // argument leaves {3} as written, and ";" yields two commands that the stub echoes because
        // neither give nor tell is a plug-in command.
        String output = run("as Steve alias set kit give {1} diamond {2}; tell {name} {3}", "as Steve alias kit Alex 5");
        assertTrue(output.contains("[Steve] Set alias \"kit\" to \"give {1} diamond {2}; tell {name} {3}\""), output);
        assertTrue(output.contains("Steve issued server command: /give Alex diamond 5\nSteve issued server command: /tell Steve {3}\n"), output);
    }

    @Test
    void shortLabelDoesTheSame() throws Exception {
        // The leading slash is stripped by the stub, "a" is the plug-in's short label, and "HOME"
        // is expected to find the alias saved as "home".
        assertTrue(run("/a set home tp 0", "/a HOME").contains("CONSOLE issued server command: /tp 0"));
    }

    @Test
    void remove() throws Exception {
        String output = run("alias set home tp 0", "alias remove home", "alias home");
        assertTrue(output.contains("Removed mapping home -> tp 0\nNo alias called \"home\""), output);
    }

    @Test
    void listOwnAndOthers() throws Exception {
        String output = run("as Steve alias set hp say {health}", "as Steve alias list", "alias list Steve", "alias list");
        // Steve's own list carries his prefix, the console's view of Steve's list has none, and
        // the console has no aliases of its own.
        assertTrue(output.contains("[Steve] hp = say {health}\nhp = say {health}\nCONSOLE has no registered aliases"), output);
    }

    @Test
    void help() throws Exception {
        String output = run("alias", "alias help remove", "alias help help");
        assertTrue(output.contains("/a can be used instead of /alias for all commands"), output);
        assertTrue(output.contains("== Alias \"remove\" command =="), output);
        assertTrue(output.contains("== Alias \"help\" command ==\nSYNOPSIS: This command lists the general help or the help for <command>"), output);
    }

    @Test
    void aliasesSurviveARestart() throws Exception {
        run("alias set home tp 0");
        assertTrue(run("alias home").contains("CONSOLE issued server command: /tp 0"));
    }

    @Test
    void setRules() throws Exception {
        // "Remove" is expected to be rejected as a name, and a set with no command is expected to
        // print the set help instead.
        String output = run("alias set Remove x", "alias set home", "alias set home tp 0", "alias set home spawn");
        assertTrue(output.contains("Invalid alias name"), output);
        assertTrue(output.contains("== Alias \"set\" command =="), output);
        assertTrue(output.contains("Set alias \"home\" to \"spawn\"\nDeleted old entry \"tp 0\""), output);
    }

    @Test
    void unknownAliases() throws Exception {
        String output = run("alias remove home", "alias home");
        assertTrue(output.contains("There is no alias named \"home\"."), output);
        assertTrue(output.contains("No alias called \"home\""), output);
    }

    @Test
    void listingOthersNeedsThePermission() throws Exception {
        String output = run("alias set home tp 0", "as Steve alias list CONSOLE", "alias list CONSOLE");
        // Stub players hold no permissions, so Steve's request for another sender's list is
        // refused and his own list is shown instead.
        assertTrue(output.contains("[Steve] You are not allowed to see other player's aliases\n[Steve] Steve has no registered aliases\nhome = tp 0"), output);
    }

    @Test
    void aliasesAreKeptPerSender() throws Exception {
        String output = run("as Steve alias set home tp 0", "alias home");
        assertTrue(output.contains("No alias called \"home\""), output);
    }

    @Test
    void healthOfConsoleAndPlayer() throws Exception {
        String output = run("alias set hp say {health}", "alias hp", "as Steve alias set hp say {health}", "as Steve alias hp");
        assertTrue(output.contains("CONSOLE issued server command: /say 20\n"), output);
        // The console is expected to give an integer 20, while the player gives the stub's double
        // health, 20.0.
        assertTrue(output.contains("Steve issued server command: /say 20.0"), output);
    }

    @Test
    void restartWithAnEmptyAliasFile() throws Exception {
        // This first run only creates the alias file, so the second run starts from an empty file
        // and must still set and run the alias.
        run();
        String output = run("alias set home tp 0", "alias home");
        assertTrue(output.contains("Empty alias file detected"), output);
        assertTrue(output.contains("CONSOLE issued server command: /tp 0"), output);
    }
}
