/*
 * Stand-in of a Bukkit server, not the real one: it loads plugins/*.jar, hands them server-list
 * pings and console lines, and prints every message they send, so that a plug-in can be run here.
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Console lines: "ping", "complete &lt;command line&gt;", "player &lt;line&gt;" (a player without
 * permissions), "stop", and any other line as a command from the console.
 */
public class Server {
    private static final Logger LOGGER = Logger.getLogger("Server");

    private final File folder;
    private final PrintStream out;
    private final Properties properties = new Properties();
    private final PluginManager pluginManager = new PluginManager();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final CommandSender console;
    private final CommandSender player;

    /**
     * A server in this folder, writing server.properties there if it is missing.
     */
    public Server(File folder, PrintStream out) throws IOException {
        this.folder = folder;
        this.out = out;
        console = sender(true);
        player = sender(false);
        File file = new File(folder, "server.properties");
        if (!file.exists()) {
            properties.setProperty("motd", "A Minecraft Server");
            try (OutputStream stream = new FileOutputStream(file)) {
                properties.store(stream, "Minecraft server properties");
            }
        }
        try (InputStream stream = new FileInputStream(file)) {
            properties.load(stream);
        }
    }

    public static void main(String[] args) throws IOException {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        Server server = new Server(new File("."),
                new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) {
            Arrays.sort(jars);
            for (File jar : jars) {
                server.load(jar);
            }
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!server.run(line)) {
                return;
            }
        }
        server.run("stop");
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    /**
     * Loads the plug-in in a jar or classes folder from its plugin.yml and enables it; an
     * exception from it is logged.
     */
    public void load(File jar) {
        try {
            URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
            Map<String, Object> description;
            try (InputStream stream = loader.findResource("plugin.yml").openStream()) {
                description = new Yaml().load(stream);
            }
            String name = String.valueOf(description.get("name"));
            Map<String, PluginCommand> own = new HashMap<>();
            if (description.get("commands") instanceof Map<?, ?> declared) {
                declared.keySet().forEach(command -> own.put(String.valueOf(command).toLowerCase(), new PluginCommand()));
            }
            // A command name declared by two plug-ins goes to the later one here; Bukkit keeps the
            // first and reaches the other through the plug-in name as a prefix.
            commands.putAll(own);
            JavaPlugin plugin = (JavaPlugin) loader.loadClass(String.valueOf(description.get("main")))
                    .getDeclaredConstructor().newInstance();
            plugin.init(this, name, new File(folder, "plugins/" + name), own);
            plugin.onEnable();
            plugins.add(plugin);
        } catch (Exception | LinkageError e) {
            LOGGER.log(Level.SEVERE, "Could not load " + jar, e);
        }
    }

    /**
     * Runs one console line; false once the server has stopped.
     */
    public boolean run(String line) {
        if (line.equals("stop")) {
            // Plug-ins are disabled here in load order and their listeners stay registered; Bukkit
            // disables them in reverse order, unregisters their listeners and cancels their tasks.
            for (JavaPlugin plugin : plugins) {
                plugin.onDisable();
            }
            plugins.clear();
            return false;
        }
        CommandSender sender = line.startsWith("player ") ? player : console;
        line = sender == player ? line.substring("player ".length()) : line;
        if (line.equals("ping")) {
            ServerListPingEvent event = new ServerListPingEvent(properties.getProperty("motd", ""));
            pluginManager.callEvent(event);
            out.println(event.getMotd());
            return true;
        }
        boolean complete = line.startsWith("complete ");
        String[] words = line.substring(complete ? "complete ".length() : 0).replaceFirst("^/", "")
                .split(" ", complete ? -1 : 0);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (complete) {
            if (command != null && command.getExecutor() instanceof TabCompleter completer) {
                completer.onTabComplete(sender, command, words[0], args).forEach(out::println);
            }
        } else if (command == null) {
            if (!line.isBlank()) {
                out.println("Unknown command.");
            }
        } else {
            try {
                // The returned boolean is ignored, and no permission from plugin.yml is checked;
                // Bukkit checks the declared permission first and sends the usage message when
                // onCommand returns false.
                command.getExecutor().onCommand(sender, command, words[0], args);
            } catch (RuntimeException e) {
                sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
                LOGGER.log(Level.SEVERE, "Command " + line + " failed", e);
            }
        }
        return true;
    }

    private CommandSender sender(boolean console) {
        return new CommandSender() {
            @Override
            public boolean hasPermission(String permission) {
                return console;
            }

            @Override
            public void sendMessage(String message) {
                out.println(message);
            }
        };
    }
}
