// Stand-in for the server API (stubs/), not the real one.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND,
    OFF_HAND
}
