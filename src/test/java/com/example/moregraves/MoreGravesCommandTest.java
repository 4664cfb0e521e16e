/*
 * Checks the /moregraves subcommands as an op. Lifetime shows, sets, adds, removes and resets the
 * grave lifetime and writes it to config.yml. Access flips grave.only-owner-can-open, and reload
 * rereads a config edited on disk. Tab completion offers the subcommands, durations, access modes
 * and language codes.
 */
package com.example.moregraves;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class MoreGravesCommandTest extends PluginTestBase {
    /**
     * The reply both for unparseable text and for durations under five seconds.
     */
    private static final String INVALID = "§cInvalid duration. Use for example 30m, 1h30m or 1d, at least 5s.";

    private long lifetimeOnDisk() {
        // Read from disk, so each check proves the value was saved and not only held in memory.
        return readDataFile("config.yml").getLong("grave.lifetime-seconds");
    }

    @Test
    void lifetimeIsShownSetAddedRemovedAndReset() throws Exception {
        start();
        Player admin = join("Admin", true);
        assertEquals("§eGraves last 10800 seconds.", run(admin, "moregraves lifetime"));
        // A bare duration acts as set: 30m is 30 × 60 = 1800 seconds.
        assertEquals("§aGraves now last 30m (1800 seconds).", run(admin, "moregraves lifetime 30m"));
        assertEquals(1800, lifetimeOnDisk());
        run(admin, "moregraves lifetime set 1h30m");
        // 1h30m is 3600 + 1800 = 5400 seconds.
        assertEquals(5400, lifetimeOnDisk());
        run(admin, "moregraves lifetime add 10m");
        // add 10m gives 5400 + 600 = 6000.
        assertEquals(6000, lifetimeOnDisk());
        assertEquals("§eGraves last 6000 seconds.", run(admin, "moregraves lifetime show"));
        run(admin, "moregraves lifetime remove 1d");
        // remove 1d would give 6000 - 86400, below zero, so the lifetime is held at the 5-second
        // minimum.
        assertEquals(5, lifetimeOnDisk());
        run(admin, "moregraves lifetime reset");
        // reset goes back to the 10800-second default, three hours.
        assertEquals(10800, lifetimeOnDisk());
        assertEquals(INVALID, run(admin, "moregraves lifetime abc"));
        assertEquals(INVALID, run(admin, "moregraves lifetime 3s"));
        // Invalid input left the stored value unchanged.
        assertEquals(10800, lifetimeOnDisk());

        Player player = join("Alex", false);
        // A non-op player is refused and nothing is written.
        assertEquals("§cYou do not have permission to do that.", run(player, "moregraves lifetime 1h"));
        assertEquals(10800, lifetimeOnDisk());
    }

    @Test
    void accessWritesWhoMayOpenGraves() throws Exception {
        start();
        Player admin = join("Admin", true);
        assertEquals("§aGrave access is now public.", run(admin, "moregraves access public"));
        // public writes false and admins writes true; each getBoolean default is the opposite
        // value, so a missing key would fail the check.
        assertFalse(readDataFile("config.yml").getBoolean("grave.only-owner-can-open", true));
        run(admin, "moregraves access admins");
        assertTrue(readDataFile("config.yml").getBoolean("grave.only-owner-can-open", false));
        assertEquals("§eUsage: /moregraves access <public|admins>", run(admin, "moregraves access everyone"));
    }

    @Test
    void reloadReadsTheConfigOnDiskAndBareCommandGivesUsage() throws Exception {
        start();
        Player admin = join("Admin", true);
        YamlConfiguration config = readDataFile("config.yml");
        config.set("grave.lifetime-seconds", 600);
        config.save(dataFile("config.yml"));
        // reload picks up the 600 written straight into the file.
        assertEquals("§aMoreGraves has been reloaded.", run(admin, "moregraves reload"));
        assertEquals("§eGraves last 600 seconds.", run(admin, "moregraves lifetime"));
        assertTrue(run(admin, "moregraves").startsWith("§eUsage: /moregraves <reload|lifetime"));
    }

    @Test
    void bothCommandsComplete() throws Exception {
        start();
        Player admin = join("Admin", true);
        assertEquals(List.of("reload", "lifetime", "access"), server.tabComplete(admin, "moregraves "));
        assertTrue(server.tabComplete(admin, "moregraves lifetime ").containsAll(List.of("show", "reset", "1h30m")));
        assertTrue(server.tabComplete(admin, "moregraves lifetime add ").contains("1mo"));
        assertEquals(List.of("public", "admins"), server.tabComplete(admin, "moregraves access "));
        assertEquals(List.of("en", "nl"), server.tabComplete(admin, "lang "));
        // After a language code, no further argument is offered.
        assertEquals(List.of(), server.tabComplete(admin, "lang nl "));
    }
}
