// Stand-in for the server API (stubs/), not the real one.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public class HumanEntity extends Entity {
    private final PlayerInventory inventory = new PlayerInventory();
    private final Inventory crafting = new Inventory(5);
    private InventoryView openView;

    protected HumanEntity(UUID uniqueId, EntityType type, Location location) {
        super(uniqueId, type, location);
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public InventoryView getOpenInventory() {
        return openView != null ? openView : new InventoryView(crafting, inventory, this);
    }

    public InventoryView openInventory(Inventory top) {
        closeInventory();
        // Fires no InventoryOpenEvent and never returns null, unlike Bukkit, where a cancelled
        // open event gives null.
        openView = new InventoryView(top, inventory, this);
        return openView;
    }

    public void closeInventory() {
        InventoryView view = openView;
        openView = null;
        if (view != null) {
            Bukkit.getServer().getPluginManager().callEvent(new InventoryCloseEvent(view));
        }
    }
}
