// Stand-in for Paper's API: chat colours, each printed as its legacy § code.
package org.bukkit;

public enum ChatColor {
    GOLD('6'), GREEN('a'), AQUA('b'), RED('c'), YELLOW('e'), RESET('r');

    private final char code;

    ChatColor(char code) { this.code = code; }

    @Override
    public String toString() { return "§" + code; }
}
