// Stand-in for the server API (stubs/), not the real one.
package org.bukkit;

public enum Particle {
    FLAME,
    SOUL,
    SOUL_FIRE_FLAME
}
