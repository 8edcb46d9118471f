// Stand-in for the Bukkit API (no registry serves Paper): slots of item stacks, 64 to a slot.
package org.bukkit.inventory;

import java.util.HashMap;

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

    /** Fills similar stacks first, then empty slots; what does not fit comes back by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int rest = items[i].getAmount();
            for (int j = 0; j < slots.length && rest > 0; j++) {
                if (slots[j] != null && slots[j].isSimilar(items[i])) {
                    int moved = Math.min(rest, 64 - slots[j].getAmount());
                    slots[j].setAmount(slots[j].getAmount() + moved);
                    rest -= moved;
                }
            }
            for (int j = 0; j < slots.length && rest > 0; j++) {
                if (slots[j] == null) {
                    int moved = Math.min(rest, 64);
                    slots[j] = new ItemStack(items[i].getType(), moved);
                    rest -= moved;
                }
            }
            if (rest > 0) left.put(i, new ItemStack(items[i].getType(), rest));
        }
        return left;
    }
}
