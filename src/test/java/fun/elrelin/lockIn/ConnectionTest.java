package fun.elrelin.lockIn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.junit.jupiter.api.Test;

class ConnectionTest extends PluginTest {
    @Test
    void joinStoresItemsAndHoldsThePlayer() throws Exception {
        Player alice = lockedWithItems();
        YamlConfiguration data = playerData(alice);
        assertTrue(data.contains("saved-inv.contents") && data.contains("saved-inv.armor") && data.contains("saved-inv.ender"));
        assertNull(alice.getInventory().getContents()[0]);
        assertNull(alice.getInventory().getArmorContents()[0]);
        ticks(1);
        // After one tick the title is shown but no teleport yet; with no auth location set, the
        // teleport goes to 0.5 64.0 0.5 rather than where she left.
        assertFalse(saw("[Alice] title: > Login <").contains("teleported"));
        ticks(2);
        saw("[Alice] teleported to world 0.5 64.0 0.5");

        // An op who joins is warned that no auth location is set.
        server.join("Bob", "10.0.0.3").setOp(true);
        ticks(3);
        saw("[Bob] [lockIn] No auth location is set");
        server.quit(alice);
        assertItemsBack(alice);
    }

    @Test
    void rejoinAfterACrashKeepsTheStoredItems() throws Exception {
        // The bytes are copied while the items are stored, because stop() hands the items back and
        // removes them from the file; writing them back imitates a crash in which that never
        // happened.
        Path file = playerFile(lockedWithItems()).toPath();
        byte[] beforeCrash = Files.readAllBytes(file);
        restart();
        Files.write(file, beforeCrash);
        load();
        // The new server knows no earlier connection of Alice, so her items can come only from the
        // file.
        Player alice = server.join("Alice", "10.0.0.2");
        server.chat(alice, "/login secret");
        assertItemsBack(alice);
    }

    @Test
    void lockCancelsActionsButLoginCommands() throws Exception {
        Player bob = server.join("Bob", "10.0.0.3");
        server.chat(bob, "/reg pw");
        Player alice = server.join("Alice", "10.0.0.1");
        ticks(3);
        out();
        server.chat(alice, "hello");
        ticks(1);
        // Locked chat is cancelled and never sent to anyone.
        assertFalse(saw("[Alice] chat cancelled", "[Alice] [lockIn] Please register first").contains("<Alice> hello"));
        for (Event event : List.of(new InventoryClickEvent(alice), new PlayerDropItemEvent(alice), new BlockBreakEvent(alice),
                new BlockPlaceEvent(alice), new EntityDamageByEntityEvent(alice, bob), new EntityDamageByEntityEvent(bob, alice))) {
            // Every action, including damage in both directions, must be cancelled.
            assertFalse(server.act(alice, "act", event), event.getClass().getSimpleName());
        }
        // From x 0.5, a step of 0.4 blocks is allowed and one of 1.0 is cancelled.
        assertTrue(server.move(alice, 0.9, 64, 0.5));
        assertFalse(server.move(alice, 1.5, 64, 0.5));
        server.chat(alice, "/changepass a b");
        // Login-related commands pass the lock and give their own refusal instead of being
        // cancelled.
        assertFalse(saw("[Alice] [lockIn] Please register first").contains("command cancelled"));
    }

    @Test
    void loginTimeoutKicksAndHandsItemsBack() throws Exception {
        setting("login-timeout", 1);
        Player alice = lockedWithItems();
        server.chat(server.join("Bob", "10.0.0.3"), "/reg pw");
        ticks(20);
        // Bob, who registered and is logged in, is not kicked by the timeout.
        assertFalse(saw("[Alice] kicked: [lockIn] You took too long to log in.").contains("[Bob] kicked"));
        assertItemsBack(alice);

        // A timeout of 0 means no kick, even after 40 ticks.
        setting("login-timeout", 0);
        server.join("Carl", "10.0.0.4");
        ticks(40);
        assertFalse(out().contains("kicked"));
    }

    @Test
    void autoLoginFromTheSameAddressWithinTheSession() throws Exception {
        server.quit(lockedWithItems());
        out();
        Player alice = server.join("Alice", "10.0.0.1");
        ticks(3);
        assertFalse(saw("[Alice] teleported to world 5.0 64.0 5.0").contains("title"));
        assertItemsBack(alice);
        server.quit(alice);

        // With a session of 0 minutes, joining again from the same address still shows the Login
        // title, so the split counts two.
        setting("login-session-minutes", 0);
        alice = server.join("Alice", "10.0.0.9");
        server.chat(alice, "/login secret");
        server.quit(alice);
        server.join("Alice", "10.0.0.9");
        assertEquals(2, saw("[Alice] [lockIn] You are logged in.").split("title: > Login <").length - 1);
    }

    @Test
    void secondConnectionFromAnotherAddressIsRefused() throws Exception {
        Player first = server.join("Alice", "10.0.0.1");
        // A second connection from another address is refused, and the first stays online.
        assertNull(server.join("Alice", "10.0.0.2"));
        saw("[Alice] refused: A player of that name is online already.");
        assertTrue(first.isOnline());
        // From the same address, the new connection goes through and the old one is kicked.
        assertNotNull(server.join("Alice", "10.0.0.1"));
        assertFalse(first.isOnline());
    }

    @Test
    void quitOfALockedPlayerKeepsTheLastLocation() throws Exception {
        Player alice = lockedWithItems();
        ticks(3);
        server.quit(alice);
        assertItemsBack(alice);
        // The last location stays at 5, where she left, not where the lock holds her.
        assertEquals(5.0, playerData(alice).getDouble("lastLocation.x"));
    }

    @Test
    void stopHandsItemsBackAndCancelsKicks() throws Exception {
        setting("login-timeout", 1);
        Player alice = lockedWithItems();
        server.stop();
        ticks(40);
        assertFalse(saw("[LockIn] LockIn v1.3 disabled").contains("kicked"));
        assertItemsBack(alice);
        // A stop hands the items back and removes saved-inv from the file.
        assertFalse(playerData(alice).contains("saved-inv"));
    }

    @Test
    void playersOnlineAtEnableAreChecked() throws Exception {
        registered("Alice", "10.0.0.1", "secret");
        restart();
        server.join("Alice", "10.0.0.1");
        server.join("Bob", "10.0.0.2");
        // Alice is online from her authorized address at 20 64 20 when the plug-in enables, so she
        // is neither locked nor teleported; Bob is unregistered and gets the Register title.
        server.move(server.getPlayerExact("Alice"), 20, 64, 20);
        load();
        ticks(3);
        String out = saw("[Bob] title: > Register <");
        assertFalse(out.contains("[Alice] title") || out.contains("[Alice] teleported"));
    }
}
