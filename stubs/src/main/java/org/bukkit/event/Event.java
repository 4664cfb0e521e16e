// Stand-in for the server API (stubs/), not the real one.
package org.bukkit.event;

public abstract class Event {
}
