// Stand-in for the Bukkit API: the player typed a command, which has not run yet.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerCommandPreprocessEvent extends PlayerEvent {
    private final String message;

    public PlayerCommandPreprocessEvent(Player player, String message) {
        super(player);
        this.message = message;
    }

    /** The typed line, with its slash. */
    public String getMessage() { return message; }
}
