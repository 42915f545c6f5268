// Stand-in for Paper's API: a command that a sender can run.
package org.bukkit.command;

public abstract class Command {
    public abstract boolean execute(CommandSender sender, String label, String[] args);
}
