// Stand-in for the server API (stubs/), not the real one.
package org.bukkit.inventory;

import java.util.Arrays;

public final class PlayerInventory extends Inventory {
    public PlayerInventory() {
        // Slots 0-35 storage (0-8 the hotbar), 36-39 armor boots first, 40 off hand; items are added to storage alone.
        super(41, 36);
    }

    public ItemStack[] getStorageContents() {
        return Arrays.copyOfRange(getContents(), 0, 36);
    }

    public void setStorageContents(ItemStack[] items) {
        setRange(0, 36, items);
    }

    public ItemStack[] getArmorContents() {
        return Arrays.copyOfRange(getContents(), 36, 40);
    }

    public void setArmorContents(ItemStack[] items) {
        setRange(36, 4, items);
    }

    public ItemStack getItemInOffHand() {
        return getItem(40);
    }

    public void setItemInOffHand(ItemStack item) {
        setItem(40, item);
    }

    private void setRange(int start, int length, ItemStack[] items) {
        for (int index = 0; index < length; index++) {
            setItem(start + index, index < items.length ? items[index] : null);
        }
    }
}
