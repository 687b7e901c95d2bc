/* Stand-in of the Bukkit API, not the real one: only the members that the plug-in calls. */
package org.bukkit.command;

/**
 * Runs a command.
 */
public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
