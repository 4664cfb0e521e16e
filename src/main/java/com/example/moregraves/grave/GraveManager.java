/*
 * Keeps player graves: on death, createGrave copies the inventory into an immutable GraveRecord,
 * places a head block (plus an optional marker block) at a safe spot nearby, and leaves a floating
 * name tag and a compass pointing to it. Every record lives in the graves map, keyed by grave id,
 * and saveAll writes that map to graves.yml after each change; loadAll rebuilds it and re-places
 * blocks and holograms. A repeating tick drops the items of expired graves, refreshes countdown
 * holograms and particles, and removes stray name tags. Players empty a grave either all at once
 * through restoreGrave or slot by slot through a 54-slot preview inventory whose clicks update the
 * record.
 */
package com.example.moregraves.grave;

import com.example.moregraves.MoreGravesPlugin;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Skull;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.CompassMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public final class GraveManager {
    /**
     * Record arrays are always padded or cut to these sizes: 36 storage slots (hotbar plus main
     * inventory), 4 armor slots and 4 extra slots, the first of which holds the owner's head.
     */
    private static final int STORAGE_SLOTS = 36;
    private static final int ARMOR_SLOTS = 4;
    private static final int BONUS_SLOTS = 4;
    /**
     * Only these style keys are accepted from config, and getHeadTextureUrl uses the "tombstone"
     * entry for any stored style that is not listed here.
     */
    private static final Map<String, String> HEAD_STYLES = Map.of(
        "tombstone", "http://textures.minecraft.net/texture/114f1e163335cd1b232747610329496286aa7d727d82dad22f79844c1a59f526",
        "grave", "http://textures.minecraft.net/texture/b7cab56c82cb81bdb9979a464bc9d3ba3e6722ba122cf6c52873010a2b59aefe",
        "dark", "http://textures.minecraft.net/texture/29f27773f08dcc685473a21f6476feb6aad89ac24a13f04ef63692b9ac9fea90"
    );

    private final MoreGravesPlugin plugin;
    private final File gravesFile;
    private final YamlConfiguration gravesConfig;
    /**
     * Maps grave id to its record; saveAll writes this map out, and records are replaced rather
     * than changed when their contents change.
     */
    private final Map<UUID, GraveRecord> graves = new HashMap<>();
    /**
     * Maps grave id to the entity id of its armor stand name tag, so the stand can be found again
     * for teleporting, renaming or removal.
     */
    private final Map<UUID, UUID> holograms = new HashMap<>();
    /**
     * Maps a viewing player's id to the grave they are previewing; it always changes together with
     * openPreviewInventories.
     */
    private final Map<UUID, UUID> openPreviewGraves = new HashMap<>();
    /**
     * Holds the exact inventory shown to each viewer, so clicks and close events from any other
     * inventory can be told apart and ignored.
     */
    private final Map<UUID, Inventory> openPreviewInventories = new HashMap<>();
    /**
     * Maps player id to a grave whose compass is still owed; the entry is filled by createGrave
     * and taken by givePendingCompass.
     */
    private final Map<UUID, UUID> pendingCompasses = new HashMap<>();
    private BukkitTask tickerTask;

    public GraveManager(MoreGravesPlugin plugin) {
        this.plugin = plugin;
        this.gravesFile = new File(plugin.getDataFolder(), "graves.yml");
        this.gravesConfig = YamlConfiguration.loadConfiguration(gravesFile);
    }

    public void startTasks() {
        // The config value serves as both the first delay and the period, with a floor of 20
        // ticks, so a value of 5 still runs once every 20 ticks.
        long interval = Math.max(20L, plugin.getConfig().getLong("grave.update-interval-ticks", 20L));
        this.tickerTask = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, interval, interval);
    }

    public void shutdown() {
        if (tickerTask != null) {
            tickerTask.cancel();
        }
        clearHolograms();
        saveAll();
    }

    public void reload() {
        // loadAll reads the YAML object loaded in the constructor, so this reload refreshes the
        // plugin config but rebuilds graves from the data already in memory.
        plugin.reloadConfig();
        loadAll();
        if (tickerTask != null) {
            tickerTask.cancel();
        }
        startTasks();
    }

    public void loadAll() {
        // Old stands are removed before the map is cleared, because clearHolograms needs the
        // current ids to find them and a new stand is spawned for each loaded grave.
        clearHolograms();
        graves.clear();
        // With no file on disk, saveAll writes the current (now empty) map, so the file exists
        // from then on.
        if (!gravesFile.exists()) {
            saveAll();
            return;
        }
        ConfigurationSection section = gravesConfig.getConfigurationSection("graves");
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            ConfigurationSection graveSection = section.getConfigurationSection(key);
            if (graveSection == null) {
                continue;
            }
            // A grave whose world is not loaded is left out of the map but kept in the YAML,
            // because saveAll only wipes keys whose world resolves.
            World world = getWorld(graveSection.getString("world"));
            if (world == null) {
                plugin.getLogger().warning("Skipped grave " + key + " because the world is missing.");
                continue;
            }
            Location baseLocation = new Location(world, graveSection.getDouble("base.x"), graveSection.getDouble("base.y"), graveSection.getDouble("base.z"));
            Location markerLocation = null;
            if (graveSection.isConfigurationSection("marker")) {
                markerLocation = new Location(world, graveSection.getDouble("marker.x"), graveSection.getDouble("marker.y"), graveSection.getDouble("marker.z"));
            }
            // The section key and owner-id must be valid UUID strings; a malformed value throws
            // and stops the loop, so the graves after it are not loaded.
            GraveRecord record = new GraveRecord(
                UUID.fromString(key),
                UUID.fromString(Objects.requireNonNull(graveSection.getString("owner-id"))),
                graveSection.getString("owner-name", "Unknown"),
                baseLocation,
                markerLocation,
                readFixedItems(graveSection, "storage", STORAGE_SLOTS),
                readFixedItems(graveSection, "armor", ARMOR_SLOTS),
                graveSection.getItemStack("offhand"),
                readFixedItems(graveSection, "bonus", BONUS_SLOTS),
                graveSection.getString("head-style", "tombstone"),
                graveSection.getString("death-cause", "Onbekend"),
                graveSection.getInt("stored-experience"),
                graveSection.getLong("created-at"),
                graveSection.getLong("expires-at")
            );
            graves.put(record.id(), record);
            // Re-places the base block and any marker that is missing, in case the blocks changed
            // while the data was on disk.
            ensureStructure(record);
            spawnOrRefreshHologram(record);
        }
    }

    public void saveAll() {
        // Graves in loaded worlds are wiped first so that removed graves disappear from the file;
        // graves skipped by loadAll because their world is missing stay as they are.
        ConfigurationSection section = gravesConfig.getConfigurationSection("graves");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                if (getWorld(section.getString(key + ".world")) != null) {
                    section.set(key, null);
                }
            }
        }
        // Every grave in the map is written in full, so changes made through
        // setRecordItemAtPreviewSlot are saved just by calling this method again.
        for (GraveRecord record : graves.values()) {
            String path = "graves." + record.id();
            gravesConfig.set(path + ".owner-id", record.ownerId().toString());
            gravesConfig.set(path + ".owner-name", record.ownerName());
            gravesConfig.set(path + ".world", record.baseLocation().getWorld().getName());
            // Only block coordinates are stored, so a location at 10.7 is read back as 10.0.
            gravesConfig.set(path + ".base.x", record.baseLocation().getBlockX());
            gravesConfig.set(path + ".base.y", record.baseLocation().getBlockY());
            gravesConfig.set(path + ".base.z", record.baseLocation().getBlockZ());
            if (record.markerLocation() != null) {
                gravesConfig.set(path + ".marker.x", record.markerLocation().getBlockX());
                gravesConfig.set(path + ".marker.y", record.markerLocation().getBlockY());
                gravesConfig.set(path + ".marker.z", record.markerLocation().getBlockZ());
            } else {
                // Setting the marker path to null deletes any marker coordinates saved earlier for
                // this grave.
                gravesConfig.set(path + ".marker", null);
            }
            gravesConfig.set(path + ".created-at", record.createdAtEpochSecond());
            gravesConfig.set(path + ".expires-at", record.expiresAtEpochSecond());
            // Arrays are stored as YAML lists that keep null slots, so readFixedItems can put each
            // item back at its index.
            gravesConfig.set(path + ".storage", record.storageContents());
            gravesConfig.set(path + ".armor", record.armorContents());
            gravesConfig.set(path + ".offhand", record.offHand());
            gravesConfig.set(path + ".bonus", record.bonusContents());
            gravesConfig.set(path + ".head-style", record.headStyle());
            gravesConfig.set(path + ".death-cause", record.deathCause());
            gravesConfig.set(path + ".stored-experience", record.storedExperience());
        }
        try {
            gravesConfig.save(gravesFile);
        } catch (IOException exception) {
            plugin.getLogger().severe("Could not save graves.yml: " + exception.getMessage());
        }
    }

    public Optional<GraveRecord> getByLocation(Location location) {
        // Matches either the base block or the marker block; if two graves share a block, the
        // first one the HashMap yields wins.
        return graves.values().stream()
            .filter(record -> sameBlock(record.baseLocation(), location)
                || record.markerLocation() != null && sameBlock(record.markerLocation(), location))
            .findFirst();
    }

    public boolean createGrave(Player player, Location deathLocation, String deathCause, int droppedExperience) {
        PlayerInventory inventory = player.getInventory();
        // Items are cloned before the inventory is cleared at the end, so the record does not
        // share stacks with the player.
        ItemStack[] storage = cloneFixed(inventory.getStorageContents(), STORAGE_SLOTS);
        ItemStack[] armor = cloneFixed(inventory.getArmorContents(), ARMOR_SLOTS);
        ItemStack offHand = cloneItem(inventory.getItemInOffHand());
        ItemStack[] bonus = new ItemStack[BONUS_SLOTS];
        // The extra slots are left out of this check on purpose, since bonus[0] always gets the
        // head next; a player carrying nothing gets no grave and keeps their (empty) inventory.
        if (isCompletelyEmpty(storage, armor, offHand)) {
            return false;
        }
        bonus[0] = createPlayerHead(player);

        // If no usable spot is found anywhere, nothing is placed and the inventory is not touched,
        // so the caller can let the normal drops happen.
        Location baseLocation = findPlacementLocation(player, deathLocation).orElse(null);
        if (baseLocation == null) {
            return false;
        }

        Location markerLocation = findMarkerLocation(baseLocation);
        long now = Instant.now().getEpochSecond();
        // Lifetime has a floor of 60 seconds; the default of 10800 seconds makes a grave last
        // three hours.
        long lifetime = Math.max(60L, plugin.getConfig().getLong("grave.lifetime-seconds", 10800L));
        String headStyle = pickHeadStyle();
        GraveRecord record = new GraveRecord(
            UUID.randomUUID(),
            player.getUniqueId(),
            player.getName(),
            baseLocation,
            markerLocation,
            storage,
            armor,
            offHand,
            bonus,
            headStyle,
            deathCause,
            droppedExperience,
            now,
            now + lifetime
        );
        // The grave is registered, placed and saved before the inventory is cleared, so the items
        // exist in the record before they leave the player.
        graves.put(record.id(), record);
        placeStructure(record);
        saveAll();
        spawnOrRefreshHologram(record);
        inventory.clear();
        // The compass is not given now but queued, and givePendingCompass hands it out later for
        // this player.
        pendingCompasses.put(player.getUniqueId(), record.id());
        player.sendMessage(message(player, "grave.compass"));
        player.sendMessage(message(player, "grave.created", Map.of(
            "world", baseLocation.getWorld().getName(),
            "x", Integer.toString(baseLocation.getBlockX()),
            "y", Integer.toString(baseLocation.getBlockY()),
            "z", Integer.toString(baseLocation.getBlockZ())
        )));
        return true;
    }

    public boolean canOpen(Player player, GraveRecord record) {
        // With the option off, anyone may open any grave; otherwise only the owner or a holder of
        // moregraves.open.others may.
        if (!plugin.getConfig().getBoolean("grave.only-owner-can-open", true)) {
            return true;
        }
        return player.getUniqueId().equals(record.ownerId()) || player.hasPermission("moregraves.open.others");
    }

    public void notifyDenied(Player player) {
        player.sendMessage(message(player, "grave.open-denied"));
    }

    public boolean restoreGrave(Player player, Location location) {
        // Returns false only when no grave is at the location, so the caller can tell grave blocks
        // from other blocks even when access is denied.
        Optional<GraveRecord> optional = getByLocation(location);
        if (optional.isEmpty()) {
            return false;
        }
        GraveRecord record = optional.get();
        if (!canOpen(player, record)) {
            notifyDenied(player);
            return true;
        }
        // The grave is removed and its blocks broken before the items are handed back, so it
        // cannot be emptied twice.
        consumeGrave(record, true);
        restoreToPlayer(player, record);
        player.sendMessage(message(player, "grave.restored"));
        return true;
    }

    public boolean openGravePreview(Player player, Location location) {
        Optional<GraveRecord> optional = getByLocation(location);
        if (optional.isEmpty()) {
            return false;
        }
        GraveRecord record = optional.get();
        if (!canOpen(player, record)) {
            notifyDenied(player);
            return true;
        }

        // The title uses the default language rather than the viewer's, and always has 54 slots,
        // so it fits the layout of buildPreviewContents.
        Inventory inventory = Bukkit.createInventory(null, 54, message(plugin.getLanguageManager().getDefaultLanguage(), "grave.preview-title", Map.of("player", record.ownerName())));
        ItemStack[] preview = buildPreviewContents(record);
        for (int slot = 0; slot < preview.length && slot < inventory.getSize(); slot++) {
            inventory.setItem(slot, preview[slot]);
        }
        // Both maps are filled before the inventory opens, so the first click event already finds
        // the tracking data.
        openPreviewGraves.put(player.getUniqueId(), record.id());
        openPreviewInventories.put(player.getUniqueId(), inventory);
        player.openInventory(inventory);
        return true;
    }

    public boolean isPreviewInventory(Player player) {
        // True while a preview is tracked for this player, whichever inventory they have open.
        return openPreviewGraves.containsKey(player.getUniqueId());
    }

    public boolean isPreviewTopInventory(Player player, Inventory inventory) {
        // Compares against the stored inventory object, so another inventory with the same title
        // does not match.
        return inventory != null && inventory.equals(openPreviewInventories.get(player.getUniqueId()));
    }

    public void handlePreviewClose(Player player, Inventory inventory) {
        Inventory trackedInventory = openPreviewInventories.get(player.getUniqueId());
        // A close event for another inventory (for example a new preview that replaced this one)
        // must not drop the current tracking.
        if (trackedInventory == null || !trackedInventory.equals(inventory)) {
            return;
        }
        openPreviewGraves.remove(player.getUniqueId());
        openPreviewInventories.remove(player.getUniqueId());
    }

    public boolean handlePreviewClick(Player player, Inventory clickedInventory, Inventory topInventory, int rawSlot, ClickType clickType) {
        UUID graveId = openPreviewGraves.get(player.getUniqueId());
        Inventory previewInventory = openPreviewInventories.get(player.getUniqueId());
        // Returns false when this click has nothing to do with a tracked preview; true means the
        // preview handled (and took over) the click.
        if (graveId == null || previewInventory == null || topInventory == null) {
            return false;
        }
        if (!previewInventory.equals(topInventory)) {
            return false;
        }
        // Clicks in the player's own lower inventory are claimed but do nothing, so items cannot
        // be moved into the grave.
        if (clickedInventory == null || !clickedInventory.equals(topInventory)) {
            return true;
        }
        // Raw slots outside the top inventory, such as clicks outside the window, are claimed and
        // ignored.
        if (rawSlot < 0 || rawSlot >= topInventory.getSize()) {
            return true;
        }

        GraveRecord record = graves.get(graveId);
        // The grave was removed while the window was open (for example it expired), so the view is
        // closed.
        if (record == null) {
            player.closeInventory();
            return true;
        }

        ItemStack current = getRecordItemAtPreviewSlot(record, rawSlot);
        // The record, not the shown inventory, decides what can be taken, so an empty record slot
        // gives nothing even if the view shows an item.
        if (current == null || current.getType() == Material.AIR) {
            return true;
        }

        // Right-click takes one item and any other click takes the whole stack: with 16 in the
        // slot, right-click takes 1 and leaves 15, left-click takes 16 and leaves null.
        int amountToTake = clickType.isRightClick() ? 1 : current.getAmount();
        amountToTake = Math.max(1, Math.min(amountToTake, current.getAmount()));

        ItemStack taken = current.clone();
        taken.setAmount(amountToTake);

        int remainingAmount = current.getAmount() - amountToTake;
        ItemStack remaining = null;
        if (remainingAmount > 0) {
            remaining = current.clone();
            remaining.setAmount(remainingAmount);
        }

        // The record is replaced and saved before the items reach the player, so a crash in
        // between cannot give the same items twice.
        GraveRecord updated = setRecordItemAtPreviewSlot(record, rawSlot, remaining);
        graves.put(graveId, updated);
        previewInventory.setItem(rawSlot, cloneItem(remaining));
        saveAll();

        // Whatever does not fit in the player's inventory is dropped at their feet instead of
        // being lost.
        Map<Integer, ItemStack> leftovers = player.getInventory().addItem(taken);
        leftovers.values().forEach(item -> player.getWorld().dropItemNaturally(player.getLocation(), item));
        player.updateInventory();

        // The bonus slots count here, so the grave stays until the head and every other item are
        // taken too.
        if (isCompletelyEmpty(updated.storageContents(), updated.armorContents(), updated.offHand(), updated.bonusContents())) {
            removeGrave(updated, false, true);
            player.closeInventory();
        }
        return true;
    }

    public void givePendingCompass(Player player) {
        // The entry is removed even if the grave no longer exists, so a compass is owed only once.
        UUID graveId = pendingCompasses.remove(player.getUniqueId());
        if (graveId == null) {
            return;
        }
        GraveRecord record = graves.get(graveId);
        if (record == null) {
            return;
        }
        giveCompass(player, record);
    }

    public void breakGrave(Location location) {
        // The grave's items are dropped on the ground and the grave is removed with its blocks,
        // like an expiry.
        getByLocation(location).ifPresent(this::dropAndRemove);
    }

    public boolean protectFromExternalBreak(Location location) {
        // True for both the base and marker blocks, telling the caller that this block belongs to
        // a grave.
        return getByLocation(location).isPresent();
    }

    private void closePreviewViewers(UUID graveId) {
        // The viewer ids are collected into a list first, because both maps are changed inside the
        // loop.
        List<UUID> viewers = openPreviewGraves.entrySet().stream()
            .filter(entry -> entry.getValue().equals(graveId))
            .map(Map.Entry::getKey)
            .toList();
        for (UUID viewerId : viewers) {
            Inventory trackedInventory = openPreviewInventories.remove(viewerId);
            openPreviewGraves.remove(viewerId);
            Player viewer = Bukkit.getPlayer(viewerId);
            // The window is closed only if the player still shows this exact inventory, so a
            // different window they opened is not closed.
            if (viewer != null && viewer.isOnline() && trackedInventory != null && viewer.getOpenInventory().getTopInventory().equals(trackedInventory)) {
                viewer.closeInventory();
            }
        }
    }

    private void restoreToPlayer(Player player, GraveRecord record) {
        PlayerInventory inventory = player.getInventory();
        // Compasses for this grave are taken out first so they are not dropped on the ground with
        // the rest of the current inventory.
        removeMatchingCompasses(player, record);
        // Anything the player carries now is dropped at their location, so the stored items fit
        // into empty slots.
        dropCurrentInventory(player, inventory);
        inventory.setStorageContents(cloneFixed(record.storageContents(), STORAGE_SLOTS));
        inventory.setArmorContents(cloneFixed(record.armorContents(), ARMOR_SLOTS));
        inventory.setItemInOffHand(cloneItem(record.offHand()));
        // The extra slots go through addItem and may land anywhere, with overflow dropped, because
        // they have no fixed place in the inventory.
        giveBonusItems(player, record.bonusContents());
        // A second pass removes any matching compass that came back with the stored contents or
        // the bonus items.
        removeMatchingCompasses(player, record);
        // Only half the stored experience comes back, rounded down by integer division: 37 stored
        // gives 18.
        player.giveExp(Math.max(0, record.storedExperience() / 2));
        player.updateInventory();
    }

    private void dropCurrentInventory(Player player, PlayerInventory inventory) {
        dropItems(player.getLocation(), inventory.getStorageContents());
        dropItems(player.getLocation(), inventory.getArmorContents());
        dropItems(player.getLocation(), new ItemStack[]{inventory.getItemInOffHand()});
        // The inventory is cleared only after its contents were dropped as item entities.
        inventory.clear();
    }

    private void dropRecordItems(GraveRecord record) {
        // Items drop from the middle of the grave block, slightly raised, instead of from its
        // corner.
        Location dropLocation = record.baseLocation().clone().add(0.5, 0.4, 0.5);
        dropItems(dropLocation, record.storageContents());
        dropItems(dropLocation, record.armorContents());
        dropItems(dropLocation, new ItemStack[]{record.offHand()});
        dropItems(dropLocation, record.bonusContents());
    }

    private void dropItems(Location location, ItemStack[] items) {
        for (ItemStack item : items) {
            if (item == null || item.getType() == Material.AIR) {
                continue;
            }
            Item dropped = location.getWorld().dropItemNaturally(location, item.clone());
            // The small upward velocity replaces the random scatter of dropItemNaturally, so items
            // stay close to the grave.
            dropped.setVelocity(new Vector(0.0D, 0.1D, 0.0D));
        }
    }

    private void tick() {
        // Name tags are checked before the graves are handled, so tags without a grave or in the
        // wrong place are gone before new ones are spawned.
        cleanupOrphanedHolograms();
        cleanupDetachedHolograms();
        // Graves are sorted by expiry into a new list, so dropAndRemove can remove graves from the
        // map during the loop without breaking the iteration.
        List<GraveRecord> ordered = graves.values().stream()
            .sorted(Comparator.comparingLong(GraveRecord::expiresAtEpochSecond))
            .toList();
        long now = Instant.now().getEpochSecond();
        for (GraveRecord record : ordered) {
            // A grave counts as expired from the very second its expiry time is reached.
            if (record.expiresAtEpochSecond() <= now) {
                dropAndRemove(record);
                continue;
            }
            // The hologram is refreshed each tick to keep the countdown current and to respawn a
            // stand that is missing.
            spawnOrRefreshHologram(record);
            spawnParticles(record);
        }
    }

    private void dropAndRemove(GraveRecord record) {
        dropRecordItems(record);
        Player owner = Bukkit.getPlayer(record.ownerId());
        if (owner != null && owner.isOnline()) {
            owner.sendMessage(message(owner, "grave.broken"));
        }
        // The same broadcast is sent for expiry and for breakGrave, since both paths go through
        // this method.
        Bukkit.broadcastMessage(message(plugin.getLanguageManager().getDefaultLanguage(), "grave.expired", Map.of("player", record.ownerName())));
        // Items were dropped first, so the removal only clears tracking, blocks and compasses.
        removeGrave(record, false, true);
    }

    private void consumeGrave(GraveRecord record, boolean breakBlock) {
        // Viewers are closed first so no preview click can reach the record after it leaves the
        // map.
        closePreviewViewers(record.id());
        removeHologram(record.id());
        // Besides the tracked stand, any tag near the grave that looks like this owner's is
        // removed, which catches copies the map no longer knows about.
        cleanupNearbyHolograms(record);
        graves.remove(record.id());
        // A compass still owed for this grave is dropped from the queue, since its target is gone.
        pendingCompasses.entrySet().removeIf(entry -> entry.getValue().equals(record.id()));
        if (breakBlock) {
            clearStructure(record);
        }
        // Saving right away makes the grave's removal from the map show in the file.
        saveAll();
    }

    private void removeGrave(GraveRecord record, boolean silent, boolean breakBlock) {
        consumeGrave(record, breakBlock);
        Player owner = Bukkit.getPlayer(record.ownerId());
        if (owner != null && owner.isOnline()) {
            // Compasses can only be taken from an owner who is online; offline owners keep theirs.
            removeMatchingCompasses(owner, record);
        }
        if (!silent) {
            plugin.getLogger().info("Removed grave " + record.id() + " for " + record.ownerName());
        }
    }

    private void placeStructure(GraveRecord record) {
        applyBaseBlock(record.baseLocation().getBlock(), record.headStyle());
        if (record.markerLocation() != null) {
            // Block changes pass false for physics, so the placed blocks do not trigger neighbour
            // updates.
            record.markerLocation().getBlock().setType(getMarkerMaterial(), false);
        }
    }

    private void ensureStructure(GraveRecord record) {
        applyBaseBlock(record.baseLocation().getBlock(), record.headStyle());
        // Unlike placeStructure, the marker is only written when it differs, avoiding needless
        // block changes on load.
        if (record.markerLocation() != null && record.markerLocation().getBlock().getType() != getMarkerMaterial()) {
            record.markerLocation().getBlock().setType(getMarkerMaterial(), false);
        }
    }

    private void clearStructure(GraveRecord record) {
        // Blocks are only removed when they still have the grave material, so a block the world
        // replaced is not broken.
        if (record.baseLocation().getBlock().getType() == getBaseMaterial()) {
            record.baseLocation().getBlock().setType(Material.AIR, false);
        }
        if (record.markerLocation() != null
            && record.markerLocation().getBlock().getType() != Material.AIR
            && record.markerLocation().getBlock().getType() == getMarkerMaterial()) {
            record.markerLocation().getBlock().setType(Material.AIR, false);
        }
    }

    private Optional<Location> findPlacementLocation(Player player, Location deathLocation) {
        // The radius has a floor of 1 and defaults to 3.
        int radius = Math.max(1, plugin.getConfig().getInt("grave.search-radius", 3));
        List<Location> candidates = new ArrayList<>();
        World world = deathLocation.getWorld();
        int deathX = deathLocation.getBlockX();
        int deathY = deathLocation.getBlockY();
        int deathZ = deathLocation.getBlockZ();

        // Checks a box five blocks tall centred on the death block: with radius 3 that is 5 × 7 ×
        // 7 = 245 spots.
        for (int y = -2; y <= 2; y++) {
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    candidates.add(new Location(world, deathX + x, deathY + y, deathZ + z));
                }
            }
        }

        // Each column in the radius also adds its highest usable spot, so a death in mid-air or
        // deep water can still find ground.
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                int worldX = deathX + x;
                int worldZ = deathZ + z;
                findSafeSurfaceLocation(world, worldX, worldZ).ifPresent(candidates::add);
            }
        }

        // The usable spot closest to the death point wins, compared by squared distance.
        Optional<Location> nearby = candidates.stream()
            .filter(this::isUsableSpot)
            .min(Comparator.comparingDouble(location -> location.distanceSquared(deathLocation)));
        if (nearby.isPresent()) {
            return nearby;
        }

        // The second round scans only surface spots, with a radius of at least 16: radius 3 gives
        // 16, so 33 × 33 = 1089 columns.
        int extendedRadius = Math.max(16, radius * 4);
        List<Location> extended = new ArrayList<>();
        for (int x = -extendedRadius; x <= extendedRadius; x++) {
            for (int z = -extendedRadius; z <= extendedRadius; z++) {
                int worldX = deathX + x;
                int worldZ = deathZ + z;
                findSafeSurfaceLocation(world, worldX, worldZ).ifPresent(extended::add);
            }
        }

        Optional<Location> wider = extended.stream()
            .filter(this::isUsableSpot)
            .min(Comparator.comparingDouble(location -> location.distanceSquared(deathLocation)));
        if (wider.isPresent()) {
            return wider;
        }

        // Next comes the bed spawn, either as it is or the top usable spot in its column.
        Location respawn = player.getBedSpawnLocation();
        if (respawn != null && respawn.getWorld() != null) {
            if (isUsableSpot(respawn)) {
                return Optional.of(respawn);
            }
            Optional<Location> respawnSurface = findSafeSurfaceLocation(respawn.getWorld(), respawn.getBlockX(), respawn.getBlockZ());
            if (respawnSurface.isPresent() && isUsableSpot(respawnSurface.get())) {
                return respawnSurface;
            }
        }

        // Last comes the world spawn of the death world, then the top usable spot in that column;
        // if all fail, no grave is made.
        Location spawn = world.getSpawnLocation();
        if (spawn != null && isUsableSpot(spawn)) {
            return Optional.of(spawn);
        }

        return findSafeSurfaceLocation(world, spawn.getBlockX(), spawn.getBlockZ()).filter(this::isUsableSpot);
    }

    private Optional<Location> findSafeSurfaceLocation(World world, int x, int z) {
        // Scans from near the top of the world downwards and returns the first usable spot, so
        // each column gives its highest one.
        int minY = world.getMinHeight() + 1;
        for (int y = world.getMaxHeight() - 2; y >= minY; y--) {
            Location candidate = new Location(world, x, y + 1, z);
            if (isUsableSpot(candidate)) {
                return Optional.of(candidate);
            }
        }
        return Optional.empty();
    }

    private boolean isUsableSpot(Location location) {
        // In the Nether, spots at Y 127 and above are refused, which keeps graves off the bedrock
        // roof.
        if (location.getWorld().getEnvironment() == World.Environment.NETHER && location.getBlockY() >= 127) {
            return false;
        }
        Block feet = location.getBlock();
        Block head = location.clone().add(0, 1, 0).getBlock();
        Block ground = location.clone().add(0, -1, 0).getBlock();
        // Feet and head blocks must be air or passable so the spot has room; the block below must
        // be solid.
        if (!feet.isEmpty() && !feet.isPassable()) {
            return false;
        }
        if (!head.isEmpty() && !head.isPassable()) {
            return false;
        }
        if (!ground.getType().isSolid()) {
            return false;
        }
        Material groundType = ground.getType();
        // After the solid check, the material is also compared with liquids and fire.
        return groundType != Material.LAVA
            && groundType != Material.WATER
            && groundType != Material.FIRE
            && groundType != Material.SOUL_FIRE;
    }

    private Location findMarkerLocation(Location baseLocation) {
        // The default marker material is AIR, which means no marker at all.
        if (getMarkerMaterial() == Material.AIR) {
            return null;
        }
        Location above = baseLocation.clone().add(0, 1, 0);
        // The marker goes above the base only if that block is free; otherwise the grave has no
        // marker.
        return above.getBlock().isEmpty() || above.getBlock().isPassable() ? above : null;
    }

    private void spawnOrRefreshHologram(GraveRecord record) {
        ArmorStand armorStand = null;
        UUID entityId = holograms.get(record.id());
        // The stored id is reused only if it still resolves to an armor stand; otherwise a new
        // stand is spawned.
        if (entityId != null && Bukkit.getEntity(entityId) instanceof ArmorStand existing) {
            armorStand = existing;
        }
        double height = plugin.getConfig().getDouble("grave.hologram-height", 1.7D);
        Location anchor = record.baseLocation();
        Location holoLocation = anchor.clone().add(0.5D, height, 0.5D);

        if (armorStand == null) {
            // The stand is invisible, without gravity and a marker, so only its name shows and it
            // cannot be hit or pushed.
            armorStand = (ArmorStand) anchor.getWorld().spawnEntity(holoLocation, EntityType.ARMOR_STAND);
            armorStand.setVisible(false);
            armorStand.setGravity(false);
            armorStand.setMarker(true);
            armorStand.setSmall(true);
            armorStand.setCustomNameVisible(true);
            armorStand.setInvulnerable(true);
            // Not persistent, so the stand is not saved with the chunk; loadAll and the tick spawn
            // new ones.
            armorStand.setPersistent(false);
            holograms.put(record.id(), armorStand.getUniqueId());
        } else {
            armorStand.teleport(holoLocation);
        }
        // The name holds the countdown, so it is rebuilt on every refresh.
        armorStand.setCustomName(buildHologramText(record));
    }

    private String buildHologramText(GraveRecord record) {
        // Remaining time is at least zero and split into hours, minutes and seconds: 3725 seconds
        // gives 01:02:05.
        long remaining = Math.max(0L, record.expiresAtEpochSecond() - Instant.now().getEpochSecond());
        long hours = remaining / 3600L;
        long minutes = (remaining % 3600L) / 60L;
        long seconds = remaining % 60L;
        return message(plugin.getLanguageManager().getDefaultLanguage(), "grave.hologram", Map.of(
            "player", record.ownerName(),
            "cause", record.deathCause(),
            "time", String.format("%02d:%02d:%02d", hours, minutes, seconds)
        ));
    }

    private void clearHolograms() {
        // Each tracked stand is removed through the iterator, so the map ends up empty.
        for (Iterator<UUID> iterator = holograms.values().iterator(); iterator.hasNext(); ) {
            UUID entityId = iterator.next();
            if (entityId != null && Bukkit.getEntity(entityId) != null) {
                Bukkit.getEntity(entityId).remove();
            }
            iterator.remove();
        }
        // A world scan then removes grave-like stands the map did not track.
        cleanupDetachedHolograms();
    }

    private void removeHologram(UUID graveId) {
        UUID entityId = holograms.remove(graveId);
        if (entityId != null && Bukkit.getEntity(entityId) != null) {
            Bukkit.getEntity(entityId).remove();
        }
    }

    private void cleanupOrphanedHolograms() {
        // Drops map entries whose grave is gone, whose entity no longer exists, or whose stand is
        // out of place; spawnOrRefreshHologram then spawns a fresh stand.
        for (var iterator = holograms.entrySet().iterator(); iterator.hasNext(); ) {
            var entry = iterator.next();
            GraveRecord record = graves.get(entry.getKey());
            if (record == null) {
                if (Bukkit.getEntity(entry.getValue()) != null) {
                    Bukkit.getEntity(entry.getValue()).remove();
                }
                iterator.remove();
                continue;
            }
            // An entity that is gone or not an armor stand only loses its map entry.
            if (!(Bukkit.getEntity(entry.getValue()) instanceof ArmorStand armorStand)) {
                iterator.remove();
                continue;
            }
            if (!isExpectedHologramSpot(record, armorStand.getLocation())) {
                armorStand.remove();
                iterator.remove();
            }
        }
    }

    private void cleanupNearbyHolograms(GraveRecord record) {
        Location anchor = record.baseLocation();
        double height = plugin.getConfig().getDouble("grave.hologram-height", 1.55D);
        Location expected = anchor.clone().add(0.5D, height, 0.5D);
        // Searches within 1.2 blocks of where the tag should be, and only removes stands whose
        // name also contains the owner's name.
        for (ArmorStand armorStand : anchor.getWorld().getNearbyEntitiesByType(ArmorStand.class, expected, 1.2D)) {
            if (isGraveHologram(armorStand, record.ownerName())) {
                armorStand.remove();
            }
        }
    }

    private void cleanupDetachedHolograms() {
        for (World world : Bukkit.getWorlds()) {
            // Every armor stand in every loaded world is checked, each tick.
            for (ArmorStand armorStand : world.getEntitiesByClass(ArmorStand.class)) {
                if (!isGraveHologram(armorStand, null)) {
                    continue;
                }
                // A grave-like stand stays only if it lies at the expected spot of some existing
                // grave.
                boolean matchesExistingGrave = graves.values().stream().anyMatch(record -> isExpectedHologramSpot(record, armorStand.getLocation()));
                if (!matchesExistingGrave) {
                    armorStand.remove();
                }
            }
        }
    }

    private boolean isGraveHologram(ArmorStand armorStand, String ownerName) {
        if (!armorStand.isCustomNameVisible() || armorStand.getCustomName() == null) {
            return false;
        }
        String name = armorStand.getCustomName();
        // Stands are recognised only by their visible name text, so any named stand containing
        // "Grave" or "grave." counts.
        boolean looksLikeGrave = name.contains("Grave") || name.contains("grave.");
        if (!looksLikeGrave) {
            return false;
        }
        // A null owner matches any grave-like name; otherwise the name must also contain the
        // owner's name.
        return ownerName == null || name.contains(ownerName);
    }

    private boolean isExpectedHologramSpot(GraveRecord record, Location location) {
        Location anchor = record.baseLocation();
        double height = plugin.getConfig().getDouble("grave.hologram-height", 1.55D);
        Location expected = anchor.clone().add(0.5D, height, 0.5D);
        // The stand must be in the same world and within 0.5 blocks of the spot (squared distance
        // below 0.25).
        return expected.getWorld().equals(location.getWorld()) && expected.distanceSquared(location) < 0.25D;
    }

    private Material getBaseMaterial() {
        // With use-custom-head on (the default), the base is always a player head and grave.block
        // is ignored.
        if (plugin.getConfig().getBoolean("grave.use-custom-head", true)) {
            return Material.PLAYER_HEAD;
        }
        String configured = plugin.getConfig().getString("grave.block", Material.WITHER_SKELETON_SKULL.name());
        Material material = Material.matchMaterial(configured);
        // Unknown names or non-block materials fall back to the wither skeleton skull.
        return material != null && material.isBlock() ? material : Material.WITHER_SKELETON_SKULL;
    }

    private Material getMarkerMaterial() {
        String configured = plugin.getConfig().getString("grave.marker-block", Material.AIR.name());
        Material material = Material.matchMaterial(configured);
        // Unknown or non-block names fall back to AIR, which turns the marker off.
        return material != null && material.isBlock() ? material : Material.AIR;
    }

    private World getWorld(String worldName) {
        return worldName == null ? null : Bukkit.getWorld(worldName);
    }

    private ItemStack[] readFixedItems(ConfigurationSection section, String path, int size) {
        ItemStack[] items = new ItemStack[size];
        // A missing list gives an array of nulls; entries that are not item stacks become null,
        // and extra entries past the size are ignored.
        List<?> raw = section.getList(path, List.of());
        for (int i = 0; i < size && i < raw.size(); i++) {
            Object object = raw.get(i);
            if (object instanceof ItemStack itemStack) {
                items[i] = itemStack;
            }
        }
        return items;
    }

    private boolean sameBlock(Location first, Location second) {
        // Compares world and block coordinates only, so any two points in the same block match.
        return first.getWorld().equals(second.getWorld())
            && first.getBlockX() == second.getBlockX()
            && first.getBlockY() == second.getBlockY()
            && first.getBlockZ() == second.getBlockZ();
    }

    private ItemStack[] cloneFixed(ItemStack[] source, int size) {
        ItemStack[] result = new ItemStack[size];
        // A null source gives an array of nulls with the full size instead of failing.
        if (source == null) {
            return result;
        }
        for (int i = 0; i < size && i < source.length; i++) {
            result[i] = cloneItem(source[i]);
        }
        return result;
    }

    private ItemStack cloneItem(ItemStack item) {
        return item == null ? null : item.clone();
    }

    private void giveBonusItems(Player player, ItemStack[] items) {
        // Null and air entries are filtered out before addItem, and whatever does not fit is
        // dropped at the player.
        Map<Integer, ItemStack> leftovers = player.getInventory().addItem(cloneNonEmpty(items));
        leftovers.values().forEach(item -> player.getWorld().dropItemNaturally(player.getLocation(), item));
    }

    private ItemStack[] cloneNonEmpty(ItemStack[] items) {
        // Nulls are dropped before cloning and air after, so only real stacks remain.
        return Arrays.stream(items == null ? new ItemStack[0] : items)
            .filter(Predicate.not(Objects::isNull))
            .map(ItemStack::clone)
            .filter(item -> item.getType() != Material.AIR)
            .toArray(ItemStack[]::new);
    }

    private ItemStack createPlayerHead(Player player) {
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        // The head is given only if the meta is skull meta; otherwise a plain player head item is
        // returned.
        if (head.getItemMeta() instanceof SkullMeta meta) {
            meta.setOwningPlayer(player);
            meta.setDisplayName(player.getName() + "'s Head");
            head.setItemMeta(meta);
        }
        return head;
    }

    // Layout: slots 0-35 storage, 45-48 armor (helmet first), 49 off hand, 50-53 bonus items.
    private ItemStack[] buildPreviewContents(GraveRecord record) {
        // Slots 36 to 44 stay empty, so clicks there find no item.
        ItemStack[] contents = new ItemStack[54];
        for (int index = 0; index < record.storageContents().length && index < STORAGE_SLOTS; index++) {
            contents[index] = cloneItem(record.storageContents()[index]);
        }
        // Armor is stored boots first, so index 3 (the helmet) goes to slot 45 and index 0 (the
        // boots) to slot 48.
        contents[45] = cloneItem(record.armorContents().length > 3 ? record.armorContents()[3] : null);
        contents[46] = cloneItem(record.armorContents().length > 2 ? record.armorContents()[2] : null);
        contents[47] = cloneItem(record.armorContents().length > 1 ? record.armorContents()[1] : null);
        contents[48] = cloneItem(record.armorContents().length > 0 ? record.armorContents()[0] : null);
        contents[49] = cloneItem(record.offHand());
        for (int index = 0; index < BONUS_SLOTS; index++) {
            contents[50 + index] = cloneItem(record.bonusContents().length > index ? record.bonusContents()[index] : null);
        }
        return contents;
    }

    private ItemStack getRecordItemAtPreviewSlot(GraveRecord record, int rawSlot) {
        // Storage slots map one to one, since slots 0 to 35 are the same in both layouts.
        if (rawSlot >= 0 && rawSlot < STORAGE_SLOTS) {
            return cloneItem(record.storageContents()[rawSlot]);
        }
        return switch (rawSlot) {
            case 45 -> cloneItem(record.armorContents().length > 3 ? record.armorContents()[3] : null);
            case 46 -> cloneItem(record.armorContents().length > 2 ? record.armorContents()[2] : null);
            case 47 -> cloneItem(record.armorContents().length > 1 ? record.armorContents()[1] : null);
            case 48 -> cloneItem(record.armorContents().length > 0 ? record.armorContents()[0] : null);
            case 49 -> cloneItem(record.offHand());
            case 50 -> cloneItem(record.bonusContents().length > 0 ? record.bonusContents()[0] : null);
            case 51 -> cloneItem(record.bonusContents().length > 1 ? record.bonusContents()[1] : null);
            case 52 -> cloneItem(record.bonusContents().length > 2 ? record.bonusContents()[2] : null);
            case 53 -> cloneItem(record.bonusContents().length > 3 ? record.bonusContents()[3] : null);
            // Slots 36 to 44 and any other number hold nothing.
            default -> null;
        };
    }

    private GraveRecord setRecordItemAtPreviewSlot(GraveRecord record, int rawSlot, ItemStack replacement) {
        // All arrays are copied, so the old record stays unchanged while the new one gets the
        // edit.
        ItemStack[] storage = cloneFixed(record.storageContents(), STORAGE_SLOTS);
        ItemStack[] armor = cloneFixed(record.armorContents(), ARMOR_SLOTS);
        ItemStack offHand = cloneItem(record.offHand());
        ItemStack[] bonus = cloneFixed(record.bonusContents(), BONUS_SLOTS);

        if (rawSlot >= 0 && rawSlot < STORAGE_SLOTS) {
            storage[rawSlot] = cloneItem(replacement);
        } else {
            switch (rawSlot) {
                case 45 -> armor[3] = cloneItem(replacement);
                case 46 -> armor[2] = cloneItem(replacement);
                case 47 -> armor[1] = cloneItem(replacement);
                case 48 -> armor[0] = cloneItem(replacement);
                case 49 -> offHand = cloneItem(replacement);
                case 50 -> bonus[0] = cloneItem(replacement);
                case 51 -> bonus[1] = cloneItem(replacement);
                case 52 -> bonus[2] = cloneItem(replacement);
                case 53 -> bonus[3] = cloneItem(replacement);
                // A slot outside the layout returns the record as it is, with no changes.
                default -> {
                    return record;
                }
            }
        }

        // Everything except the item contents, including the expiry time, is copied over
        // unchanged.
        return new GraveRecord(
            record.id(),
            record.ownerId(),
            record.ownerName(),
            record.baseLocation(),
            record.markerLocation(),
            storage,
            armor,
            offHand,
            bonus,
            record.headStyle(),
            record.deathCause(),
            record.storedExperience(),
            record.createdAtEpochSecond(),
            record.expiresAtEpochSecond()
        );
    }

    private void giveCompass(Player player, GraveRecord record) {
        ItemStack compass = new ItemStack(Material.COMPASS);
        if (compass.getItemMeta() instanceof CompassMeta meta) {
            meta.setDisplayName(message(player, "grave.compass-item-name"));
            meta.setLore(List.of(
                message(player, "grave.compass-item-lore"),
                message(player, "grave.compass-item-location", Map.of(
                    "x", Integer.toString(record.baseLocation().getBlockX()),
                    "y", Integer.toString(record.baseLocation().getBlockY()),
                    "z", Integer.toString(record.baseLocation().getBlockZ())
                ))
            ));
            // Points the compass at the grave's base block; removeMatchingCompasses later finds it
            // by this same block.
            meta.setLodestone(record.baseLocation());
            // Not tracked, so the compass points at the grave without needing a lodestone block
            // there.
            meta.setLodestoneTracked(false);
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            compass.setItemMeta(meta);
            // If the inventory is full, the compass drops at the player's feet.
            Map<Integer, ItemStack> leftovers = player.getInventory().addItem(compass);
            if (!leftovers.isEmpty()) {
                leftovers.values().forEach(item -> player.getWorld().dropItemNaturally(player.getLocation(), item));
            }
            return;
        }
        // Without compass meta, a plain compass is added and anything that does not fit is not
        // dropped.
        player.getInventory().addItem(compass);
    }

    private void removeMatchingCompasses(Player player, GraveRecord record) {
        PlayerInventory inventory = player.getInventory();
        // Only compasses whose lodestone is on the grave's base block are removed; other compasses
        // stay.
        ItemStack[] contents = inventory.getContents();
        for (int slot = 0; slot < contents.length; slot++) {
            ItemStack item = contents[slot];
            if (item == null || item.getType() != Material.COMPASS) {
                continue;
            }
            ItemMeta meta = item.getItemMeta();
            if (!(meta instanceof CompassMeta compassMeta)) {
                continue;
            }
            Location lodestone = compassMeta.getLodestone();
            if (lodestone != null && sameBlock(lodestone, record.baseLocation())) {
                inventory.setItem(slot, null);
            }
        }
        // The off hand is checked on its own after the slot scan.
        ItemStack offHand = inventory.getItemInOffHand();
        if (offHand != null && offHand.getType() == Material.COMPASS) {
            ItemMeta meta = offHand.getItemMeta();
            if (meta instanceof CompassMeta compassMeta && compassMeta.getLodestone() != null && sameBlock(compassMeta.getLodestone(), record.baseLocation())) {
                inventory.setItemInOffHand(null);
            }
        }
        player.updateInventory();
    }

    private void applyBaseBlock(Block block, String headStyle) {
        Material baseMaterial = getBaseMaterial();
        // For a player head, the block is always set again and its skin profile applied, even if a
        // head is already there.
        if (baseMaterial == Material.PLAYER_HEAD) {
            block.setType(Material.PLAYER_HEAD, false);
            if (block.getState() instanceof Skull skull) {
                String textureUrl = getHeadTextureUrl(headStyle);
                // The profile id is derived from the texture URL, so each style always gets the
                // same id.
                PlayerProfile profile = Bukkit.createPlayerProfile(UUID.nameUUIDFromBytes(textureUrl.getBytes(StandardCharsets.UTF_8)));
                PlayerTextures textures = profile.getTextures();
                try {
                    textures.setSkin(new URL(textureUrl));
                    profile.setTextures(textures);
                    skull.setOwnerProfile(profile);
                } catch (MalformedURLException exception) {
                    // A bad URL is only logged; the head is still updated, just without the skin.
                    plugin.getLogger().warning("Invalid grave head texture URL: " + exception.getMessage());
                }
                // Forces the block state to be written without physics updates.
                skull.update(true, false);
            }
            return;
        }
        // Other base materials are only set when the block differs.
        if (block.getType() != baseMaterial) {
            block.setType(baseMaterial, false);
        }
    }

    private void spawnParticles(GraveRecord record) {
        if (!plugin.getConfig().getBoolean("grave.particles.enabled", true)) {
            return;
        }
        Particle particle;
        try {
            // The configured name is matched in upper case; unknown names fall back to soul fire
            // flames.
            particle = Particle.valueOf(plugin.getConfig().getString("grave.particles.type", "SOUL_FIRE_FLAME").toUpperCase());
        } catch (IllegalArgumentException exception) {
            particle = Particle.SOUL_FIRE_FLAME;
        }
        // Count has a floor of 1, spread and extra a floor of 0.
        int count = Math.max(1, plugin.getConfig().getInt("grave.particles.count", 10));
        double spread = Math.max(0.0D, plugin.getConfig().getDouble("grave.particles.spread", 0.28D));
        double extra = Math.max(0.0D, plugin.getConfig().getDouble("grave.particles.extra", 0.02D));
        Location particleLocation = record.baseLocation().clone().add(0.5D, 0.45D, 0.5D);
        particleLocation.getWorld().spawnParticle(particle, particleLocation, count, spread, 0.20D, spread, extra);
        // A second, smaller soul burst sits a little higher, with half the count but at least 2:
        // count 10 gives 5.
        particleLocation.getWorld().spawnParticle(Particle.SOUL, particleLocation.clone().add(0.0D, 0.15D, 0.0D), Math.max(2, count / 2), spread * 0.7D, 0.12D, spread * 0.7D, 0.0D);
    }

    private String getHeadTextureUrl(String style) {
        // Stored styles not in HEAD_STYLES use the tombstone texture.
        return HEAD_STYLES.getOrDefault(style, HEAD_STYLES.get("tombstone"));
    }

    private String pickHeadStyle() {
        List<String> available = getConfiguredHeadStyles();
        if (available.isEmpty()) {
            return "tombstone";
        }
        // Each new grave picks one of the allowed styles at random, with equal chances.
        int index = ThreadLocalRandom.current().nextInt(available.size());
        return available.get(index);
    }

    private List<String> getConfiguredHeadStyles() {
        LinkedHashSet<String> styles = new LinkedHashSet<>();
        // Styles are lower-cased and only known ones kept; the LinkedHashSet removes duplicates,
        // so a style listed twice is not picked more often.
        for (String configured : plugin.getConfig().getStringList("grave.head-styles")) {
            String normalized = configured.toLowerCase();
            if (HEAD_STYLES.containsKey(normalized)) {
                styles.add(normalized);
            }
        }
        // The single head-style setting is added to the list as well, and tombstone is used when
        // nothing valid remains.
        String fallback = plugin.getConfig().getString("grave.head-style", "tombstone");
        if (fallback != null) {
            String normalized = fallback.toLowerCase();
            if (HEAD_STYLES.containsKey(normalized)) {
                styles.add(normalized);
            }
        }
        if (styles.isEmpty()) {
            styles.add("tombstone");
        }
        return List.copyOf(styles);
    }

    private boolean isCompletelyEmpty(ItemStack[] storage, ItemStack[] armor, ItemStack offHand) {
        // Checks without extra slots by passing an empty array.
        return isCompletelyEmpty(storage, armor, offHand, new ItemStack[0]);
    }

    private boolean isCompletelyEmpty(ItemStack[] storage, ItemStack[] armor, ItemStack offHand, ItemStack[] bonus) {
        for (ItemStack item : storage) {
            if (item != null && item.getType() != Material.AIR) {
                return false;
            }
        }
        for (ItemStack item : armor) {
            if (item != null && item.getType() != Material.AIR) {
                return false;
            }
        }
        if (offHand != null && offHand.getType() != Material.AIR) {
            return false;
        }
        for (ItemStack item : bonus) {
            if (item != null && item.getType() != Material.AIR) {
                return false;
            }
        }
        return true;
    }

    public String formatDeathCause(Player player, String deathMessage) {
        // Tries in order the death message without the player's name, the killer, the damaging
        // entity, and finally the damage cause.
        if (deathMessage != null && !deathMessage.isBlank()) {
            String stripped = stripPlayerPrefix(deathMessage, player);
            if (!stripped.isBlank()) {
                return stripped;
            }
        }
        Player killer = player.getKiller();
        if (killer != null) {
            // A player killer comes before the last damage event.
            return "was slain by " + killer.getName();
        }
        if (player.getLastDamageCause() instanceof EntityDamageByEntityEvent entityEvent) {
            String name = entityEvent.getDamager().getName();
            String customName = entityEvent.getDamager().getCustomName();
            // A named mob is reported by its custom name; otherwise prettifyName builds a name
            // from the type if needed.
            if (customName != null && !customName.isBlank()) {
                return "was killed by " + customName;
            }
            return "was killed by " + prettifyName(name, entityEvent.getDamager().getType().name());
        }
        EntityDamageEvent lastDamage = player.getLastDamageCause();
        if (lastDamage == null) {
            // Without any recorded damage the cause is simply "died".
            return "died";
        }
        return formatDamageCause(lastDamage.getCause());
    }

    private String formatDamageCause(EntityDamageEvent.DamageCause cause) {
        if (cause == null) {
            return "died";
        }
        // The enum name is split at underscores and capitalised, then lower-cased again at the
        // end: BLOCK_EXPLOSION gives "died from block explosion".
        String[] parts = cause.name().toLowerCase().split("_");
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (part.isEmpty()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return "died from " + builder.toString().toLowerCase();
    }

    private String message(Player player, String key) {
        return plugin.getLanguageManager().getMessage(player, key);
    }

    private String message(Player player, String key, Map<String, String> replacements) {
        return plugin.getLanguageManager().format(player, key, replacements);
    }

    private String message(String language, String key, Map<String, String> replacements) {
        String message = plugin.getLanguageManager().getMessage(language, key);
        for (Map.Entry<String, String> entry : replacements.entrySet()) {
            // Replaces each %key% placeholder with its value, for callers that pass a language
            // name instead of a player.
            message = message.replace("%" + entry.getKey() + "%", entry.getValue());
        }
        return message;
    }

    private String prettifyName(String fallbackName, String enumName) {
        // A blank name or the generic "entity" is replaced by the type name: CAVE_SPIDER becomes
        // "Cave Spider".
        if (fallbackName == null || fallbackName.isBlank() || "entity".equalsIgnoreCase(fallbackName)) {
            String[] parts = enumName.toLowerCase().split("_");
            StringBuilder builder = new StringBuilder();
            for (String part : parts) {
                if (part.isEmpty()) {
                    continue;
                }
                if (builder.length() > 0) {
                    builder.append(' ');
                }
                builder.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
            }
            return builder.toString();
        }
        return fallbackName;
    }

    private String stripPlayerPrefix(String deathMessage, Player player) {
        // The display name is tried before the plain name, so a message starting with a prefixed
        // display name is also stripped.
        String[] prefixes = new String[]{player.getDisplayName(), player.getName()};
        for (String prefix : prefixes) {
            if (prefix == null || prefix.isBlank()) {
                continue;
            }
            if (deathMessage.startsWith(prefix + " ")) {
                // Cuts the name and trims: "Player1 fell from a high place" gives "fell from a
                // high place".
                return deathMessage.substring(prefix.length()).trim();
            }
            if (deathMessage.equals(prefix)) {
                // A message that is only the name gives "died".
                return "died";
            }
        }
        return deathMessage;
    }
}
