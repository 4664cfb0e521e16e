/*
 * Connects server events to the grave manager. A death may move the drops and dropped experience
 * into a grave, and a respawn hands out a pending compass. A right-click, a block break or an
 * explosion at a grave's block is stopped and routed to the manager. Clicks, drags and closes in a
 * grave preview are passed on, so items can be taken out one by one. Each decision about a grave
 * is made by GraveManager; this class filters events and cancels them.
 */
package com.example.moregraves.listener;

import com.example.moregraves.grave.GraveManager;
import com.example.moregraves.grave.GraveRecord;

import java.util.Optional;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.EquipmentSlot;

public final class GraveListener implements Listener {
    private final GraveManager graveManager;

    public GraveListener(GraveManager graveManager) {
        this.graveManager = graveManager;
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        String deathCause = graveManager.formatDeathCause(player, event.getDeathMessage());
        // Only when the grave holds the items are the drops taken away, so nothing is both in the
        // grave and on the ground, and nothing is lost when no grave could be made.
        if (graveManager.createGrave(player, player.getLocation(), deathCause, event.getDroppedExp())) {
            event.getDrops().clear();
            event.setDroppedExp(0);
        }
    }

    @EventHandler
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        graveManager.givePendingCompass(event.getPlayer());
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        Block block = event.getClickedBlock();
        // Only main-hand right-clicks on a block count. The interact event fires once per hand, so
        // without the hand check one click would act twice.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getHand() != EquipmentSlot.HAND || block == null) {
            return;
        }
        Location location = block.getLocation();
        if (graveManager.getByLocation(location).isEmpty()) {
            return;
        }
        // Cancelled before acting, so the click does not also use or place the held item on the
        // grave.
        event.setCancelled(true);
        Player player = event.getPlayer();
        // A sneaking click restores the whole grave at once; a plain click opens the preview,
        // where items are taken one by one.
        if (player.isSneaking()) {
            graveManager.restoreGrave(player, location);
        } else {
            graveManager.openGravePreview(player, location);
        }
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Cancelled only when handlePreviewClick returns true, so a click that the manager lets
        // through moves items normally.
        if (event.getWhoClicked() instanceof Player player
            && graveManager.isPreviewInventory(player)
            && graveManager.handlePreviewClick(player, event.getClickedInventory(), event.getView().getTopInventory(), event.getRawSlot(), event.getClick())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        // Any drag while a preview is the top inventory is cancelled, even one that covers only
        // the player's own slots.
        if (event.getWhoClicked() instanceof Player player && graveManager.isPreviewTopInventory(player, event.getView().getTopInventory())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (event.getPlayer() instanceof Player player) {
            graveManager.handlePreviewClose(player, event.getInventory());
        }
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        Location location = event.getBlock().getLocation();
        Optional<GraveRecord> grave = graveManager.getByLocation(location);
        if (grave.isEmpty()) {
            return;
        }
        // The event is always cancelled, so the block never breaks by itself. breakGrave removes
        // it for a player allowed to open the grave; anyone else only gets the denial message.
        event.setCancelled(true);
        if (graveManager.canOpen(event.getPlayer(), grave.get())) {
            graveManager.breakGrave(location);
        } else {
            graveManager.notifyDenied(event.getPlayer());
        }
    }

    @EventHandler
    public void onEntityExplode(EntityExplodeEvent event) {
        // removeIf takes out each block for which protectFromExternalBreak returns true. The blast
        // still destroys the rest, such as the stone beside the grave.
        event.blockList().removeIf(block -> graveManager.protectFromExternalBreak(block.getLocation()));
    }

    @EventHandler
    public void onBlockExplode(BlockExplodeEvent event) {
        // Same filter for explosions that have no entity source, such as a bed or a respawn
        // anchor.
        event.blockList().removeIf(block -> graveManager.protectFromExternalBreak(block.getLocation()));
    }
}
