/* Stand-in of the Bukkit API, not the real one: only the members that the plug-in calls. */
package org.bukkit.event;

/**
 * Marks a class whose {@link EventHandler} methods the plugin manager may call.
 */
public interface Listener {
}
