// Stand-in for the Bukkit API: a client asks to join, before the player exists.
package org.bukkit.event.player;

import java.net.InetAddress;
import java.util.UUID;

import org.bukkit.event.Event;

public class AsyncPlayerPreLoginEvent extends Event {
    /**
     * Bukkit also has KICK_FULL, KICK_BANNED and KICK_WHITELIST results, but only two exist here.
     */
    public enum Result { ALLOWED, KICK_OTHER }

    private final InetAddress address;
    private final UUID id;
    private Result result = Result.ALLOWED;
    private String kickMessage = "";

    public AsyncPlayerPreLoginEvent(InetAddress address, UUID id) {
        this.address = address;
        this.id = id;
    }

    public InetAddress getAddress() { return address; }

    public UUID getUniqueId() { return id; }

    public void disallow(Result result, String message) {
        this.result = result;
        this.kickMessage = message;
    }

    public Result getLoginResult() { return result; }

    public String getKickMessage() { return kickMessage; }
}
