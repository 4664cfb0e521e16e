/*
 * Shared setup for the plug-in tests. Each start builds a fresh server on the JUnit temporary
 * folder with one world named world, lays the stone floor from -8 to 8 on x and z, and loads the
 * plug-ins. Players join at 0.5, 64, 0.5, on top of that floor. Helpers run a command and return
 * its last reply, and read or write files under plugins/MoreGraves directly.
 */
package com.example.moregraves;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the stand-in server in a temporary folder, with a stone floor under y 64, and loads the
 * plug-in from its plugin.yml as the start does.
 */
abstract class PluginTestBase {
    /**
     * One folder per test, kept across restart, so data files written before a restart are read
     * again after it.
     */
    @TempDir
    Path folder;
    Server server;
    World world;

    void start() throws Exception {
        server = new Server(folder.toFile());
        world = server.addWorld("world", World.Environment.NORMAL);
        for (int x = -8; x <= 8; x++) {
            for (int z = -8; z <= 8; z++) {
                world.getBlockAt(x, 63, z).setType(Material.STONE);
            }
        }
        server.loadPlugins();
    }

    void restart() throws Exception {
        // Stopping first runs the plug-in's disable step before a new server starts on the same
        // folder.
        server.stop();
        start();
    }

    Player join(String name, boolean op) {
        Player player = server.addPlayer(name, new Location(world, 0.5, 64, 0.5));
        player.setOp(op);
        return player;
    }

    /** Runs the command line and returns the last message that the sender got. */
    String run(Player sender, String line) {
        server.dispatchCommand(sender, line);
        List<String> messages = sender.getReceivedMessages();
        // Null when the sender has received nothing yet.
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    File dataFile(String name) {
        // The folder the tests treat as the plug-in's data folder, below the server folder.
        return folder.resolve("plugins/MoreGraves").resolve(name).toFile();
    }

    YamlConfiguration readDataFile(String name) {
        return YamlConfiguration.loadConfiguration(dataFile(name));
    }

    static final class RecordingSender implements CommandSender {
        final List<String> messages = new ArrayList<>();

        @Override
        public void sendMessage(String message) {
            messages.add(message);
        }

        @Override
        public boolean hasPermission(String name) {
            // Grants every permission, so commands sent through this sender pass permission
            // checks.
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    }
}
