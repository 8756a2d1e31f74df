// Stand-in for the Bukkit API: only the members that this plug-in calls.
package org.bukkit;

public enum ChatColor {
    GREEN('a'), GRAY('7'), BOLD('l'), RESET('r');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
