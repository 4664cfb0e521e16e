// Stand-in for the server API (stubs/), not the real one.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

public final class SkullMeta extends ItemMeta {
    private Player owningPlayer;

    public boolean setOwningPlayer(Player owner) {
        owningPlayer = owner;
        return true;
    }

    @Override
    protected List<Object> values() {
        List<Object> values = new ArrayList<>(super.values());
        values.add(owningPlayer);
        return values;
    }
}
