/*
 * Locks every joining player until they register or log in with a password, and lets a returning
 * player through without a prompt while their session is still valid. For a locked player, the
 * inventory is written to a per-player YAML file and then cleared. The player is held at a trap
 * point with a title prompt and a kick timer, and most interaction events are cancelled while
 * their UUID is missing from loggedIn. A successful /register or /login checks or stores a PBKDF2
 * hash and records the IP and a session expiry. It then hands the saved items back and sends the
 * player to their last location or to spawn. A later join from the same IP before that expiry
 * skips the lock. Per-player configs are cached in memory and saved after each change. Delayed
 * work goes through helpers that use either the Bukkit scheduler or Folia's schedulers, reached by
 * reflection.
 */
package fun.elrelin.lockIn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Level;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

/**
 * Plugin entry point, event listener and executor for all six commands at once. Shared state lives
 * in concurrent collections because chat events arrive on async threads and Folia runs regions on
 * several threads.
 */
public class LockIn extends JavaPlugin implements Listener, CommandExecutor {

    // ── Folia support flags ─────────────────────────────────────────────
    private boolean isFolia = false;
    /**
     * Handles to the global region scheduler's run and runDelayed methods, filled in by
     * detectFolia from the method name and parameter count. They stay null in Bukkit mode, where
     * the scheduler helpers never touch them.
     */
    private Method globalSchedulerRunMethod;
    private Method globalSchedulerRunDelayedMethod;
    private Method globalSchedulerRunRepeatingMethod;
    /**
     * Receiver object returned by Bukkit.getGlobalRegionScheduler, passed as the target of every
     * reflective call to the scheduler handles above.
     */
    private Object globalScheduler;
    /**
     * Player.teleportAsync(Location), used by teleportPlayer only when isFolia is true.
     */
    private Method teleportAsyncMethod;

    // ── Per-player data ────────────────────────────────────────────────
    private File playerDataFolder;
    /**
     * One FileConfiguration per UUID, loaded lazily by getPlayerConfig and edited in place by the
     * handlers. Changes reach disk only through savePlayer or savePlayerConfig. Entries are
     * dropped on quit, reload and unregister.
     */
    private final Map<UUID, FileConfiguration> playerCache = new ConcurrentHashMap<>();

    // ── Global state ───────────────────────────────────────────────────
    private Location authLocation;
    /**
     * Players allowed to act; every protection listener tests membership here. A UUID is added by
     * register, login or auto-login and removed on lock, quit and unregister.
     */
    private final Set<UUID> loggedIn = ConcurrentHashMap.newKeySet();
    /**
     * Pending kick task per locked player, holding whatever scheduleDelayed returned (a Bukkit or
     * Folia task object). It is removed and passed to cancelTask on login, register, unregister,
     * quit and disable, so a player who authenticates in time is never kicked.
     */
    private final Map<UUID, Object> timeoutTasks = new ConcurrentHashMap<>();
    /**
     * Marks a player the timeout task is about to kick, so onQuit can tell that departure from a
     * normal one; onQuit consumes the mark.
     */
    private final Set<UUID> kickedForTimeout = ConcurrentHashMap.newKeySet();
    /**
     * Point each locked player was sent to. onMove keeps the player within 0.5 blocks of it. Set
     * by the delayed task in handlePlayerAuth and cleared on quit and in teleportToSafeLocation.
     */
    private final Map<UUID, Location> trapLocations = new ConcurrentHashMap<>();

    // ── Configuration cache ────────────────────────────────────────────
    private int sessionMinutes;
    /**
     * Seconds a locked player has before being kicked; a value of 0 or below schedules no kick.
     * sessionMinutes is how long, after register or login, a rejoin from the same IP skips the
     * lock.
     */
    private int loginTimeout;
    /**
     * Already colour-translated prefix, put in front of nearly every message sent to a player or
     * sender.
     */
    private String prefix;

    @Override
    public void onEnable() {
        // Must come first: handlePlayerAuth below schedules delayed tasks, and the scheduler
        // helpers branch on isFolia.
        detectFolia();
        // saveDefaultConfig writes the bundled config.yml only when none exists yet; the values
        // are then cached in fields.
        saveDefaultConfig();
        loadConfigValues();

        // Holds one <uuid>.yml per player. Its name format is what playerFile builds and what
        // resolveUUID parses back.
        playerDataFolder = new File(getDataFolder(), "playerdata");
        if (!playerDataFolder.exists()) playerDataFolder.mkdirs();

        // If the stored world is not loaded at this point, authLocation stays null and locked
        // players are sent to their own world's spawn instead.
        loadAuthLocation();

        getServer().getPluginManager().registerEvents(this, this);

        // Every command name is routed to onCommand, which dispatches on cmd.getName().
        getCommand("register").setExecutor(this);
        getCommand("login").setExecutor(this);
        getCommand("unregister").setExecutor(this);
        getCommand("changepass").setExecutor(this);
        getCommand("setauthlocation").setExecutor(this);
        getCommand("lockin").setExecutor(this);

        // Players already online at enable go through the same check as a fresh join, but an
        // auto-logged-in one stays where they stand.
        for (Player p : Bukkit.getOnlinePlayers()) {
            handlePlayerAuth(p, false);
        }

        getLogger().info("LockIn v1.3 enabled" + (isFolia ? " (Folia mode)" : " (Bukkit mode)"));
    }

