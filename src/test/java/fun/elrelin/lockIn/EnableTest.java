/*
 * Checks that enabling LockIn prints Bukkit mode, creates config.yml and the playerdata folder,
 * and that a new player's command is cancelled with a request to register.
 */
package fun.elrelin.lockIn;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class EnableTest extends PluginTest {

    @Test
    void enabledPluginLocksANewPlayer() throws Exception {
        saw("[LockIn] LockIn v1.3 enabled (Bukkit mode)");
        assertTrue(new File(dataFolder(), "config.yml").isFile());
        assertTrue(new File(dataFolder(), "playerdata").isDirectory());

        Player alice = server.join("Alice", "10.0.0.1");
        server.chat(alice, "/spawn");
        saw("[Alice] command cancelled", "[Alice] [lockIn] Please register first");
    }
}
