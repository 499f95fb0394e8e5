// Stand-in for the game server: one world, the players online, the plug-in it loaded with its
// commands, events and scheduler. It prints what the plug-in does to each player.
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final File root;
    private final PrintStream out;
    private final World world = new World("world");
    private final List<Player> players = new ArrayList<>();
    /** The last connection of each player, whose inventories the next one keeps. */
    private final Map<UUID, Player> lastConnection = new HashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private PluginManager pluginManager = new PluginManager();
    private BukkitScheduler scheduler = new BukkitScheduler();
    private JavaPlugin plugin;

    /** The console holds every permission; what it is sent is printed. */
    public final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) { print("console", message); }

        @Override
        public boolean hasPermission(String permission) { return true; }
    };

    /** A server whose plug-ins keep their data under root/plugins, printing to out. */
    public Server(File root, PrintStream out) {
        this.root = root;
        this.out = out;
        Bukkit.setServer(this);
    }

    /** Loads the plug-in that plugin.yml names, registers its commands and aliases, and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin load(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(root, "plugins/" + name));
        ((Map<String, Map<String, Object>>) description.get("commands")).forEach((label, entry) -> {
            PluginCommand command = new PluginCommand(label);
            commands.put(label, command);
            for (Object alias : (List<Object>) entry.getOrDefault("aliases", List.of())) {
                commands.put(alias.toString(), command);
            }
        });
        plugin.onEnable();
        return plugin;
    }

    /** A client connects from an address; null when AsyncPlayerPreLoginEvent refuses it. */
    public Player join(String name, String address) throws UnknownHostException {
        // As on an offline-mode server, the unique id comes from the name.
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        InetAddress ip = InetAddress.getByName(address);
        AsyncPlayerPreLoginEvent login = pluginManager.callEvent(new AsyncPlayerPreLoginEvent(ip, id));
        if (login.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            print(name, "refused: " + login.getKickMessage());
            return null;
        }
        Player old = getPlayerExact(name);
        if (old != null) old.kickPlayer("You logged in from another location");
        Player player = new Player(this, name, id, new InetSocketAddress(ip, 0), world.getSpawnLocation(),
                lastConnection.get(id));
        lastConnection.put(id, player);
        players.add(player);
        print(name, "joined from " + address);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** The player leaves: PlayerQuitEvent fires, then the player is no longer online. */
    public void quit(Player player) {
        if (!players.contains(player)) return;
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player);
        print(player.getName(), "left");
    }

    /** The player types: a line that starts with / is a command, any other is chat that every player sees. */
    public void chat(Player player, String text) {
        if (text.startsWith("/")) {
            PlayerCommandPreprocessEvent command = new PlayerCommandPreprocessEvent(player, text);
            if (act(player, "command", command)) dispatch(player, command.getMessage().substring(1));
        } else if (act(player, "chat", new AsyncPlayerChatEvent(player))) {
            for (Player other : players) other.sendMessage("<" + player.getName() + "> " + text);
        }
    }

    /** The player moves to x, y, z, unless PlayerMoveEvent is cancelled. */
    public boolean move(Player player, double x, double y, double z) {
        Location from = player.getLocation();
        Location to = new Location(from.getWorld(), x, y, z, from.getYaw(), from.getPitch());
        if (!act(player, "move", new PlayerMoveEvent(player, to))) return false;
        player.setLocation(to);
        return true;
    }

    /** Fires the event of the player's action; a cancelled one is reported and is not done. */
    public boolean act(Player player, String action, Event event) {
        if (!pluginManager.callEvent(event).isCancelled()) return true;
        print(player.getName(), action + " cancelled");
        return false;
    }

    /** Runs a command line, without its slash, for the sender; false when no command has that name or alias. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command: " + words[0]);
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** One server tick. */
    public void tick() {
        scheduler.tick();
    }

    /** Disables the plug-in; its listeners and tasks are dropped, as a server does. */
    public void stop() {
        if (plugin != null) plugin.onDisable();
        pluginManager = new PluginManager();
        scheduler = new BukkitScheduler();
    }

    /** Prints a line of what happens to someone, without colour codes. */
    public void print(String who, String text) {
        out.println("[" + who + "] " + text.replaceAll("§.", ""));
    }

    public List<Player> getOnlinePlayers() { return List.copyOf(players); }

    public World getWorld(String name) { return world.getName().equals(name) ? world : null; }

    public Player getPlayer(UUID id) {
        return players.stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public Player getPlayerExact(String name) {
        return players.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public PluginCommand getPluginCommand(String name) { return commands.get(name); }

    public PluginManager getPluginManager() { return pluginManager; }

    public BukkitScheduler getScheduler() { return scheduler; }
}
