// Stand-in for the Bukkit API: a stack of items, a type and an amount.
package org.bukkit.inventory;

import java.io.Serializable;

public record ItemStack(String type, int amount) implements Serializable {
    @Override
    public String toString() { return type + " x" + amount; }
}
