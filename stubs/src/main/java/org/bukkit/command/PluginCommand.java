/* Stand-in of the Bukkit API, not the real one: only the members that the plug-in calls. */
package org.bukkit.command;

/**
 * A command declared in a plug-in's plugin.yml, run by the executor that the plug-in sets. With no
 * tab completer of its own, an executor that is a {@link TabCompleter} completes it.
 */
public class PluginCommand extends Command {
    /**
     * Null until it is set; in Bukkit it starts out as the owning plug-in.
     */
    private CommandExecutor executor;

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }
}
