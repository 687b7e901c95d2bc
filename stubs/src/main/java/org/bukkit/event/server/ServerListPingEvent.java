/* Stand-in of the Bukkit API, not the real one: only the members that the plug-in calls. */
package org.bukkit.event.server;

/**
 * A client asks for the server-list entry; the MOTD it is shown can be changed.
 */
public class ServerListPingEvent {
    private String motd;

    public ServerListPingEvent(String motd) {
        this.motd = motd;
    }

    public String getMotd() {
        return motd;
    }

    public void setMotd(String motd) {
        this.motd = motd;
    }
}
