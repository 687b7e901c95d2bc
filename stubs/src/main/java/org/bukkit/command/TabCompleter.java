/* Stand-in of the Bukkit API, not the real one: only the members that the plug-in calls. */
package org.bukkit.command;

import java.util.List;

/**
 * Suggests the word being typed; the last argument is the partial word.
 */
public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
