// Stand-in for the server API (stubs/), not the real one.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.profile.PlayerProfile;

public class BlockState {
    private final Block block;
    private final Material type;
    protected PlayerProfile ownerProfile;

    BlockState(Block block) {
        this.block = block;
        this.type = block.getType();
        this.ownerProfile = block.getOwnerProfile();
    }

    /**
     * applyPhysics is ignored; only type and owner profile are written back.
     */
    public boolean update(boolean force, boolean applyPhysics) {
        if (!force && block.getType() != type) {
            return false;
        }
        block.apply(type, ownerProfile);
        return true;
    }
}
