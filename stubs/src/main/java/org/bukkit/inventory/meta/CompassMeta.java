// Stand-in for the server API (stubs/), not the real one.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;

public final class CompassMeta extends ItemMeta {
    private Location lodestone;
    private boolean lodestoneTracked = true;

    public Location getLodestone() {
        return lodestone == null ? null : lodestone.clone();
    }

    public void setLodestone(Location lodestone) {
        this.lodestone = lodestone == null ? null : lodestone.clone();
    }

    /**
     * Bukkit pairs this with isLodestoneTracked; this stub has no getter for the flag.
     */
    public void setLodestoneTracked(boolean tracked) {
        lodestoneTracked = tracked;
    }

    @Override
    protected List<Object> values() {
        List<Object> values = new ArrayList<>(super.values());
        values.add(lodestone);
        values.add(lodestoneTracked);
        return values;
    }
}
