// Stand-in for the server API (stubs/), not the real one.
package org.bukkit;

import java.util.Arrays;
import java.util.Locale;

/**
 * Only these constants exist in this stub, so matchMaterial gives null for names such as OAK_LOG,
 * which Bukkit finds.
 */
public enum Material {
    AIR(true, false, 64),
    STONE(true, true, 64),
    DIRT(true, true, 64),
    GRASS_BLOCK(true, true, 64),
    WATER(true, false, 64),
    LAVA(true, false, 64),
    FIRE(true, false, 64),
    SOUL_FIRE(true, false, 64),
    PLAYER_HEAD(true, true, 64),
    WITHER_SKELETON_SKULL(true, true, 64),
    COMPASS(false, false, 64),
    DIAMOND(false, false, 64),
    ENDER_PEARL(false, false, 16),
    IRON_SWORD(false, false, 1),
    DIAMOND_HELMET(false, false, 1),
    DIAMOND_BOOTS(false, false, 1),
    SHIELD(false, false, 1);

    private final boolean block;
    private final boolean solid;
    private final int maxStackSize;

    Material(boolean block, boolean solid, int maxStackSize) {
        this.block = block;
        this.solid = solid;
        this.maxStackSize = maxStackSize;
    }

    public boolean isBlock() {
        return block;
    }

    public boolean isSolid() {
        return solid;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    public static Material matchMaterial(String name) {
        String normalized = name.toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "").replace(' ', '_');
        return Arrays.stream(values()).filter(material -> material.name().equals(normalized)).findFirst().orElse(null);
    }
}
