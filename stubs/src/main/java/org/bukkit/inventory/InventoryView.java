// Stand-in for the server API (stubs/), not the real one.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public final class InventoryView {
    private final Inventory top;
    private final Inventory bottom;
    private final HumanEntity player;

    public InventoryView(Inventory top, Inventory bottom, HumanEntity player) {
        this.top = top;
        this.bottom = bottom;
        this.player = player;
    }

    public Inventory getTopInventory() {
        return top;
    }

    public Inventory getBottomInventory() {
        return bottom;
    }

    public HumanEntity getPlayer() {
        return player;
    }

    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= top.getSize() + 36) {
            return null;
        }
        return rawSlot < top.getSize() ? top : bottom;
    }

    /**
     * Raw slots past the top inventory run over the player's storage rows 9-35 first and the hotbar 0-8 last.
     */
    public int convertSlot(int rawSlot) {
        int index = rawSlot - top.getSize();
        if (index < 0) {
            return rawSlot;
        }
        return index < 27 ? index + 9 : index - 27;
    }
}
