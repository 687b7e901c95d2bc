package com.example.motdchanger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main plugin class for MOTDChanger
 */
public class MOTDChanger extends JavaPlugin implements Listener {

    /**
     * Holds MOTDs with '&' codes already translated to section-sign colors. Once loadConfiguration
     * has run, it has at least one entry, because an empty config list gets a default; removeMotd
     * can empty it later.
     */
    private List<String> motdList;
    private boolean randomMode;
    private int currentIndex;
    private long rotationInterval;
    private ScheduledExecutorService scheduler;
    private String serverPropertiesPath;
    private Properties serverProperties;
    private boolean updateServerProperties;
    private Random random;

    @Override
    public void onEnable() {
        // Save default config if it doesn't exist
        saveDefaultConfig();
        
        // Load configuration
        loadConfiguration();
        
        // Register events
        getServer().getPluginManager().registerEvents(this, this);
        
        // Register command
        getCommand("motd").setExecutor(new MOTDCommand(this));
        
        // Initialize random generator
        random = new Random();
        
        // Set initial MOTD index
        if (randomMode) {
            // The list cannot be empty here because loadConfiguration adds a default, so the bound
            // passed to nextInt is at least 1.
            currentIndex = random.nextInt(motdList.size());
        } else {
            currentIndex = 0;
        }
        
        // Start rotation if interval is set
        if (rotationInterval > 0) {
            // The first rotation fires one full interval after enable, so the starting MOTD is
            // shown for that long. For example, an interval of 300 means the first change comes
            // five minutes in.
            startRotation();
        }
        
        getLogger().info("MOTDChanger has been enabled successfully!");
    }

    @Override
    public void onDisable() {
        if (scheduler != null) {
            // After shutdown the periodic rotation task is not run again.
            scheduler.shutdown();
        }
        getLogger().info("MOTDChanger has been disabled.");
    }
    
    /**
     * Load configuration from config.yml
     */
    public void loadConfiguration() {
        FileConfiguration config = getConfig();
        
        // Load MOTD list
        motdList = new ArrayList<>();
        List<String> configMotdList = config.getStringList("motds");
        for (String motd : configMotdList) {
            // Codes are translated once on load, and the ping handler sends the stored string
            // unchanged.
            motdList.add(ChatColor.translateAlternateColorCodes('&', motd));
        }
        
        // If list is empty, add a default MOTD
        if (motdList.isEmpty()) {
            motdList.add(ChatColor.GOLD + "A Minecraft Server" + ChatColor.GRAY + " | " + ChatColor.GREEN + "Custom MOTD!");
            getLogger().warning("No MOTDs found in configuration. Using default MOTD.");
        }
        
        // Load other settings
        randomMode = config.getBoolean("random-mode", false);
        // An interval of zero or less turns rotation off; otherwise it is read as seconds.
        rotationInterval = config.getLong("rotation-interval", 0);
        updateServerProperties = config.getBoolean("update-server-properties", false);

        // Load server.properties path if needed
        if (updateServerProperties) {
            serverPropertiesPath = config.getString("server-properties-path", "server.properties");
            // An empty path falls back to the default name, resolved against the process working
            // directory.
            if (serverPropertiesPath.isEmpty()) {
                serverPropertiesPath = "server.properties";
            }
            
            File serverPropertiesFile = new File(serverPropertiesPath);
            // Write access is checked up front because every rotation rewrites this file. Without
            // it the feature is turned off for this load instead of failing on each tick.
            if (serverPropertiesFile.exists() && serverPropertiesFile.canWrite()) {
                serverProperties = new Properties();
                try (FileInputStream in = new FileInputStream(serverPropertiesFile)) {
                    serverProperties.load(in);
                } catch (IOException e) {
                    getLogger().log(Level.SEVERE, "Error reading server.properties", e);
                    // Clearing the flag stops every later write, so a partly read file is never
                    // stored back.
                    updateServerProperties = false;
                }
            } else {
                getLogger().warning("Cannot access server.properties file. Disabling server.properties updates.");
                updateServerProperties = false;
            }
        }
    }

    /**
     * Start the MOTD rotation
     */
    private void startRotation() {
        scheduler = Executors.newSingleThreadScheduledExecutor();
        // This task runs on its own executor thread, not the server main thread.
        scheduler.scheduleAtFixedRate(() -> {
            // Nothing to rotate while the list is empty
            if (motdList.isEmpty()) {
                return;
            }
            if (randomMode) {
                // Get a random index different from the current one
                int newIndex;
                // Re-roll until the index changes. The size > 1 check stops an endless loop when
                // only one MOTD exists. For example, with 3 entries and current 1, the result is 0
                // or 2.
                do {
                    newIndex = random.nextInt(motdList.size());
                } while (motdList.size() > 1 && newIndex == currentIndex);
                currentIndex = newIndex;
            } else {
                // Move to next MOTD in the list
                currentIndex = (currentIndex + 1) % motdList.size();
            }
            
            // Update server.properties if enabled
            String newMotd = motdList.get(currentIndex);
            if (updateServerProperties) {
                updateServerPropertiesMOTD(newMotd);
            }
            
            getLogger().info("MOTD rotated to: " + ChatColor.stripColor(newMotd));
        }, rotationInterval, rotationInterval, TimeUnit.SECONDS);
    }
    
