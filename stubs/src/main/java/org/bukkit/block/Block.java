// Stand-in for the server API (stubs/), not the real one.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.profile.PlayerProfile;

public final class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;
    private Material type = Material.AIR;
    private PlayerProfile ownerProfile;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Material getType() {
        return type;
    }

    public void setType(Material type) {
        setType(type, true);
    }

    /**
     * applyPhysics is ignored, no neighbours update, and any skull owner is cleared.
     */
    public void setType(Material type, boolean applyPhysics) {
        apply(type, null);
    }

    public boolean isEmpty() {
        return type == Material.AIR;
    }

    public boolean isPassable() {
        return !type.isSolid();
    }

    public BlockState getState() {
        return type == Material.PLAYER_HEAD || type == Material.WITHER_SKELETON_SKULL ? new Skull(this) : new BlockState(this);
    }

    PlayerProfile getOwnerProfile() {
        return ownerProfile;
    }

    void apply(Material type, PlayerProfile ownerProfile) {
        this.type = type;
        this.ownerProfile = ownerProfile;
    }
}
