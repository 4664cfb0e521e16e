/*
 * Runs the grave flow end to end on the test server. A death with items makes a player-head grave,
 * a hologram and a saved record, and a respawn gives a lodestone compass. The preview hands out
 * items and removes a grave once it is emptied, while a sneaking click restores everything.
 * Breaking respects access, explosions spare the head, and a saved grave stands again after a
 * restart and then expires. Most tests start from dieWithItems and then inspect blocks, entities,
 * received messages and graves.yml on disk.
 */
package com.example.moregraves;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.CompassMeta;
import org.junit.jupiter.api.Test;

class GraveListenerTest extends PluginTestBase {
    private Player steve;
    /**
     * Set by dieWithItems: the block at 0, 64, 0 where Steve dies, one above the stone floor.
     */
    private Block grave;

    /** Steve, level 10, holds 16 diamonds, a sword, a helmet and a shield, and dies at 0, 64, 0. */
    private void dieWithItems(String deathMessage) throws Exception {
        start();
        steve = join("Steve", false);
        steve.setLevel(10);
        PlayerInventory inventory = steve.getInventory();
        inventory.setItem(0, new ItemStack(Material.DIAMOND, 16));
        inventory.setItem(1, new ItemStack(Material.IRON_SWORD));
        // Slot 39 is the helmet slot of a player inventory, so the grave holds armour and the
        // off-hand as well as hotbar items.
        inventory.setItem(39, new ItemStack(Material.DIAMOND_HELMET));
        inventory.setItemInOffHand(new ItemStack(Material.SHIELD));
        server.kill(steve, deathMessage);
        grave = world.getBlockAt(0, 64, 0);
    }

    private ConfigurationSection gravesOnDisk() {
        ConfigurationSection graves = readDataFile("graves.yml").getConfigurationSection("graves");
        // An empty configuration is returned when graves.yml has no graves section, so callers can
        // count 0 keys.
        return graves == null ? new YamlConfiguration() : graves;
    }

    private List<Material> itemsOnGround() {
        // Sorted by Material's enum order, not by name, so PLAYER_HEAD comes before DIAMOND.
        return world.getEntitiesByClass(Item.class).stream().map(item -> item.getItemStack().getType()).sorted().toList();
    }

    private String hologram() {
        // Reads only the first armour stand; each caller expects exactly one.
        return world.getEntitiesByClass(ArmorStand.class).iterator().next().getCustomName();
    }

    @Test
    void deathPutsTheItemsInAGrave() throws Exception {
        dieWithItems("Steve fell from a high place");
        assertEquals(Material.PLAYER_HEAD, grave.getType());
        assertEquals(1, world.getEntitiesByClass(ArmorStand.class).size());
        // The countdown may already have ticked a few seconds, so either 03:00:00 or 02:59:5x
        // matches; three hours is the default 10800-second lifetime.
        assertTrue(hologram().matches(".*Grave.*Steve.*fell from a high place.*(03:00:00|02:59:5\\d)"), hologram());
        // Records are keyed by a generated id, so the single key is fetched rather than named.
        ConfigurationSection entry = gravesOnDisk().getConfigurationSection(gravesOnDisk().getKeys(false).iterator().next());
        assertEquals("Steve", entry.getString("owner-name"));
        // Storage slot 0 holds the 16 diamonds from hotbar slot 0.
        assertEquals(16, ((ItemStack) entry.getList("storage", List.of()).get(0)).getAmount());
        assertTrue(Arrays.stream(steve.getInventory().getContents()).allMatch(Objects::isNull));
        // Neither item entities nor experience orbs may remain, since the listener cleared both
        // drops and experience.
        assertTrue(world.getEntities().stream().noneMatch(entity -> entity instanceof Item || entity.getType() == EntityType.EXPERIENCE_ORB));
        assertTrue(steve.getReceivedMessages().contains("§aYour items are in a grave in world at 0, 64, 0."));

        // Alex dies with an empty inventory at 5.5, 64, 5.5. No block appears at 5, 64, 5 and disk
        // still holds one grave, so a death with nothing to keep makes no grave.
        Player alex = server.addPlayer("Alex", new Location(world, 5.5, 64, 5.5));
        server.kill(alex, "Alex drowned");
        assertEquals(Material.AIR, world.getBlockAt(5, 64, 5).getType());
        assertEquals(1, gravesOnDisk().getKeys(false).size());
    }

