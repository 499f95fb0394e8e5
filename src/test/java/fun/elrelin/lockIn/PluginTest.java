package fun.elrelin.lockIn;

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
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Runs LockIn on the stand-in server, loaded from plugin.yml as the runner loads it. */
abstract class PluginTest {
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

    @BeforeEach
    void start() throws Exception {
        Logger.getLogger("LockIn").addHandler(log);
        server = new Server(dir, new PrintStream(printed, true, StandardCharsets.UTF_8));
        load();
    }

    void load() throws Exception {
        plugin = server.load(getClass().getClassLoader());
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

    void ticks(int count) {
        for (int i = 0; i < count; i++) server.tick();
    }

    File dataFolder() {
        return new File(dir, "plugins/LockIn");
    }

    YamlConfiguration playerData(Player player) {
        return YamlConfiguration.loadConfiguration(new File(dataFolder(), "playerdata/" + player.getUniqueId() + ".yml"));
    }
}
