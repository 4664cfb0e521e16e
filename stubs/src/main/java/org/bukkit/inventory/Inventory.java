// Stand-in for the server API (stubs/), not the real one.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;

import org.bukkit.Material;

public class Inventory {
    private final ItemStack[] items;
    private final int addableSlots;

    public Inventory(int size) {
        this(size, size);
    }

    protected Inventory(int size, int addableSlots) {
        this.items = new ItemStack[size];
        this.addableSlots = addableSlots;
    }

    public int getSize() {
        return items.length;
    }

    public ItemStack getItem(int index) {
        return items[index];
    }

    public void setItem(int index, ItemStack item) {
        items[index] = item;
    }

    public ItemStack[] getContents() {
        return items.clone();
    }

    public void clear() {
        Arrays.fill(items, null);
    }

    /**
     * Fills similar stacks first, then empty slots; the map holds, by argument index, what did not fit.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int index = 0; index < stacks.length; index++) {
            ItemStack stack = stacks[index];
            // A null stack fails here with a NullPointerException, unlike Bukkit, which rejects it
            // with an IllegalArgumentException.
            int amount = stack.getAmount();
            for (int slot = 0; slot < addableSlots && amount > 0; slot++) {
                if (items[slot] != null && items[slot].isSimilar(stack)) {
                    int moved = Math.max(0, Math.min(amount, stack.getMaxStackSize() - items[slot].getAmount()));
                    items[slot].setAmount(items[slot].getAmount() + moved);
                    amount -= moved;
                }
            }
            for (int slot = 0; slot < addableSlots && amount > 0; slot++) {
                if (items[slot] == null || items[slot].getType() == Material.AIR) {
                    items[slot] = stack.clone();
                    items[slot].setAmount(Math.min(amount, stack.getMaxStackSize()));
                    amount -= items[slot].getAmount();
                }
            }
            if (amount > 0) {
                ItemStack leftover = stack.clone();
                leftover.setAmount(amount);
                leftovers.put(index, leftover);
            }
        }
        return leftovers;
    }
}