    @Test
    void hologramNamesTheLastDamagerWhenThereIsNoMessage() throws Exception {
        start();
        steve = join("Steve", false);
        steve.getInventory().setItem(0, new ItemStack(Material.DIRT));
        // The zombie's attack is set as Steve's last damage cause and the death message is null,
        // so the hologram text has to come from the damager.
        Entity zombie = world.spawnEntity(new Location(world, 2, 64, 2), EntityType.ZOMBIE);
        steve.setLastDamageCause(new EntityDamageByEntityEvent(zombie, steve, EntityDamageEvent.DamageCause.ENTITY_ATTACK, 20));
        server.kill(steve, null);
        assertTrue(hologram().contains("was killed by Zombie"), hologram());
    }

    @Test
    void respawnGivesACompassToTheGrave() throws Exception {
        dieWithItems("Steve died");
        server.respawn(steve);
        // The compass is expected in hotbar slot 0, which the death left empty.
        CompassMeta meta = (CompassMeta) steve.getInventory().getItem(0).getItemMeta();
        assertEquals(grave.getLocation(), meta.getLodestone());
    }

    @Test
    void previewHandsOutItemsOneByOneAndEmptyGraveIsRemoved() throws Exception {
        dieWithItems("Steve died");
        server.rightClick(steve, grave);
        Inventory preview = steve.getOpenInventory().getTopInventory();
        // A 54-slot preview. Hotbar items keep their index, the helmet sits at 45, the off-hand
        // shield at 49 and a player head at 50.
        assertEquals(54, preview.getSize());
        assertEquals(Material.IRON_SWORD, preview.getItem(1).getType());
        assertEquals(Material.DIAMOND_HELMET, preview.getItem(45).getType());
        assertEquals(Material.SHIELD, preview.getItem(49).getType());
        assertEquals(Material.PLAYER_HEAD, preview.getItem(50).getType());

        // A right click takes one item, giving the player 1 and leaving 15; the left click after
        // it takes the rest and empties the slot.
        server.click(steve, 0, ClickType.RIGHT);
        assertEquals(1, steve.getInventory().getItem(0).getAmount());
        assertEquals(15, preview.getItem(0).getAmount());
        server.click(steve, 0, ClickType.LEFT);
        assertEquals(16, steve.getInventory().getItem(0).getAmount());
        assertNull(preview.getItem(0));
        // Dragging over the preview is cancelled, so neither side changes.
        server.drag(steve, 0);
        assertNull(preview.getItem(0));
        assertEquals(16, steve.getInventory().getItem(0).getAmount());

        Player alex = join("Alex", false);
        server.rightClick(alex, grave);
        // Only owners may open graves at this point, so Alex is refused. Size 5 is the player's
        // own crafting grid and result, meaning no preview opened.
        assertEquals("§cYou may not open this grave.", alex.getReceivedMessages().get(0));
        assertEquals(5, alex.getOpenInventory().getTopInventory().getSize());
        // This sender grants every permission; once access is public, Alex's click opens the
        // 54-slot preview.
        server.dispatchCommand(new RecordingSender(), "moregraves access public");
        server.rightClick(alex, grave);
        assertEquals(54, alex.getOpenInventory().getTopInventory().getSize());

        // Steve takes the sword, helmet, shield and head; slot 0 is already empty, so this empties
        // the grave.
        for (int slot : new int[]{1, 45, 49, 50}) {
            server.click(steve, slot, ClickType.LEFT);
        }
        // Taken items go to the first free slot: 0 holds diamonds and 1 the sword, so the helmet
        // lands in 2.
        assertEquals(Material.DIAMOND_HELMET, steve.getInventory().getItem(2).getType());
        assertEquals(Material.AIR, grave.getType());
        assertTrue(world.getEntitiesByClass(ArmorStand.class).isEmpty());
        assertEquals(0, gravesOnDisk().getKeys(false).size());
        // Emptying the grave also closed Alex's open preview, back to the 5-slot view.
        assertEquals(5, alex.getOpenInventory().getTopInventory().getSize());
    }

