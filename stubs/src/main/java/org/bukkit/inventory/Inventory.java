// Stand-in for the Bukkit API: slots that hold items, such as an ender chest.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.Objects;

public class Inventory {
    private ItemStack[] contents;

    public Inventory(int size) { contents = new ItemStack[size]; }

    public ItemStack[] getContents() { return contents.clone(); }

    public void setContents(ItemStack[] items) { contents = Arrays.copyOf(items, contents.length); }

    public void clear() { Arrays.fill(contents, null); }

    /** Puts the items into the first empty slot. */
    public void addItem(ItemStack item) {
        int slot = Arrays.asList(contents).indexOf(null);
        if (slot >= 0) contents[slot] = item;
    }

    /** The items held, empty slots left out. */
    @Override
    public String toString() { return Arrays.stream(contents).filter(Objects::nonNull).toList().toString(); }
}
