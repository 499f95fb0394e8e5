// Stand-in for the Bukkit API: static access to the one stand-in server.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }

    public static void setServer(Server server) { Bukkit.server = server; }

    public static Collection<Player> getOnlinePlayers() { return server.getOnlinePlayers(); }

    public static World getWorld(String name) { return server.getWorld(name); }

    public static Player getPlayer(UUID id) { return server.getPlayer(id); }

    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }

    public static BukkitScheduler getScheduler() { return server.getScheduler(); }

    /** Folia's global scheduler; here it runs on the same tick as the Bukkit scheduler. */
    public static GlobalRegionScheduler getGlobalRegionScheduler() { return new GlobalRegionScheduler(); }
}
