// Stand-in for the Bukkit API (no registry serves Paper): slots of item stacks, 64 to a slot.
package org.bukkit.inventory;

public class Inventory {
    private final ItemStack[] slots;

    public Inventory(int size) { this.slots = new ItemStack[size]; }

    public ItemStack[] getContents() { return slots.clone(); }

    public int firstEmpty() {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null) return i;
        }
        return -1;
    }

    public boolean containsAtLeast(ItemStack item, int amount) {
        int found = 0;
        for (ItemStack s : slots) {
            if (s != null && s.isSimilar(item)) found += s.getAmount();
        }
        return found >= amount;
    }

    /** Puts each stack into the first empty slot; what finds none is dropped. */
    public void addItem(ItemStack... items) {
        for (ItemStack item : items) {
            int slot = firstEmpty();
            if (slot != -1) slots[slot] = item;
        }
    }
}
