package fun.elrelin.lockIn;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Runs LockIn on the stand-in server, loaded from plugin.yml as the runner loads it. */
abstract class PluginTest {
    static final ItemStack STONE = new ItemStack("STONE", 3);
    static final ItemStack[] ARMOR = {new ItemStack("IRON_HELMET", 1), null, null, null};
    static final ItemStack PEARL = new ItemStack("ENDER_PEARL", 2);

    @TempDir
    File dir;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final Handler log = new Handler() {
        @Override
        public void publish(LogRecord record) { server.print(record.getLoggerName(), record.getMessage()); }

        @Override
        public void flush() {}

        @Override
        public void close() {}
    };
    Server server;
    JavaPlugin plugin;

    /** Alice, registered, left at 5 64 5 with items, armour and ender chest, and joined from another address. */
    Player lockedWithItems() throws Exception {
        Player alice = server.join("Alice", "10.0.0.1");
        server.chat(alice, "/reg secret");
        ticks(3);
        alice.getInventory().addItem(STONE);
        alice.getInventory().setArmorContents(ARMOR);
        alice.getEnderChest().addItem(PEARL);
        server.move(alice, 5, 64, 5);
        server.quit(alice);
        out();
        return server.join("Alice", "10.0.0.2");
    }

    void assertItemsBack(Player alice) {
        assertEquals(STONE, alice.getInventory().getContents()[0]);
        assertArrayEquals(ARMOR, alice.getInventory().getArmorContents());
        assertEquals(PEARL, alice.getEnderChest().getContents()[0]);
    }

    @BeforeEach
    void start() throws Exception {
        Logger.getLogger("LockIn").addHandler(log);
        server = new Server(dir, new PrintStream(printed, true, StandardCharsets.UTF_8));
        load();
    }

    void load() throws Exception {
        plugin = server.load(getClass().getClassLoader());
    }

    /** Stops the server and starts a new one on the same folder, with the plug-in not yet loaded. */
    void restart() {
        server.stop();
        server = new Server(dir, new PrintStream(printed, true, StandardCharsets.UTF_8));
    }

    @AfterEach
    void removeLog() {
        Logger.getLogger("LockIn").removeHandler(log);
    }

    /** What the server printed since the last call. */
    String out() {
        String text = printed.toString(StandardCharsets.UTF_8);
        printed.reset();
        return text;
    }

    /** Asserts that the server printed each text since the last call, and returns what it printed. */
    String saw(String... texts) {
        String out = out();
        for (String text : texts) assertTrue(out.contains(text), () -> "no \"" + text + "\" in:\n" + out);
        return out;
    }

    /** A player who registered from the address and left. */
    Player registered(String name, String address, String password) throws Exception {
        Player player = server.join(name, address);
        server.chat(player, "/register " + password);
        ticks(3);
        server.quit(player);
        out();
        return player;
    }

    /** Writes a setting to config.yml and has the console reload it. */
    void setting(String path, Object value) {
        plugin.getConfig().set(path, value);
        plugin.saveConfig();
        server.dispatch(server.console, "lockin reload");
    }

    void ticks(int count) {
        for (int i = 0; i < count; i++) server.tick();
    }

    File dataFolder() {
        return new File(dir, "plugins/LockIn");
    }

    File playerFile(Player player) {
        return new File(dataFolder(), "playerdata/" + player.getUniqueId() + ".yml");
    }

    YamlConfiguration playerData(Player player) {
        return YamlConfiguration.loadConfiguration(playerFile(player));
    }
}
