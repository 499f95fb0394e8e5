package fun.elrelin.lockIn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class CommandsTest extends PluginTest {
    @Test
    void registerLetsTheLockedPlayerIn() throws Exception {
        // restart() leaves a fresh server with no plug-in loaded, so Alice can join and take an
        // item before LockIn enables; load() then enables it with her already online.
        restart();
        Player alice = server.join("Alice", "10.0.0.1");
        alice.getInventory().addItem(STONE);
        load();
        // Her inventory is only seen emptied after three ticks.
        ticks(3);
        assertNull(alice.getInventory().getContents()[0]);
        // Drops the join output so that saw below sees only what the register command printed.
        out();
        server.chat(alice, "/reg secret");
        ticks(3);
        // She never moved, so the teleport back lands where she joined.
        saw("[Alice] [lockIn] You are registered and logged in.", "[Alice] sound: ENTITY_PLAYER_LEVELUP",
                "[Alice] teleported to world 0.5 64.0 0.5");
        assertEquals(STONE, alice.getInventory().getContents()[0]);
        // The plug-in has no spawn command, so reaching "Unknown command" shows the lock no longer
        // cancels her commands, unlike the "command cancelled" seen while locked.
        server.chat(alice, "/spawn");
        saw("Unknown command: spawn");

        YamlConfiguration data = playerData(alice);
        // The file keeps a 32-byte hash and a 16-byte salt in Base64, and the check below proves
        // the plain password is never written.
        assertEquals(32, Base64.getDecoder().decode(data.getString("password.hash")).length);
        assertEquals(16, Base64.getDecoder().decode(data.getString("password.salt")).length);
        assertEquals("Alice", data.getString("name"));
        assertEquals("10.0.0.1", data.getString("authorized.ip"));
        // A future expiry together with the address is what later lets her join again without
        // logging in.
        assertTrue(data.getLong("authorized.expiry", 0) > System.currentTimeMillis());
        assertFalse(Files.readString(playerFile(alice).toPath()).contains("secret"));
    }

    @Test
    void registerRefusals() throws Exception {
        server.dispatch(server.console, "register secret");
        saw("[console] [lockIn] Only players can use this command.");
        Player alice = server.join("Alice", "10.0.0.1");
        // "/reg " trims to the single word "reg", so no password argument reaches the command.
        server.chat(alice, "/reg ");
        saw("[Alice] [lockIn] Usage: /register <password>");
        server.chat(alice, "/reg secret");
        server.chat(alice, "/reg other");
        saw("[Alice] [lockIn] You are registered already");
    }

    @Test
    void loginLetsARegisteredPlayerIn() throws Exception {
        Player alice = lockedWithItems();
        ticks(3);
        assertNull(alice.getInventory().getContents()[0]);
        out();
        server.chat(alice, "/login wrong");
        // A wrong password leaves her locked, so the next command is still cancelled.
        server.chat(alice, "/spawn");
        saw("[Alice] [lockIn] Wrong password.", "[Alice] sound: BLOCK_ANVIL_LAND", "[Alice] command cancelled");
        server.chat(alice, "/l secret");
        ticks(3);
        // The teleport returns her to 5 64 5, where she stood when she left.
        saw("[Alice] [lockIn] You are logged in.", "[Alice] sound: ENTITY_PLAYER_LEVELUP",
                "[Alice] teleported to world 5.0 64.0 5.0");
        assertItemsBack(alice);
        // A successful login records the address she logged in from.
        assertEquals("10.0.0.2", playerData(alice).getString("authorized.ip"));
    }

    @Test
    void loginRefusals() throws Exception {
        server.dispatch(server.console, "login secret");
        saw("[console] [lockIn] Only players can use this command.");
        server.chat(server.join("Bob", "10.0.0.3"), "/login secret");
        saw("[Bob] [lockIn] You are not registered");
        registered("Alice", "10.0.0.1", "secret");
        Player alice = server.join("Alice", "10.0.0.2");
        server.chat(alice, "/login ");
        saw("[Alice] [lockIn] Usage: /login <password>");
        server.chat(alice, "/login secret");
        // The second login comes after the first succeeded, so it is refused.
        server.chat(alice, "/login secret");
        saw("[Alice] [lockIn] You are logged in already.");
    }

    @Test
    void changePassReplacesThePassword() throws Exception {
        Player alice = server.join("Alice", "10.0.0.1");
        server.chat(alice, "/reg secret");
        server.chat(alice, "/changepass secret better");
        saw("[Alice] [lockIn] Your password is changed.");
        // Rejoining from a new address forces a login, which shows that the old password fails and
        // the new one works.
        server.quit(alice);
        alice = server.join("Alice", "10.0.0.2");
        server.chat(alice, "/login secret");
        server.chat(alice, "/login better");
        saw("[Alice] [lockIn] Wrong password.", "[Alice] [lockIn] You are logged in.");
    }

    @Test
    void changePassRefusals() throws Exception {
        server.dispatch(server.console, "changepass a b");
        saw("[console] [lockIn] Only players can use this command.");
        server.chat(server.join("Bob", "10.0.0.3"), "/changepass a b");
        // Bob never registered, so this message comes before any check of the arguments.
        saw("[Bob] [lockIn] Please register first");
        registered("Alice", "10.0.0.1", "secret");
        Player alice = server.join("Alice", "10.0.0.2");
        server.chat(alice, "/changepass secret better");
        // Alice is registered but locked, since she joined from a different address.
        saw("[Alice] [lockIn] Please log in first");
        server.chat(alice, "/login secret");
        // A single argument is not enough and gets the usage line.
        server.chat(alice, "/changepass secret");
        saw("[Alice] [lockIn] Usage: /changepass");
        server.chat(alice, "/changepass wrong better");
        saw("[Alice] [lockIn] Wrong password.");
    }

    @Test
    void unregisterDeletesThePlayerAndKicksThem() throws Exception {
        Player alice = lockedWithItems();
        out();
        // The name is given in lower case and still finds Alice; locked players are kicked and get
        // their stored items back.
        server.dispatch(server.console, "unregister alice");
        ticks(1);
        saw("[console] [lockIn] The player is unregistered.", "[Alice] kicked: You were unregistered.");
        assertItemsBack(alice);
        // The player's data file is deleted.
        assertFalse(playerFile(alice).exists());

        alice = server.join("Alice", "10.0.0.2");
        server.chat(alice, "/reg again");
        // After unregistering, she is shown the Register title as a new player.
        saw("[Alice] title: > Register <", "[Alice] [lockIn] You are registered and logged in.");
        Player bob = server.join("Bob", "10.0.0.3");
        bob.setOp(true);
        server.chat(bob, "/reg pw");
        // An op may unregister by unique id as well as by name.
        server.chat(bob, "/unregister " + alice.getUniqueId());
        ticks(1);
        saw("[Bob] [lockIn] The player is unregistered.", "[Alice] kicked");
        assertFalse(playerFile(alice).exists());
    }

    @Test
    void unregisterRefusals() throws Exception {
        Player bob = server.join("Bob", "10.0.0.3");
        server.chat(bob, "/reg pw");
        // Bob is not an op, so he is refused.
        server.chat(bob, "/unregister Bob");
        saw("[Bob] [lockIn] You may not use this command.");
        server.dispatch(server.console, "unregister");
        saw("[console] [lockIn] Usage: /unregister");
        server.dispatch(server.console, "unregister Nobody");
        saw("[console] [lockIn] No such player.");
    }

    @Test
    void setAuthLocationHoldsLockedPlayersThere() throws Exception {
        Player bob = server.join("Bob", "10.0.0.3");
        bob.setOp(true);
        server.chat(bob, "/reg pw");
        // The auth location is taken from where Bob stands, here 10 70 10.
        server.move(bob, 10, 70, 10);
        server.chat(bob, "/setauthlocation");
        saw("[Bob] [lockIn] The auth location is set here.");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(dataFolder(), "config.yml"));
        // The location is saved to config.yml under auth-location.
        assertEquals(10.0, config.getDouble("auth-location.x"));

        server.join("Carl", "10.0.0.4");
        ticks(3);
        // Carl, a new locked player, is sent there within three ticks.
        saw("[Carl] teleported to world 10.0 70.0 10.0");
        // After a reload the saved location still applies to Dan.
        server.dispatch(server.console, "lockin reload");
        server.join("Dan", "10.0.0.5");
        ticks(3);
        saw("[Dan] teleported to world 10.0 70.0 10.0");
    }

    @Test
    void setAuthLocationRefusals() throws Exception {
        server.dispatch(server.console, "setauthlocation");
        saw("[console] [lockIn] Only players can use this command.");
        Player bob = server.join("Bob", "10.0.0.3");
        server.chat(bob, "/reg pw");
        server.chat(bob, "/setauthlocation");
        saw("[Bob] [lockIn] You may not use this command.");
    }

    @Test
    void reloadReadsConfigAgain() throws Exception {
        // setting() saves config.yml and reloads it from the console, which prints the reload
        // confirmation checked below.
        setting("messages.must-register", "&cRegister now!");
        saw("[console] [lockIn] LockIn reloaded.");
        // With a timeout of 1, the kick arrives within 20 ticks.
        setting("login-timeout", 1);
        Player alice = server.join("Alice", "10.0.0.1");
        server.chat(alice, "/spawn");
        ticks(20);
        // The &c code does not appear in the output, so the custom message arrives with its colour
        // stripped.
        saw("[Alice] [lockIn] Register now!", "[Alice] kicked: [lockIn] You took too long to log in.");
    }

    @Test
    void lockInRefusals() throws Exception {
        // Without the reload word, the usage line is printed.
        server.dispatch(server.console, "lockin");
        saw("[console] [lockIn] Usage: /lockin reload");
        Player bob = server.join("Bob", "10.0.0.3");
        server.chat(bob, "/reg pw");
        // Bob is no op, so even the reload is refused.
        server.chat(bob, "/lockin reload");
        saw("[Bob] [lockIn] You may not use this command.");
    }
}
