// Stand-in for the server API (stubs/), not the real one.
package org.bukkit.entity;

import org.bukkit.Location;

public final class ArmorStand extends Entity {
    private boolean visible = true;
    private boolean marker;
    private boolean small;

    public ArmorStand(Location location) {
        super(EntityType.ARMOR_STAND, location);
    }

    /**
     * These flags are only stored; Bukkit also offers getters for them.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setMarker(boolean marker) {
        this.marker = marker;
    }

    public void setSmall(boolean small) {
        this.small = small;
    }
}
