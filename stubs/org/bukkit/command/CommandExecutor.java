// Stand-in for Paper's API: runs a command that a plug-in declares.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
