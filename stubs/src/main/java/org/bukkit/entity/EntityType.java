// Stand-in for the server API (stubs/), not the real one.
package org.bukkit.entity;

public enum EntityType {
    PLAYER,
    ARMOR_STAND,
    ITEM,
    EXPERIENCE_ORB,
    ZOMBIE
}