    @Test
    void sneakingRightClickRestoresEverything() throws Exception {
        dieWithItems("Steve died");
        server.respawn(steve);
        // Three dirt are added after respawn. The checks below find them on the ground and the
        // compass gone, while each grave item is back in its old slot.
        steve.getInventory().setItem(5, new ItemStack(Material.DIRT, 3));
        steve.setSneaking(true);
        server.rightClick(steve, grave);
        PlayerInventory inventory = steve.getInventory();
        assertEquals(16, inventory.getItem(0).getAmount());
        assertEquals(Material.IRON_SWORD, inventory.getItem(1).getType());
        assertEquals(Material.PLAYER_HEAD, inventory.getItem(2).getType());
        assertEquals(Material.DIAMOND_HELMET, inventory.getItem(39).getType());
        assertEquals(Material.SHIELD, inventory.getItemInOffHand().getType());
        assertTrue(Arrays.stream(inventory.getContents()).noneMatch(item -> item != null && item.getType() == Material.COMPASS));
        assertEquals(35, steve.getTotalExperience());
        assertEquals(List.of(Material.DIRT), itemsOnGround());
        assertEquals(Material.AIR, grave.getType());
        assertEquals(0, gravesOnDisk().getKeys(false).size());
    }

    @Test
    void onlyWhoMayOpenAGraveCanBreakIt() throws Exception {
        dieWithItems("Steve died");
        Player alex = join("Alex", false);
        server.breakBlock(alex, grave);
        // A player who may not open the grave cannot break it either: he gets the message, the
        // head stays and nothing drops.
        assertEquals("§cYou may not open this grave.", alex.getReceivedMessages().get(0));
        assertEquals(Material.PLAYER_HEAD, grave.getType());
        assertTrue(itemsOnGround().isEmpty());

        server.breakBlock(steve, grave);
        assertEquals(Material.AIR, grave.getType());
        // The owner's break drops the head and the four item stacks, listed in enum order, all
        // within one block of the grave.
        assertEquals(List.of(Material.PLAYER_HEAD, Material.DIAMOND, Material.IRON_SWORD, Material.DIAMOND_HELMET, Material.SHIELD), itemsOnGround());
        assertTrue(world.getEntitiesByClass(Item.class).stream().allMatch(item -> item.getLocation().distanceSquared(grave.getLocation()) < 1));
        assertTrue(steve.getReceivedMessages().contains("§cYour grave is gone; its items lie on the ground."));
    }

    @Test
    void explosionsLeaveTheGrave() throws Exception {
        dieWithItems("Steve died");
        // One blast has an entity as its source and the later one has null. In each, the stone
        // beside the grave is destroyed while the head stays.
        Entity creeper = world.spawnEntity(new Location(world, 1.5, 64, 0.5), EntityType.ZOMBIE);
        server.explode(new Location(world, 1.5, 64.5, 0.5), 1.5, creeper);
        assertEquals(Material.PLAYER_HEAD, grave.getType());
        assertEquals(Material.AIR, world.getBlockAt(1, 63, 0).getType());
        server.explode(new Location(world, -0.5, 64.5, 0.5), 1.5, null);
        assertEquals(Material.PLAYER_HEAD, grave.getType());
        assertEquals(Material.AIR, world.getBlockAt(-1, 63, 0).getType());
    }

    @Test
    void graveStandsAgainAfterARestartAndExpires() throws Exception {
        dieWithItems("Steve died");
        // The server is stopped before graves.yml is edited, so the running plug-in cannot write
        // over the change.
        server.stop();
        YamlConfiguration graves = readDataFile("graves.yml");
        String key = graves.getConfigurationSection("graves").getKeys(false).iterator().next();
        // The expiry is set 10 seconds in the past, so the grave must go at the first check after
        // the restart.
        graves.set("graves." + key + ".expires-at", Instant.now().getEpochSecond() - 10);
        // A grave in a world that is not loaded is skipped, and must stay on disk.
        String netherKey = UUID.randomUUID().toString();
        graves.set("graves." + netherKey + ".owner-id", UUID.randomUUID().toString());
        graves.set("graves." + netherKey + ".world", "world_nether");
        graves.save(dataFile("graves.yml"));

        // Right after start the head must stand again. Twenty ticks later the expiry has run,
        // dropping five stacks (four items and the head) and telling the online Steve.
        start();
        grave = world.getBlockAt(0, 64, 0);
        assertEquals(Material.PLAYER_HEAD, grave.getType());
        steve = join("Steve", false);
        server.tick(20);
        assertEquals(Material.AIR, grave.getType());
        assertEquals(5, itemsOnGround().size());
        assertTrue(steve.getReceivedMessages().contains("§7The grave of Steve is gone; its items lie on the ground."));
        // Only the record for the unloaded world remains on disk.
        assertEquals(Set.of(netherKey), gravesOnDisk().getKeys(false));
    }
}