    @Override
    public void onDisable() {
        // Stops pending kicks so no timeout task fires after the plugin is gone.
        for (Object task : timeoutTasks.values()) cancelTask(task);
        timeoutTasks.clear();

        // Players still locked at shutdown have had their inventories cleared, so the stored items
        // are handed back to them here; restoreInventory also deletes the saved copy from their
        // file.
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (!loggedIn.contains(p.getUniqueId())) {
                restoreInventory(p);
            }
        }

        // Flush all cached player configs to disk
        playerCache.forEach(this::savePlayerConfig);
        // Empties the cache after the flush so a later enable starts by reading from disk.
        playerCache.clear();

        getLogger().info("LockIn v1.3 disabled");
    }

    // ══════════════════════════════════════════════════════════════════
    //  FOLIA DETECTION
    // ══════════════════════════════════════════════════════════════════

    private void detectFolia() {
        try {
            // Class.forName finds this class only on a Folia server; a ClassNotFoundException
            // means plain Bukkit mode.
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            isFolia = true;
            try {
                globalScheduler = Bukkit.class.getMethod("getGlobalRegionScheduler").invoke(null);
                for (Method m : globalScheduler.getClass().getMethods()) {
                    // The parameter counts select run(Plugin, Consumer) and runDelayed(Plugin,
                    // Consumer, long) on the global region scheduler.
                    if (m.getName().equals("run") && m.getParameterCount() == 2) {
                        globalSchedulerRunMethod = m;
                    } else if (m.getName().equals("runDelayed") && m.getParameterCount() == 3) {
                        globalSchedulerRunDelayedMethod = m;
                    } else if (m.getName().equals("runAtFixedRate") && m.getParameterCount() == 4) {
                        globalSchedulerRunRepeatingMethod = m;
                    }
                }
                teleportAsyncMethod = Player.class.getMethod("teleportAsync", Location.class);
                getLogger().info("Folia detected – using region-threaded scheduling");
            } catch (Exception e) {
                getLogger().warning("Folia detected but reflection failed: " + e.getMessage());
                // Any failed lookup drops back to Bukkit mode, so the scheduler helpers take their
                // Bukkit branch and never use the partly filled handles.
                isFolia = false;
            }
        } catch (ClassNotFoundException ignored) {
            isFolia = false;
        }
    }

    // ══════════════════════════════════════════════════════════════════
    //  CONFIG & LOCATION
    // ══════════════════════════════════════════════════════════════════

    private void loadConfigValues() {
        // If a key is missing, the defaults are a 360-minute session and a 30-second login window.
        // A reload through /lockin reload runs this again.
        sessionMinutes = getConfig().getInt("login-session-minutes", 360);
        loginTimeout   = getConfig().getInt("login-timeout", 30);
        prefix         = color(getConfig().getString("messages.prefix", "&8[&6lockIn&8] &r"));
    }

    private void loadAuthLocation() {
        // A missing section returns early and leaves authLocation unchanged. On reload, a point
        // set earlier therefore survives a config that no longer holds one.
        if (!getConfig().contains("auth-location")) return;
        try {
            String world = getConfig().getString("auth-location.world");
            double x = getConfig().getDouble("auth-location.x");
            double y = getConfig().getDouble("auth-location.y");
            double z = getConfig().getDouble("auth-location.z");
            float yaw = (float) getConfig().getDouble("auth-location.yaw");
            float pitch = (float) getConfig().getDouble("auth-location.pitch");
            // An unknown or unloaded world name gives no Location, and authLocation keeps its
            // previous value.
            World w = Bukkit.getWorld(world);
            if (w != null) authLocation = new Location(w, x, y, z, yaw, pitch);
        } catch (Exception e) {
            getLogger().warning("Failed to load auth location: " + e.getMessage());
        }
    }

    // ══════════════════════════════════════════════════════════════════
    //  PER-PLAYER CONFIG CACHING
    // ══════════════════════════════════════════════════════════════════

    private File playerFile(UUID uuid) {
        // The file name is simply the UUID's string form plus .yml, for example
        // 123e4567-e89b-12d3-a456-426614174000.yml.
        return new File(playerDataFolder, uuid + ".yml");
    }

    /**
     * Gets the player config, caching it in memory.
     * The cache is populated on first access per-session.
     */
    private FileConfiguration getPlayerConfig(UUID uuid) {
        // computeIfAbsent loads the file once per UUID. A player with no file gets an empty
        // YamlConfiguration, which reaches disk only on the first savePlayer. The entry stays
        // cached until evictPlayer, a reload or an unregister drops it.
        return playerCache.computeIfAbsent(uuid, id -> {
            File f = playerFile(id);
            return f.exists() ? YamlConfiguration.loadConfiguration(f)
                              : new YamlConfiguration();
        });
    }

    private void savePlayerConfig(UUID uuid, FileConfiguration cfg) {
        // An IOException is logged and swallowed; the in-memory config keeps its changes either
        // way.
        try {
            cfg.save(playerFile(uuid));
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Failed to save playerdata for " + uuid, e);
        }
    }

    private void savePlayer(UUID uuid) {
        // Writes only a UUID that is currently cached; a config that was already evicted is not
        // saved.
        FileConfiguration cfg = playerCache.get(uuid);
        if (cfg != null) savePlayerConfig(uuid, cfg);
    }

    /** Evict player config from the cache (call on quit). */
    private void evictPlayer(UUID uuid) {
        // Discards the entry without saving; onQuit and the handlers save beforehand where data
        // has changed.
        playerCache.remove(uuid);
    }

    // ══════════════════════════════════════════════════════════════════
    //  COMMANDS
    // ══════════════════════════════════════════════════════════════════

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Unknown names return false, which makes Bukkit print the usage text defined for the
        // command.
        switch (cmd.getName().toLowerCase()) {
            case "register", "reg"                -> { return handleRegister(sender, args); }
            case "login", "l"                     -> { return handleLogin(sender, args); }
            case "changepass"                     -> { return handleChangePass(sender, args); }
            case "unregister"                     -> { return handleUnregister(sender, args); }
            case "setauthlocation"                -> { return handleSetAuthLocation(sender); }
            case "lockin"                         -> { return handleLockIn(sender, args); }
        }
        return false;
    }

    private boolean handleRegister(CommandSender sender, String[] args) {
        if (!(sender instanceof Player p)) {
            sender.sendMessage(prefix + color(getConfig().getString("messages.only-players")));
            return true;
        }
        UUID uuid = p.getUniqueId();
        FileConfiguration cfg = getPlayerConfig(uuid);

        // The registered flag is checked before the argument count, so an already registered
        // player gets that message even with no password given.
        if (cfg.getBoolean("registered", false)) {
            p.sendMessage(prefix + color(getConfig().getString("messages.already-registered")));
            return true;
        }
        if (args.length < 1) {
            p.sendMessage(prefix + color(getConfig().getString("messages.usage.register")));
            return true;
        }

        // Each registration gets a fresh random salt, stored Base64-encoded next to the hash so
        // login can recompute the same digest.
        byte[] salt = generateSalt();
        byte[] hash = hashPassword(args[0], salt);
        cfg.set("registered", true);
        cfg.set("password.hash", Base64.getEncoder().encodeToString(hash));
        cfg.set("password.salt", Base64.getEncoder().encodeToString(salt));
        cfg.set("name", p.getName());
        cfg.set("authorized.ip", getPlayerIP(p));
        // The L suffix makes the product a long. For example, 360 minutes gives 360 * 60,000 =
        // 21,600,000 ms added to the current time. Storing the IP and expiry is what lets the next
        // join skip the lock.
        cfg.set("authorized.expiry", System.currentTimeMillis() + (sessionMinutes * 60_000L));
        // Persists the credentials before the player is unlocked, so a crash after this point
        // still leaves them registered.
        savePlayer(uuid);

        // Unlock order: join loggedIn so the listeners stop blocking, cancel the kick (cancelTask
        // ignores null), remove the long-stay title, hand the items back, then teleport out of the
        // trap.
        loggedIn.add(uuid);
        cancelTask(timeoutTasks.remove(uuid));
        clearTitle(p);
        restoreInventory(p);
        // A fresh registrant has no lastLocation, so this ends at the current world's spawn two
        // ticks later.
        teleportToSafeLocation(p);
        p.sendMessage(prefix + color(getConfig().getString("messages.register-success")));
        playSound(p, getConfig().getString("sound.success", "ENTITY_PLAYER_LEVELUP"));
        return true;
    }

    private boolean handleLogin(CommandSender sender, String[] args) {
        if (!(sender instanceof Player p)) {
            sender.sendMessage(prefix + color(getConfig().getString("messages.only-players")));
            return true;
        }
        UUID uuid = p.getUniqueId();
        // An authenticated player is stopped here before any hashing or file read.
        if (loggedIn.contains(uuid)) {
            p.sendMessage(prefix + color(getConfig().getString("messages.already-logged-in")));
            return true;
        }
        FileConfiguration cfg = getPlayerConfig(uuid);
        if (!cfg.getBoolean("registered", false)) {
            p.sendMessage(prefix + color(getConfig().getString("messages.need-register-first")));
            return true;
        }
        if (args.length < 1) {
            p.sendMessage(prefix + color(getConfig().getString("messages.usage.login")));
            return true;
        }

        // Recomputing with the stored salt and comparing byte arrays with Arrays.equals is how the
        // password is checked; only the hash and salt are ever stored.
        byte[] storedHash = Base64.getDecoder().decode(cfg.getString("password.hash"));
        byte[] salt       = Base64.getDecoder().decode(cfg.getString("password.salt"));
        if (!Arrays.equals(storedHash, hashPassword(args[0], salt))) {
            // A wrong password only sends a message and a sound. The kick timer keeps running, so
            // repeated failures end in the timeout kick.
            p.sendMessage(prefix + color(getConfig().getString("messages.invalid-password")));
            playSound(p, getConfig().getString("sound.fail", "BLOCK_ANVIL_LAND"));
            return true;
        }

        // Refreshes the session from this login: the current IP and a new expiry start a new
        // auto-login window.
        cfg.set("authorized.ip", getPlayerIP(p));
        cfg.set("authorized.expiry", System.currentTimeMillis() + (sessionMinutes * 60_000L));
        cfg.set("name", p.getName());
        savePlayer(uuid);

        loggedIn.add(uuid);
        cancelTask(timeoutTasks.remove(uuid));
        clearTitle(p);
        restoreInventory(p);
        teleportToSafeLocation(p);
        p.sendMessage(prefix + color(getConfig().getString("messages.login-success")));
        playSound(p, getConfig().getString("sound.success", "ENTITY_PLAYER_LEVELUP"));
        return true;
    }

    private boolean handleChangePass(CommandSender sender, String[] args) {
        if (!(sender instanceof Player p)) {
            sender.sendMessage(prefix + color(getConfig().getString("messages.only-players")));
            return true;
        }
        UUID uuid = p.getUniqueId();
        FileConfiguration cfg = getPlayerConfig(uuid);
        // Only an authenticated player may change the password. The reply tells others whether
        // they must log in or register first.
        if (!loggedIn.contains(uuid)) {
            p.sendMessage(prefix + color(getConfig().getString(
                    cfg.getBoolean("registered", false) ? "messages.must-login" : "messages.must-register")));
            return true;
        }
        // args[0] is the current password and args[1] the new one; any further arguments are
        // ignored.
        if (args.length < 2) {
            p.sendMessage(prefix + color(getConfig().getString("messages.usage.changepass")));
            return true;
        }

        byte[] storedHash = Base64.getDecoder().decode(cfg.getString("password.hash"));
        byte[] salt       = Base64.getDecoder().decode(cfg.getString("password.salt"));
        if (!Arrays.equals(storedHash, hashPassword(args[0], salt))) {
            p.sendMessage(prefix + color(getConfig().getString("messages.invalid-password")));
            playSound(p, getConfig().getString("sound.fail", "BLOCK_ANVIL_LAND"));
            return true;
        }

        // A new salt is drawn for the new password rather than reusing the old one. The session IP
        // and expiry are left as they were.
        byte[] newSalt = generateSalt();
        byte[] newHash = hashPassword(args[1], newSalt);
        cfg.set("password.hash", Base64.getEncoder().encodeToString(newHash));
        cfg.set("password.salt", Base64.getEncoder().encodeToString(newSalt));
        savePlayer(uuid);

        p.sendMessage(prefix + color(getConfig().getString("messages.change-pass-success")));
        playSound(p, getConfig().getString("sound.success", "ENTITY_PLAYER_LEVELUP"));
        return true;
    }

    private boolean handleUnregister(CommandSender sender, String[] args) {
        // The permission check covers console senders too, so this command also works outside the
        // game.
        if (!sender.hasPermission("lockin.admin")) {
            sender.sendMessage(prefix + color(getConfig().getString("messages.no-permission")));
            return true;
        }
        if (args.length < 1) {
            sender.sendMessage(prefix + color(getConfig().getString("messages.usage.unregister")));
            return true;
        }

        // Accepts a UUID string, a name stored in some player file, or the exact name of an online
        // player, tried in that order by resolveUUID.
        UUID target = resolveUUID(args[0]);
        if (target == null) {
            sender.sendMessage(prefix + color(getConfig().getString("messages.player-not-found")));
            return true;
        }

        Player p = Bukkit.getPlayer(target);
        // For an online target, the lock state is undone and the stored items are returned before
        // the kick. The kick itself runs on a later tick through scheduleSync.
        if (p != null && p.isOnline()) {
            loggedIn.remove(target);
            cancelTask(timeoutTasks.remove(target));
            restoreInventory(p);
            scheduleSync(() -> p.kickPlayer(color(getConfig().getString("messages.unregistered-kick"))));
        }
        // Delete only after the saved inventory has been handed back
        playerFile(target).delete();
        // Drops the cached copy as well, so a later read starts from an empty config instead of
        // the deleted data.
        playerCache.remove(target);

        sender.sendMessage(prefix + color(getConfig().getString("messages.unregister-success")));
        return true;
    }

    private boolean handleSetAuthLocation(CommandSender sender) {
        if (!(sender instanceof Player p)) {
            sender.sendMessage(prefix + color(getConfig().getString("messages.only-players")));
            return true;
        }
        if (!p.hasPermission("lockin.admin")) {
            sender.sendMessage(prefix + color(getConfig().getString("messages.no-permission")));
            return true;
        }

        // Takes the sender's exact position and facing; yaw and pitch are stored as doubles and
        // cast back to float by loadAuthLocation.
        authLocation = p.getLocation().clone();
        getConfig().set("auth-location.world", authLocation.getWorld().getName());
        getConfig().set("auth-location.x", authLocation.getX());
        getConfig().set("auth-location.y", authLocation.getY());
        getConfig().set("auth-location.z", authLocation.getZ());
        getConfig().set("auth-location.yaw", (double) authLocation.getYaw());
        getConfig().set("auth-location.pitch", (double) authLocation.getPitch());
        // saveConfig writes the whole config.yml. The new point affects only later locks; players
        // already trapped keep their stored trap location.
        saveConfig();

        p.sendMessage(prefix + color(getConfig().getString("messages.set-auth-location")));
        return true;
    }

    private boolean handleLockIn(CommandSender sender, String[] args) {
        if (!sender.hasPermission("lockin.admin")) {
            sender.sendMessage(prefix + color(getConfig().getString("messages.no-permission")));
            return true;
        }
        // Only the argument reload (in any letter case) does anything; any other input gets the
        // usage message.
        if (args.length >= 1 && args[0].equalsIgnoreCase("reload")) {
            reloadConfig();
            loadConfigValues();
            loadAuthLocation();
            // Every cached player config is dropped without saving, and the next getPlayerConfig
            // reads from disk. Each handler calls savePlayer right after its set calls, so the
            // files already hold those changes.
            playerCache.clear();
            sender.sendMessage(prefix + color(getConfig().getString("messages.reload-success")));
            return true;
        }
        sender.sendMessage(prefix + color(getConfig().getString("messages.usage.lockin")));
        return true;
    }

    // ══════════════════════════════════════════════════════════════════
    //  LOGIN / QUIT HANDLERS
    // ══════════════════════════════════════════════════════════════════

    @EventHandler(priority = EventPriority.LOWEST)
    public void onAsyncPreLogin(AsyncPlayerPreLoginEvent e) {
        UUID uuid = e.getUniqueId();
        String ip = e.getAddress().getHostAddress();
        Player existing = Bukkit.getPlayer(uuid);
        if (existing != null && existing.isOnline() && !ip.equals(getPlayerIP(existing))) {
            e.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER,
                    color(getConfig().getString("messages.already-online")));
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onJoin(PlayerJoinEvent e) {
        // Runs at HIGHEST priority, after other plugins' join handling. joined is true, so an
        // auto-login can restore the last location.
        handlePlayerAuth(e.getPlayer(), true);
    }

    /**
     * Decides between auto-login and lock for one player. joined is false only for players already
     * online at enable.
     */
    private void handlePlayerAuth(Player p, boolean joined) {
        UUID uuid = p.getUniqueId();
        String ip = getPlayerIP(p);
        FileConfiguration cfg = getPlayerConfig(uuid);
        boolean registered = cfg.getBoolean("registered", false);

        // Auto-login: registered + same IP + session not expired
        if (registered) {
            String storedIP = cfg.getString("authorized.ip", "");
            long expiry     = cfg.getLong("authorized.expiry", 0L);
            // A missing IP defaults to an empty string and a missing expiry to 0, so either one
            // forces the lock. Example: login at time T with 360 minutes stored means a rejoin
            // from the same IP 5 hours later (18,000,000 ms, less than 21,600,000) is let in,
            // while one at 7 hours is locked.
            if (ip.equals(storedIP) && System.currentTimeMillis() < expiry) {
                loggedIn.add(uuid);
                // Gives back any items still stored from an earlier lock; with nothing stored,
                // restoreInventory returns without changes.
                restoreInventory(p);
                // Delayed 2 ticks so the teleport happens after the join has finished. cfg is the
                // instance loaded at join. A player who was online at enable is not moved.
                scheduleDelayed(() -> {
                    if (joined && cfg.contains("lastLocation")) {
                        try {
                            String world = cfg.getString("lastLocation.world");
                            double x = cfg.getDouble("lastLocation.x");
                            double y = cfg.getDouble("lastLocation.y");
                            double z = cfg.getDouble("lastLocation.z");
                            float yaw = (float) cfg.getDouble("lastLocation.yaw");
                            float pitch = (float) cfg.getDouble("lastLocation.pitch");
                            World w = Bukkit.getWorld(world);
                            if (w != null) teleportPlayer(p, new Location(w, x, y, z, yaw, pitch));
                        } catch (Exception ex) {
                            getLogger().warning("Failed to restore last location: " + ex.getMessage());
                        }
                    }
                }, 2L);
                // The auto-login path sets no trap, title or kick timer.
                return;
            }
        }

        // Lock in: not logged in
        loggedIn.remove(uuid);
        // Order matters: the inventory is written to disk before it is cleared. Clearing first
        // would persist empty arrays, and the real items would be lost. Items still stored from
        // an earlier lock that was never restored (after a crash) are kept, not overwritten.
        if (!cfg.contains("saved-inv.contents")) saveInventory(p);
        // Only the main inventory and the four armor slots are emptied here; the ender chest copy
        // kept in saved-inv.ender is written back on restore.
        clearInventory(p);

        scheduleDelayed(() -> {
            // The trap point is read when the task runs, two ticks later. With no auth location
            // set, the player's current world spawn is used.
            Location trap = authLocation != null ? authLocation.clone()
                                                 : p.getWorld().getSpawnLocation();
            teleportPlayer(p, trap);
            // Recorded only now, which is why onMove lets the player move freely during the first
            // two ticks.
            trapLocations.put(uuid, trap.clone());

            // Admins get a reminder to set the auth point while none exists.
            if (authLocation == null && p.hasPermission("lockin.admin")) {
                p.sendMessage(prefix + color(getConfig().getString("messages.set-auth-location-prompt")));
            }
        }, 2L);

        if (loginTimeout > 0) {
            // 20 ticks per second, so the default 30 seconds becomes 600 ticks. The task checks
            // loggedIn again because the player may have logged in after it was scheduled.
            Object task = scheduleDelayed(() -> {
                if (!loggedIn.contains(uuid)) {
                    // The flag is set before the kick because the kick fires onQuit, which reads
                    // it.
                    kickedForTimeout.add(uuid);
                    p.kickPlayer(color(prefix + getConfig().getString("messages.login-timeout-msg")));
                }
            }, loginTimeout * 20L);
            // Kept so register, login, unregister or quit can cancel the kick.
            timeoutTasks.put(uuid, task);
        }

        // The prompt text depends on whether the player still needs to register or only to log in.
        startTitleLoop(p, registered);
    }

    /**
     * Sends one title rather than repeating one. The default stay of 999999 ticks (about 13.9
     * hours) keeps it on screen until clearTitle replaces it at login or register. The
     * titles.login or titles.register section is chosen by the registered flag, with the built-in
     * texts as fallbacks.
     */
    private void startTitleLoop(Player p, boolean registered) {
        String section  = registered ? "titles.login" : "titles.register";
        String defTitle = registered ? "&b&l> Login <" : "&b&l> Register <";
        String defSubtitle = registered
                ? "&fType &8- &a&l/login <password>"
                : "&fType &8- &a&l/reg <password>";

        String title    = color(getConfig().getString(section + ".title",    defTitle));
        String subtitle = color(getConfig().getString(section + ".subtitle", defSubtitle));
        int fadeIn      = getConfig().getInt(section + ".fade-in",  10);
        int stay        = getConfig().getInt(section + ".stay",     999999);
        int fadeOut     = getConfig().getInt(section + ".fade-out", 10);

        p.sendTitle(title, subtitle, fadeIn, stay, fadeOut);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        Player p = e.getPlayer();
        UUID uuid = p.getUniqueId();
        // Any pending kick is stopped first so it cannot fire for a player who has already left.
        cancelTask(timeoutTasks.remove(uuid));

        // remove returns true only when the flag was set, and it also clears the flag for the next
        // session.
        if (kickedForTimeout.remove(uuid)) {
            // Timeout kick: player never legitimately left
            restoreInventory(p);
            loggedIn.remove(uuid);
            trapLocations.remove(uuid);
        } else {
            if (loggedIn.contains(uuid)) {
                // Success: save location so they return to where they were
                Location loc = p.getLocation();
                // Only an authenticated player's position is stored. A locked player's position is
                // the trap point, and storing it would send them back there after the next login.
                FileConfiguration cfg = getPlayerConfig(uuid);
                cfg.set("lastLocation.world", loc.getWorld().getName());
                cfg.set("lastLocation.x",     loc.getX());
                cfg.set("lastLocation.y",     loc.getY());
                cfg.set("lastLocation.z",     loc.getZ());
                cfg.set("lastLocation.yaw",   (double) loc.getYaw());
                cfg.set("lastLocation.pitch", (double) loc.getPitch());
                savePlayer(uuid);
            } else {
                // A locked player who leaves gets the stored items back, and the saved-inv section
                // is removed from the file, so the next lock saves the inventory afresh.
                restoreInventory(p);
            }
            loggedIn.remove(uuid);
            trapLocations.remove(uuid);
        }
        // Evicting after the saves above means the next join reloads from disk.
        evictPlayer(uuid);
    }

    // ══════════════════════════════════════════════════════════════════
    //  PROTECTION LISTENERS
    // ══════════════════════════════════════════════════════════════════

    @EventHandler(priority = EventPriority.LOWEST)
    public void onCommandPreprocess(PlayerCommandPreprocessEvent e) {
        Player p = e.getPlayer();
        UUID uuid = p.getUniqueId();
        String msg = e.getMessage().toLowerCase();

        // The whitelist needs a trailing space, so a bare "/login" from a locked player is
        // cancelled with the must-login message. Lower-casing lets "/LOGIN secret" through.
        // Logged-in players reach no check at all.
        if (msg.startsWith("/login ") || msg.startsWith("/l ")
                || msg.startsWith("/register ") || msg.startsWith("/reg ")
                || msg.startsWith("/changepass ")) return;

        if (!loggedIn.contains(uuid)) {
            e.setCancelled(true);
            FileConfiguration cfg = getPlayerConfig(uuid);
            p.sendMessage(prefix + color(getConfig().getString(
                    cfg.getBoolean("registered", false) ? "messages.must-login" : "messages.must-register")));
        }
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent e) {
        Player p = e.getPlayer();
        UUID uuid = p.getUniqueId();
        if (!loggedIn.contains(uuid)) {
            e.setCancelled(true);
            FileConfiguration cfg = getPlayerConfig(uuid);
            boolean registered = cfg.getBoolean("registered", false);
            scheduleSyncPlayer(p, () ->
                    p.sendMessage(prefix + color(getConfig().getString(registered ? "messages.must-login" : "messages.must-register"))));
        }
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent e) {
        // Blocks every click in any open inventory for a locked player, which also stops item
        // moves out of view of the drop check.
        if (e.getWhoClicked() instanceof Player p && !loggedIn.contains(p.getUniqueId())) {
            e.setCancelled(true);
        }
    }

    @EventHandler
    public void onMove(PlayerMoveEvent e) {
        Player p = e.getPlayer();
        UUID uuid = p.getUniqueId();
        if (loggedIn.contains(uuid)) return;
        // A cancelled move event puts the player back at the event's from position, which stays
        // near the trap.
        Location trap = trapLocations.get(uuid);
        // Trap is null during the 2-tick delay after join, so movement is not blocked until the
        // teleport task has run. The 0.5-block tolerance lets looking around and small position
        // jitter through. A move in another world is cancelled without measuring, which would throw.
        if (trap != null && (e.getTo().getWorld() != trap.getWorld() || e.getTo().distance(trap) > 0.5)) e.setCancelled(true);
    }

    @EventHandler
    public void onDrop(PlayerDropItemEvent e) {
        // Drops are cancelled silently, with no message.
        if (!loggedIn.contains(e.getPlayer().getUniqueId())) e.setCancelled(true);
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent e) {
        Player p = e.getPlayer();
        UUID uuid = p.getUniqueId();
        if (!loggedIn.contains(uuid)) {
            e.setCancelled(true);
            FileConfiguration cfg = getPlayerConfig(uuid);
            p.sendMessage(prefix + color(getConfig().getString(
                    cfg.getBoolean("registered", false) ? "messages.must-login" : "messages.must-register")));
        }
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent e) {
        Player p = e.getPlayer();
        UUID uuid = p.getUniqueId();
        if (!loggedIn.contains(uuid)) {
            e.setCancelled(true);
            FileConfiguration cfg = getPlayerConfig(uuid);
            p.sendMessage(prefix + color(getConfig().getString(
                    cfg.getBoolean("registered", false) ? "messages.must-login" : "messages.must-register")));
        }
    }

    @EventHandler
    public void onEntityDamage(EntityDamageByEntityEvent e) {
        if (e.getDamager() instanceof Player p && !loggedIn.contains(p.getUniqueId())) {
            e.setCancelled(true);
        }
        if (e.getEntity() instanceof Player p && !loggedIn.contains(p.getUniqueId())) {
            e.setCancelled(true);
        }
    }

    // ══════════════════════════════════════════════════════════════════
    //  PASSWORD HASHING
    // ══════════════════════════════════════════════════════════════════

    private byte[] generateSalt() {
        // 16 random bytes from SecureRandom, a new salt for each call.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return salt;
    }

    private byte[] hashPassword(String password, byte[] salt) {
        try {
            // PBKDF2 with HMAC-SHA256, 65536 iterations and a 256-bit key gives a 32-byte digest.
            // The same password and salt always give the same bytes, which is what the login
            // comparison depends on.
            KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 65536, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "Failed to hash password", e);
            return new byte[0];
        }
    }

    // ══════════════════════════════════════════════════════════════════
    //  INVENTORY HELPERS
    // ══════════════════════════════════════════════════════════════════

    private void saveInventory(Player p) {
        // Writes the main contents, armor and ender chest as three Base64 strings and saves the
        // file at once, so the items are on disk before clearInventory runs.
        UUID uuid = p.getUniqueId();
        FileConfiguration cfg = getPlayerConfig(uuid);
        try {
            cfg.set("saved-inv.contents",  serializeInventory(p.getInventory().getContents()));
            cfg.set("saved-inv.armor",      serializeInventory(p.getInventory().getArmorContents()));
            cfg.set("saved-inv.ender",      serializeInventory(p.getEnderChest().getContents()));
            savePlayer(uuid);
        } catch (Exception e) {
            getLogger().log(Level.WARNING, "Failed to save inventory for " + p.getName(), e);
        }
    }

    /**
     * Reverses saveInventory. With no saved-inv.contents it returns at once, so calling it for a
     * player with nothing stored changes nothing.
     */
    private void restoreInventory(Player p) {
        UUID uuid = p.getUniqueId();
        FileConfiguration cfg = getPlayerConfig(uuid);
        if (!cfg.contains("saved-inv.contents")) return;
        try {
            ItemStack[] contents = deserializeInventory(cfg.getString("saved-inv.contents"));
            ItemStack[] armor    = deserializeInventory(cfg.getString("saved-inv.armor"));
            ItemStack[] ender    = deserializeInventory(cfg.getString("saved-inv.ender"));
            // A part is null only when its string is missing or empty; that part of the player's
            // inventory is then left as it is.
            if (contents != null) p.getInventory().setContents(contents);
            if (armor    != null) p.getInventory().setArmorContents(armor);
            if (ender    != null) p.getEnderChest().setContents(ender);
            // Setting the section to null removes all three keys. That lets the check in
            // handlePlayerAuth save a fresh copy at the next lock.
            cfg.set("saved-inv", null);
            savePlayer(uuid);
        } catch (Exception e) {
            getLogger().log(Level.WARNING, "Failed to restore inventory for " + p.getName(), e);
        }
    }

    private void clearInventory(Player p) {
        p.getInventory().clear();
        // Four null entries empty the boots, leggings, chestplate and helmet slots.
        p.getInventory().setArmorContents(new ItemStack[4]);
    }

    private String serializeInventory(ItemStack[] items) throws IOException {
        // Format: an int with the slot count, then one object per slot (null for an empty slot),
        // all Base64-encoded. The count lets deserializeInventory rebuild an array of the same
        // length.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (BukkitObjectOutputStream data = new BukkitObjectOutputStream(out)) {
            data.writeInt(items.length);
            for (ItemStack item : items) data.writeObject(item);
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private ItemStack[] deserializeInventory(String raw) throws IOException, ClassNotFoundException {
        // Null or empty input gives null instead of an array; restoreInventory treats that as a
        // part to skip.
        if (raw == null || raw.isEmpty()) return null;
        try (BukkitObjectInputStream data = new BukkitObjectInputStream(
                new ByteArrayInputStream(Base64.getDecoder().decode(raw)))) {
            int length = data.readInt();
            ItemStack[] items = new ItemStack[length];
            for (int i = 0; i < length; i++) items[i] = (ItemStack) data.readObject();
            return items;
        }
    }

    // ══════════════════════════════════════════════════════════════════
    //  PLAYER UTILITIES
    // ══════════════════════════════════════════════════════════════════

    private void teleportToSafeLocation(Player p) {
        // Runs two ticks later, like the trap teleport, and reads the config inside the task so it
        // sees the current cached copy. It prefers the stored last location and falls back to the
        // current world's spawn when there is none or its world is not loaded.
        UUID uuid = p.getUniqueId();
        scheduleDelayed(() -> {
            FileConfiguration cfg = getPlayerConfig(uuid);
            if (cfg.contains("lastLocation")) {
                try {
                    String world = cfg.getString("lastLocation.world");
                    double x = cfg.getDouble("lastLocation.x");
                    double y = cfg.getDouble("lastLocation.y");
                    double z = cfg.getDouble("lastLocation.z");
                    float yaw = (float) cfg.getDouble("lastLocation.yaw");
                    float pitch = (float) cfg.getDouble("lastLocation.pitch");
                    World w = Bukkit.getWorld(world);
                    if (w != null) {
                        teleportPlayer(p, new Location(w, x, y, z, yaw, pitch));
                        // The trap entry is only cleanup here; onMove stops checking as soon as
                        // the player is in loggedIn.
                        trapLocations.remove(uuid);
                        return;
                    }
                } catch (Exception e) {
                    getLogger().warning("Failed to teleport to last location: " + e.getMessage());
                }
            }
            teleportPlayer(p, p.getWorld().getSpawnLocation());
            trapLocations.remove(uuid);
        }, 2L);
    }

    private void teleportPlayer(Player p, Location loc) {
        // On Folia, teleportAsync is called by reflection. If that call throws, the code falls
        // through to a plain teleport on the player's scheduler; in Bukkit mode that teleport runs
        // on the next tick.
        if (isFolia && teleportAsyncMethod != null) {
            try { teleportAsyncMethod.invoke(p, loc); return; } catch (Exception ignored) {}
        }
        scheduleSyncPlayer(p, () -> p.teleport(loc));
    }

    private void clearTitle(Player p) {
        // Empty texts with zero fade and stay times replace the long-stay prompt title.
        p.sendTitle("", "", 0, 0, 0);
    }

    private UUID resolveUUID(String input) {
        // A valid UUID string is returned as is. Otherwise every player file is loaded and its
        // stored name compared case-insensitively, and the first match in listFiles order wins.
        // The exact name of an online player is the last resort.
        try {
            return UUID.fromString(input);
        } catch (IllegalArgumentException e) {
            File[] files = playerDataFolder.listFiles((d, n) -> n.endsWith(".yml"));
            if (files != null) {
                for (File f : files) {
                    String uuidStr = f.getName().replace(".yml", "");
                    try {
                        // Files whose base name is not a UUID throw here and are skipped.
                        UUID id = UUID.fromString(uuidStr);
                        FileConfiguration cfg = YamlConfiguration.loadConfiguration(f);
                        if (input.equalsIgnoreCase(cfg.getString("name", ""))) return id;
                    } catch (IllegalArgumentException ignore) {}
                }
            }
            Player online = Bukkit.getPlayerExact(input);
            return online != null ? online.getUniqueId() : null;
        }
    }

    private String getPlayerIP(Player p) {
        // Returns the numeric host address, or "unknown" when the player has no socket address.
        return p.getAddress() != null ? p.getAddress().getAddress().getHostAddress() : "unknown";
    }

    private void playSound(Player p, String soundName) {
        try {
            // The configured name must match a Sound constant. An unknown name throws, and the
            // exception is logged as a warning instead of stopping the command.
            p.playSound(p.getLocation(), Sound.valueOf(soundName), 1.0f, 1.0f);
        } catch (Exception ignored) {
            getLogger().warning("Invalid sound: " + soundName);
        }
    }

    private String color(String msg) {
        // Turns every & into the section sign used for colour codes. Null becomes an empty string,
        // so a missing message key sends just the prefix.
        return msg == null ? "" : msg.replace("&", "§");
    }

    // ══════════════════════════════════════════════════════════════════
    //  SCHEDULER HELPERS (Bukkit / Folia)
    // ══════════════════════════════════════════════════════════════════

    /** Schedule a delayed task – works on both Bukkit and Folia. */
    private Object scheduleDelayed(Runnable task, long delayTicks) {
        // Returns the task object from the Bukkit scheduler or Folia's runDelayed, or null when
        // scheduling throws; callers only pass it on to cancelTask.
        if (!isFolia) {
            try {
                return getServer().getScheduler().runTaskLater(this, task, delayTicks);
            } catch (Exception e) {
                getLogger().log(Level.WARNING, "Bukkit scheduler failed", e);
                return null;
            }
        }
        try {
            // Folia hands the running task to a Consumer, which this wrapper ignores. The long
            // delay is boxed for the reflective call and unboxed again by invoke.
            Consumer<Object> c = t -> task.run();
            return globalSchedulerRunDelayedMethod.invoke(globalScheduler, this, c, delayTicks);
        } catch (Exception e) {
            getLogger().log(Level.WARNING, "Folia scheduler failed: " + e.getMessage(), e);
            return null;
        }
    }

    /** Schedule a sync (next tick) task. */
    private void scheduleSync(Runnable task) {
        // Runs the task on the next tick. Folia's global scheduler is used for it, not the
        // player's own region.
        if (!isFolia) {
            try {
                getServer().getScheduler().runTask(this, task);
            } catch (Exception e) {
                getLogger().log(Level.WARNING, "Bukkit scheduler failed", e);
            }
            return;
        }
        try {
            Consumer<Object> c = t -> task.run();
            globalSchedulerRunMethod.invoke(globalScheduler, this, c);
        } catch (Exception e) {
            getLogger().log(Level.WARNING, "Folia scheduler failed: " + e.getMessage(), e);
        }
    }

    /** Schedule a sync task that targets a specific player's region. */
    private void scheduleSyncPlayer(Player p, Runnable task) {
        // In Bukkit mode this behaves like scheduleSync.
        if (!isFolia) {
            try { getServer().getScheduler().runTask(this, task); } catch (Exception e) {
                getLogger().log(Level.WARNING, "Bukkit scheduler failed", e);
            }
            return;
        }
        try {
            // Folia: get the entity/player scheduler for this specific entity
            Object entityScheduler = p.getClass().getMethod("getScheduler").invoke(p);
            Method runMethod = entityScheduler.getClass().getMethod("run",
                    Plugin.class, Consumer.class, Runnable.class);
            Consumer<Object> c = t -> task.run();
            runMethod.invoke(entityScheduler, this, c, null);
        } catch (Exception e) {
            getLogger().log(Level.FINE, "Player scheduler failed, using global: " + e.getMessage());
            scheduleSync(task);
        }
    }

    /** Cancel a task by reflectively calling its cancel() method (Bukkit or Folia task). */
    private void cancelTask(Object task) {
        // Null is ignored, so callers can pass timeoutTasks.remove(...) results directly. Bukkit
        // and Folia task objects both expose cancel(), so one reflective call covers both.
        if (task == null) return;
        try {
            task.getClass().getMethod("cancel").invoke(task);
        } catch (Exception ignore) {}
    }
}
