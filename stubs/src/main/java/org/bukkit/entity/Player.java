// Stand-in for the Bukkit API: a connected player. What the server does to the player is printed.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.PlayerInventory;

public class Player extends Entity implements CommandSender {
    private final Server server;
    private final String name;
    private final UUID id;
    private final InetSocketAddress address;
    private final PlayerInventory inventory;
    private final Inventory enderChest;
    private Location location;
    private boolean op;

    /** A connection of the player; it keeps the inventories of the one before, as a server keeps them. */
    public Player(Server server, String name, UUID id, InetSocketAddress address, Location location, Player before) {
        this.server = server;
        this.name = name;
        this.id = id;
        this.address = address;
        this.location = location;
        this.inventory = before != null ? before.inventory : new PlayerInventory();
        this.enderChest = before != null ? before.enderChest : new Inventory(27);
    }

    public UUID getUniqueId() { return id; }

    public String getName() { return name; }

    public InetSocketAddress getAddress() { return address; }

    public boolean isOnline() { return server.getOnlinePlayers().contains(this); }

    /** An operator holds the permissions that plug-ins give to operators. */
    @Override
    public boolean hasPermission(String permission) { return op; }

    /**
     * This flag alone decides every hasPermission check; in Bukkit a permission can also default
     * to everyone or be granted without operator status.
     */
    public void setOp(boolean op) { this.op = op; }

    @Override
    public void sendMessage(String message) { server.print(name, message); }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        server.print(name, title.isEmpty() && subtitle.isEmpty() ? "title cleared" : "title: " + title + " | " + subtitle);
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // Location, volume and pitch are ignored.
        server.print(name, "sound: " + sound);
    }

    public void kickPlayer(String message) {
        if (!isOnline()) return;
        server.print(name, "kicked: " + message);
        server.quit(this);
    }

    public Location getLocation() { return location.clone(); }

    public void setLocation(Location location) { this.location = location.clone(); }

    public World getWorld() { return location.getWorld(); }

    /**
     * This teleport always succeeds and fires no event, whereas Bukkit's can return false when,
     * for instance, a plug-in cancels the teleport event.
     */
    public boolean teleport(Location to) {
        server.print(name, "teleported to " + to);
        location = to.clone();
        return true;
    }

    /** Folia's teleport: done on the player's next tick. */
    public CompletableFuture<Boolean> teleportAsync(Location to) {
        CompletableFuture<Boolean> done = new CompletableFuture<>();
        getScheduler().run(null, task -> done.complete(teleport(to)), null);
        return done;
    }

    /** Folia's scheduler for this player. */
    public EntityScheduler getScheduler() { return new EntityScheduler(this); }

    public PlayerInventory getInventory() { return inventory; }

    public Inventory getEnderChest() { return enderChest; }
}
