/*
 * Turns /motd subcommands into calls on the plugin and reports each result to the sender, while
 * tab completion offers matching subcommands, the true/false values, or every current index. Both
 * entry points check the motdchanger.admin permission before anything else. Index text is parsed
 * and range-checked here before delegating, so the sender gets a readable error. Every path of
 * onCommand returns true, so the server never shows the command's registered usage text.
 */
package com.example.motdchanger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * Command handler for the /motd command
 */
public class MOTDCommand implements CommandExecutor, TabCompleter {

    /**
     * The plugin whose MOTD list and settings every subcommand reads or changes; getMotdList
     * returns the plugin's own list, so sizes read here follow additions and removals.
     */
    private final MOTDChanger plugin;

    public MOTDCommand(MOTDChanger plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Check permission
        if (!sender.hasPermission("motdchanger.admin")) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
            return true;
        }

        if (args.length == 0) {
            showHelp(sender);
            return true;
        }

        // Lowercasing lets "LIST" or "List" match; an unknown subcommand falls through to the help
        // text rather than an error.
        switch (args[0].toLowerCase()) {
            case "list":
                listMotds(sender);
                break;
            case "current":
                showCurrentMotd(sender);
                break;
            case "set":
                if (args.length < 2) {
                    sender.sendMessage(ChatColor.RED + "Usage: /motd set <index>");
                    return true;
                }
                setMotd(sender, args[1]);
                break;
            case "add":
                if (args.length < 2) {
                    sender.sendMessage(ChatColor.RED + "Usage: /motd add <motd text>");
                    return true;
                }
                // Rebuilds the MOTD from every word after "add": args ["add", "&6Hello", "world"]
                // become "&6Hello world".
                addMotd(sender, String.join(" ", Arrays.copyOfRange(args, 1, args.length)));
                break;
            case "remove":
                if (args.length < 2) {
                    sender.sendMessage(ChatColor.RED + "Usage: /motd remove <index>");
                    return true;
                }
                removeMotd(sender, args[1]);
                break;
            case "random":
                if (args.length < 2) {
                    sender.sendMessage(ChatColor.RED + "Usage: /motd random <true|false>");
                    return true;
                }
                setRandomMode(sender, args[1]);
                break;
            case "reload":
                reloadConfig(sender);
                break;
            default:
                showHelp(sender);
                break;
        }
        return true;
    }

    private void showHelp(CommandSender sender) {
        sender.sendMessage(ChatColor.GOLD + "===== MOTDChanger Commands =====");
        sender.sendMessage(ChatColor.YELLOW + "/motd list " + ChatColor.WHITE + "- List all available MOTDs");
        sender.sendMessage(ChatColor.YELLOW + "/motd current " + ChatColor.WHITE + "- Show the current MOTD");
        sender.sendMessage(ChatColor.YELLOW + "/motd set <index> " + ChatColor.WHITE + "- Set the current MOTD by index");
        sender.sendMessage(ChatColor.YELLOW + "/motd add <text> " + ChatColor.WHITE + "- Add a new MOTD");
        sender.sendMessage(ChatColor.YELLOW + "/motd remove <index> " + ChatColor.WHITE + "- Remove an MOTD by index");
        sender.sendMessage(ChatColor.YELLOW + "/motd random <true|false> " + ChatColor.WHITE + "- Enable/disable random mode");
        sender.sendMessage(ChatColor.YELLOW + "/motd reload " + ChatColor.WHITE + "- Reload configuration");
    }

    private void listMotds(CommandSender sender) {
        List<String> motds = plugin.getMotdList();
        if (motds.isEmpty()) {
            sender.sendMessage(ChatColor.RED + "No MOTDs configured.");
            return;
        }

        sender.sendMessage(ChatColor.GOLD + "===== Available MOTDs =====");
        for (int i = 0; i < motds.size(); i++) {
            sender.sendMessage(ChatColor.YELLOW + "" + i + ": " + motds.get(i));
        }
    }

    private void showCurrentMotd(CommandSender sender) {
        String motd = plugin.getCurrentMotd();
        if (motd == null) {
            sender.sendMessage(ChatColor.RED + "No MOTDs configured.");
            return;
        }
        sender.sendMessage(ChatColor.GOLD + "Current MOTD: " + motd);
    }

    private void setMotd(CommandSender sender, String indexStr) {
        try {
            int index = Integer.parseInt(indexStr);
            List<String> motds = plugin.getMotdList();
            
            // Checked here so the sender sees an error, since plugin.setCurrentMotd does nothing
            // for an out-of-range index. With 3 MOTDs, index 3 or -1 is rejected.
            if (index < 0 || index >= motds.size()) {
                sender.sendMessage(ChatColor.RED + "Invalid index. Use /motd list to see available MOTDs.");
                return;
            }
            
            plugin.setCurrentMotd(index);
            // setCurrentMotd does not change the list, so motds.get(index) is the entry just made
            // current.
            sender.sendMessage(ChatColor.GREEN + "MOTD set to: " + motds.get(index));
        } catch (NumberFormatException e) {
            sender.sendMessage(ChatColor.RED + "Invalid index. Please provide a number.");
        }
    }
    
    private void addMotd(CommandSender sender, String motd) {
        plugin.addMotd(motd);
        // The echo translates '&' codes itself for display; the plugin stores its own translated
        // copy.
        sender.sendMessage(ChatColor.GREEN + "New MOTD added: " + ChatColor.translateAlternateColorCodes('&', motd));
    }
    
    private void removeMotd(CommandSender sender, String indexStr) {
        try {
            int index = Integer.parseInt(indexStr);
            // The plugin returns false for an out-of-range index, which becomes the invalid-index
            // message; a non-number never reaches it.
            if (plugin.removeMotd(index)) {
                sender.sendMessage(ChatColor.GREEN + "MOTD removed successfully.");
            } else {
                sender.sendMessage(ChatColor.RED + "Invalid index. Use /motd list to see available MOTDs.");
            }
        } catch (NumberFormatException e) {
            sender.sendMessage(ChatColor.RED + "Invalid index. Please provide a number.");
        }
    }
    
    private void setRandomMode(CommandSender sender, String mode) {
        boolean randomMode;
        
        // yes/on and no/off are accepted as aliases in any case, though tab completion offers only
        // true and false.
        if (mode.equalsIgnoreCase("true") || mode.equalsIgnoreCase("yes") || mode.equalsIgnoreCase("on")) {
            randomMode = true;
        } else if (mode.equalsIgnoreCase("false") || mode.equalsIgnoreCase("no") || mode.equalsIgnoreCase("off")) {
            randomMode = false;
        } else {
            sender.sendMessage(ChatColor.RED + "Invalid value. Use 'true' or 'false'.");
            return;
        }
        
        plugin.setRandomMode(randomMode);
        sender.sendMessage(ChatColor.GREEN + "Random mode " + (randomMode ? "enabled" : "disabled") + ".");
    }

    private void reloadConfig(CommandSender sender) {
        // Reloading stops and restarts rotation and resets the current index to 0 when it no
        // longer fits the reloaded list.
        plugin.reloadMotdConfig();
        sender.sendMessage(ChatColor.GREEN + "Configuration reloaded successfully.");
    }
    
    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String alias, String[] args) {
        // An empty list, rather than null, gives no suggestions instead of the server's default
        // player-name suggestions.
        if (!sender.hasPermission("motdchanger.admin")) {
            return new ArrayList<>();
        }
        
        if (args.length == 1) {
            String partial = args[0].toLowerCase();
            List<String> commands = Arrays.asList("list", "current", "set", "add", "remove", "random", "reload");
            // Prefix match against the lowercased partial word: "r" yields remove, random and
            // reload.
            return commands.stream()
                    .filter(c -> c.startsWith(partial))
                    .collect(Collectors.toList());
        } else if (args.length == 2) {
            String subCommand = args[0].toLowerCase();
            
            if (subCommand.equals("random")) {
                String partial = args[1].toLowerCase();
                List<String> options = Arrays.asList("true", "false");
                return options.stream()
                        .filter(o -> o.startsWith(partial))
                        .collect(Collectors.toList());
            } else if (subCommand.equals("set") || subCommand.equals("remove")) {
                // Offers every valid index from 0 to size-1 without filtering by what has been
                // typed; an empty list offers nothing.
                List<String> indices = new ArrayList<>();
                for (int i = 0; i < plugin.getMotdList().size(); i++) {
                    indices.add(String.valueOf(i));
                }
                return indices;
            }
        }
        
        // A third or later argument, or a second argument after any other subcommand such as add,
        // gets no suggestions.
        return new ArrayList<>();
    }
}
