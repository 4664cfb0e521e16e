// Stand-in for the server API (stubs/), not the real one.
package org.bukkit.inventory.meta;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.bukkit.inventory.ItemFlag;

public class ItemMeta implements Cloneable {
    private String displayName;
    private List<String> lore;
    private Set<ItemFlag> itemFlags = Set.of();

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String name) {
        displayName = name;
    }

    public List<String> getLore() {
        // Gives the stored unmodifiable list, so adding to it throws, unlike Bukkit, which hands
        // out a modifiable copy.
        return lore;
    }

    public void setLore(List<String> lore) {
        this.lore = lore == null ? null : List.copyOf(lore);
    }

    public void addItemFlags(ItemFlag... flags) {
        Set<ItemFlag> combined = EnumSet.noneOf(ItemFlag.class);
        combined.addAll(itemFlags);
        combined.addAll(List.of(flags));
        itemFlags = Set.copyOf(combined);
    }

    @Override
    public ItemMeta clone() {
        try {
            return (ItemMeta) super.clone();
        } catch (CloneNotSupportedException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * What two metas of the same class must share to be equal; subclasses add their own fields.
     */
    protected List<Object> values() {
        return Arrays.asList(displayName, lore, itemFlags);
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && values().equals(((ItemMeta) other).values());
    }

    @Override
    public int hashCode() {
        return values().hashCode();
    }
}
