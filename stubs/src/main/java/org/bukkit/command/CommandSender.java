/* Stand-in of the Bukkit API, not the real one: only the members that the plug-in calls. */
package org.bukkit.command;

/**
 * The console or a player that runs a command.
 */
public interface CommandSender {
    boolean hasPermission(String permission);

    void sendMessage(String message);
}
