// Stand-in for the server API (stubs/), not the real one.
package org.bukkit.block;

import org.bukkit.profile.PlayerProfile;

public final class Skull extends BlockState {
    Skull(Block block) {
        super(block);
    }

    public void setOwnerProfile(PlayerProfile profile) {
        ownerProfile = profile;
    }
}
