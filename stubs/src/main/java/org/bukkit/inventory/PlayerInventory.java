// Stand-in for the Bukkit API: a player's inventory, with four armour slots beside it.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.Objects;

public class PlayerInventory extends Inventory {
    private ItemStack[] armor = new ItemStack[4];

    public PlayerInventory() { super(36); }

    public ItemStack[] getArmorContents() { return armor.clone(); }

    public void setArmorContents(ItemStack[] items) { armor = Arrays.copyOf(items, 4); }

    @Override
    public String toString() {
        return super.toString() + ", armour " + Arrays.stream(armor).filter(Objects::nonNull).toList();
    }
}
