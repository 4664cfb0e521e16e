// Stand-in for the server API (stubs/), not the real one.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public final class World {
    private final String name;
    private final Environment environment;
    private final Map<List<Integer>, Block> blocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final List<ParticleSpawn> spawnedParticles = new ArrayList<>();

    public World(String name, Environment environment) {
        this.name = name;
        this.environment = environment;
    }

    public String getName() {
        return name;
    }

    public Environment getEnvironment() {
        return environment;
    }

    /**
     * Fixed for every environment; in Bukkit, Nether and End worlds report 0 and 256.
     */
    public int getMinHeight() {
        return -64;
    }

    public int getMaxHeight() {
        return 320;
    }

    public Location getSpawnLocation() {
        return new Location(this, 0, 64, 0);
    }

    public Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(List.of(x, y, z), key -> new Block(this, x, y, z));
    }

    /**
     * Returns the live list, which this code edits directly; Bukkit returns a new list on each
     * call.
     */
    public List<Entity> getEntities() {
        return entities;
    }

    public Entity spawnEntity(Location location, EntityType type) {
        Entity entity = type == EntityType.ARMOR_STAND ? new ArmorStand(location) : new Entity(type, location);
        entities.add(entity);
        return entity;
    }

    public Item dropItemNaturally(Location location, ItemStack item) {
        Item dropped = new Item(location, item);
        entities.add(dropped);
        return dropped;
    }

    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type) {
        return entities.stream().filter(type::isInstance).map(type::cast).toList();
    }

    public <T extends Entity> Collection<T> getNearbyEntitiesByType(Class<? extends T> type, Location location, double radius) {
        return getEntitiesByClass(type).stream()
            .filter(entity -> entity.getLocation().distanceSquared(location) <= radius * radius)
            .map(entity -> (T) entity)
            .toList();
    }

    /**
     * Only records the call; the offsets and extra are dropped and no player sees anything.
     */
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {
        spawnedParticles.add(new ParticleSpawn(particle, location.clone(), count));
    }

    public List<ParticleSpawn> getSpawnedParticles() {
        return spawnedParticles;
    }

    public enum Environment {
        NORMAL,
        NETHER,
        THE_END
    }

    public record ParticleSpawn(Particle particle, Location location, int count) {
    }
}