    /**
     * Update the MOTD in server.properties
     */
    private synchronized void updateServerPropertiesMOTD(String motd) {
        if (serverProperties == null) {
            return;
        }
        
        // Strip color codes for server.properties
        String plainMotd = ChatColor.stripColor(motd);
        serverProperties.setProperty("motd", plainMotd);
        
        try (FileOutputStream out = new FileOutputStream(serverPropertiesPath)) {
            // Every key is rewritten from the copy loaded in loadConfiguration, so changes made to
            // the file after that load are overwritten.
            serverProperties.store(out, "Updated by MOTDChanger plugin");
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Error writing to server.properties", e);
        }
    }

    /**
     * Handle server ping event to set the MOTD
     */
    @EventHandler
    public void onServerPing(ServerListPingEvent event) {
        // Set the MOTD for the current server ping
        if (!motdList.isEmpty()) {
            // Reads whatever index the rotation, a command or a reload last set.
            event.setMotd(motdList.get(currentIndex));
        }
    }

    /**
     * Get list of available MOTDs
     */
    public List<String> getMotdList() {
        // Returns the live list, so callers see later adds and removes.
        return motdList;
    }
    
    /**
     * Check if random mode is enabled
     */
    public boolean isRandomMode() {
        return randomMode;
    }
    
    /**
     * Set random mode
     */
    public void setRandomMode(boolean randomMode) {
        this.randomMode = randomMode;
        // Saved so the choice survives a reload; it first applies at the next rotation tick.
        getConfig().set("random-mode", randomMode);
        saveConfig();
    }

    /**
     * Set the current MOTD index
     */
    public void setCurrentMotd(int index) {
        // Out-of-range indices are ignored without any message. The rotation timer is not
        // restarted, so the next tick may come sooner than a full interval.
        if (index >= 0 && index < motdList.size()) {
            currentIndex = index;
            String newMotd = motdList.get(currentIndex);
            
            // Update server.properties if enabled
            if (updateServerProperties) {
                updateServerPropertiesMOTD(newMotd);
            }
        }
    }

    /**
     * Reload the MOTD configuration
     */
    public void reloadMotdConfig() {
        // The file must be re-read before loadConfiguration, and the old scheduler must be stopped
        // before a new one starts, so only one rotation task ever runs.
        reloadConfig();
        if (scheduler != null) {
            scheduler.shutdown();
            scheduler = null;
        }
        loadConfiguration();
        
        // Keep the current index inside the reloaded list
        if (currentIndex >= motdList.size()) {
            // Handles a list that shrank on reload. For example, index 4 with 3 entries resets to
            // 0.
            currentIndex = 0;
        }
        
        // Restart rotation if interval is set
        if (rotationInterval > 0) {
            startRotation();
        }
    }

    /**
     * Get the current MOTD, or null when the list is empty
     */
    public String getCurrentMotd() {
        return motdList.isEmpty() ? null : motdList.get(currentIndex);
    }
    
    /**
     * Add a new MOTD to the list
     */
    public void addMotd(String motd) {
        // The list keeps the translated form and the config gets the '&' form, matching what
        // loadConfiguration expects.
        String coloredMotd = ChatColor.translateAlternateColorCodes('&', motd);
        motdList.add(coloredMotd);
        
        // Save to config
        List<String> configMotds = new ArrayList<>();
        for (String m : motdList) {
            // Convert back to ampersand format for config
            configMotds.add(m.replace('§', '&'));
        }
        getConfig().set("motds", configMotds);
        saveConfig();
    }
    
    /**
     * Remove an MOTD from the list
     */
    public boolean removeMotd(int index) {
        if (index >= 0 && index < motdList.size()) {
            motdList.remove(index);
            
            // Save to config
            List<String> configMotds = new ArrayList<>();
            for (String m : motdList) {
                configMotds.add(m.replace('§', '&'));
            }
            getConfig().set("motds", configMotds);
            saveConfig();
            
            // Adjust current index if needed
            if (index < currentIndex) {
                // The current entry moved down by one, so the index follows it.
                currentIndex--;
            }
            if (currentIndex >= motdList.size()) {
                // Clamp to the last entry. For example, removing entry 2 of 3 while it is current
                // gives 1; an emptied list gives 0.
                currentIndex = motdList.size() - 1;
                if (currentIndex < 0) {
                    currentIndex = 0;
                }
            }
            
            return true;
        }
        return false;
    }
}
