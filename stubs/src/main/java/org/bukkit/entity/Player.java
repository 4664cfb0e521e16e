// Stand-in for the server API (stubs/), not the real one.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

public final class Player extends HumanEntity implements CommandSender {
    private final String name;
    private final List<String> receivedMessages = new ArrayList<>();
    private boolean op;
    private boolean sneaking;
    private int level;
    private int totalExperience;

    public Player(String name, Location location) {
        // An offline-mode id: the same name gets the same id after a restart.
        super(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), EntityType.PLAYER, location);
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return name;
    }

    @Override
    public void sendMessage(String message) {
        receivedMessages.add(message);
    }

    public List<String> getReceivedMessages() {
        return receivedMessages;
    }

    @Override
    public boolean hasPermission(String permission) {
        // Every permission that the plug-in asks for defaults to op.
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public boolean isOnline() {
        return Bukkit.getPlayer(getUniqueId()) == this;
    }

    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getTotalExperience() {
        return totalExperience;
    }

    public void setTotalExperience(int totalExperience) {
        this.totalExperience = totalExperience;
    }

    public void giveExp(int amount) {
        // Only the total grows and the level stays as set, unlike Bukkit, where giving experience
        // also raises the level.
        totalExperience += amount;
    }

    public Location getBedSpawnLocation() {
        // Always null here, unlike Bukkit, which gives the bed or respawn point when one is set.
        return null;
    }

    public Player getKiller() {
        return getLastDamageCause() instanceof EntityDamageByEntityEvent event && event.getDamager() instanceof Player killer ? killer : null;
    }

    public void updateInventory() {
    }
}
