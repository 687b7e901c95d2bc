/* Stand-in of the Bukkit API, not the real one: only the members that the plug-in calls. */
package org.bukkit.command;

/**
 * A command that the server knows.
 */
public abstract class Command {
}
