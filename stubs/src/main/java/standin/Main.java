// Stand-in server's start: loads the plug-in on the class path with its data under plugins/, ticks
// 20 times a second, and runs each typed line as a player or the console, until "stop" or the end
// of input. See README.md for the lines.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.inventory.ItemStack;

public class Main {

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %5$s%6$s%n");
        Server server = new Server(new File("."), System.out);
        server.load(Main.class.getClassLoader());
        ScheduledExecutorService ticks = Executors.newSingleThreadScheduledExecutor();
        // The server is locked by a tick and by a typed line, so the two never run at once.
        ticks.scheduleAtFixedRate(() -> { synchronized (server) { server.tick(); } }, 50, 50, TimeUnit.MILLISECONDS);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            synchronized (server) {
                try {
                    run(server, line.trim());
                } catch (Exception e) {
                    System.out.println("Cannot run \"" + line + "\": " + e);
                }
            }
        }
        ticks.shutdown();
        synchronized (server) { server.stop(); }
    }

    private static void run(Server server, String line) throws Exception {
        String[] words = line.split("\\s+");
        if (words[0].endsWith(":")) {
            server.chat(online(server, words[0].substring(0, words[0].length() - 1)), line.substring(words[0].length()).trim());
            return;
        }
        switch (words[0]) {
            case "join" -> server.join(words[1], words[2]);
            case "move" -> server.move(online(server, words[1]), Double.parseDouble(words[2]),
                    Double.parseDouble(words[3]), Double.parseDouble(words[4]));
            case "break", "place", "drop", "click", "hit" -> {
                Player player = online(server, words[1]);
                server.act(player, words[0], switch (words[0]) {
                    case "break" -> new BlockBreakEvent(player);
                    case "place" -> new BlockPlaceEvent(player);
                    case "drop" -> new PlayerDropItemEvent(player);
                    case "click" -> new InventoryClickEvent(player);
                    default -> new EntityDamageByEntityEvent(player, online(server, words[2]));
                });
            }
            case "give" -> online(server, words[1]).getInventory()
                    .addItem(new ItemStack(words[2].toUpperCase(), Integer.parseInt(words[3])));
            case "inv" -> {
                Player player = online(server, words[1]);
                server.print(player.getName(), "inventory " + player.getInventory() + ", ender chest " + player.getEnderChest());
            }
            case "op" -> online(server, words[1]).setOp(true);
            case "quit" -> server.quit(online(server, words[1]));
            case "reload" -> {
                server.stop();
                server.load(Main.class.getClassLoader());
            }
            default -> server.dispatch(server.console, line);
        }
    }

    private static Player online(Server server, String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }
}
