/*
 * Takes a player through lock, register, rejoin and login with the Folia marker class present, so
 * the plug-in reports Folia mode. With a login timeout of 1, after 20 ticks Bob, who never
 * registered, is kicked, while Alice, who logged in, is not. Locked Alice is still teleported only
 * after the second tick.
 */
package fun.elrelin.lockIn;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Runs only in the Surefire execution that puts the stand-in's Folia marker on the class path. */
class FoliaTest extends PluginTest {

    @Test
    void foliaModeLocksAndLetsPlayersIn() throws Exception {
        saw("[LockIn] LockIn v1.3 enabled (Folia mode)");
        setting("login-timeout", 1);
        Player alice = server.join("Alice", "10.0.0.1");
        server.chat(alice, "hello");
        ticks(1);
        assertFalse(saw("[Alice] [lockIn] Please register first").contains("teleported"));
        ticks(2);
        saw("[Alice] teleported to world 0.5 64.0 0.5");
        server.chat(alice, "/reg secret");
        server.move(alice, 5, 64, 5);
        server.quit(alice);

        alice = server.join("Alice", "10.0.0.2");
        server.join("Bob", "10.0.0.3");
        server.chat(alice, "/l secret");
        ticks(20);
        String out = saw("[Alice] [lockIn] You are logged in.", "[Alice] teleported to world 5.0 64.0 5.0", "[Bob] kicked");
        assertFalse(out.contains("[Alice] kicked"));
    }
}
