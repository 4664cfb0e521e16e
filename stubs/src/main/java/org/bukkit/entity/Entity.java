// Stand-in for the server API (stubs/), not the real one.
package org.bukkit.entity;

import java.util.Locale;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.util.Vector;

public class Entity {
    private final UUID uniqueId;
    private final EntityType type;
    private Location location;
    private String customName;
    private boolean customNameVisible;
    private boolean gravity = true;
    private boolean invulnerable;
    private boolean persistent = true;
    private Vector velocity = new Vector(0, 0, 0);
    private EntityDamageEvent lastDamageCause;

    public Entity(EntityType type, Location location) {
        this(UUID.randomUUID(), type, location);
    }

    protected Entity(UUID uniqueId, EntityType type, Location location) {
        this.uniqueId = uniqueId;
        this.type = type;
        this.location = location.clone();
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public EntityType getType() {
        return type;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    /**
     * Always succeeds and calls no event, unlike Bukkit, where a player's teleport fires a
     * cancellable PlayerTeleportEvent.
     */
    public boolean teleport(Location target) {
        getWorld().getEntities().remove(this);
        location = target.clone();
        getWorld().getEntities().add(this);
        return true;
    }

    public void remove() {
        getWorld().getEntities().remove(this);
    }

    public String getName() {
        if (customName != null) {
            return customName;
        }
        // ARMOR_STAND gives "Armor stand"; Bukkit uses the game's own entity name instead.
        String words = type.name().replace('_', ' ').toLowerCase(Locale.ROOT);
        return Character.toUpperCase(words.charAt(0)) + words.substring(1);
    }

    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }

    public boolean isCustomNameVisible() {
        return customNameVisible;
    }

    public void setCustomNameVisible(boolean customNameVisible) {
        this.customNameVisible = customNameVisible;
    }

    public void setGravity(boolean gravity) {
        this.gravity = gravity;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    /**
     * Velocity, gravity and the other flags are only stored; nothing moves or ticks here.
     */
    public void setVelocity(Vector velocity) {
        this.velocity = velocity;
    }

    public EntityDamageEvent getLastDamageCause() {
        return lastDamageCause;
    }

    public void setLastDamageCause(EntityDamageEvent lastDamageCause) {
        this.lastDamageCause = lastDamageCause;
    }
}
