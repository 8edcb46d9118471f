// Stand-in for the Bukkit API (no registry serves Paper): a dropped item stack.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public class Item extends Entity {
    private ItemStack itemStack = new ItemStack(Material.STONE);

    public Item(EntityType type, Location location) { super(type, location); }

    public ItemStack getItemStack() { return itemStack; }
    public void setItemStack(ItemStack itemStack) { this.itemStack = itemStack; }
}
