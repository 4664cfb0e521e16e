// Stand-in for the server API (stubs/), not the real one.
package org.bukkit.profile;

import java.net.URL;

public final class PlayerTextures {
    private URL skin;

    public void setSkin(URL skin) {
        this.skin = skin;
    }
}
