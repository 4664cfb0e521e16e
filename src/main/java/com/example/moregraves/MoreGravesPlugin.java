/*
 * Starts and stops the plug-in. On enable it writes the default config, loads the languages and
 * then the stored graves, and starts the grave tasks. It then binds one shared command object to
 * both the moregraves and lang commands and registers the grave event listener. On disable it
 * hands shutdown to the grave manager.
 */
package com.example.moregraves;

import com.example.moregraves.command.MoreGravesCommand;
import com.example.moregraves.grave.GraveManager;
import com.example.moregraves.lang.LanguageManager;
import com.example.moregraves.listener.GraveListener;

import java.util.List;
import java.util.Objects;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class MoreGravesPlugin extends JavaPlugin {
    private LanguageManager languageManager;
    private GraveManager graveManager;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        languageManager = new LanguageManager(this);
        languageManager.load();
        graveManager = new GraveManager(this);
        graveManager.loadAll();
        graveManager.startTasks();
        MoreGravesCommand command = new MoreGravesCommand(this, graveManager, languageManager);
        for (String name : List.of("moregraves", "lang")) {
            // Enabling fails here, with the command's name as the message, if plugin.yml does not
            // declare that command.
            PluginCommand pluginCommand = Objects.requireNonNull(getCommand(name), name);
            pluginCommand.setExecutor(command);
            pluginCommand.setTabCompleter(command);
        }
        getServer().getPluginManager().registerEvents(new GraveListener(graveManager), this);
    }

    @Override
    public void onDisable() {
        graveManager.shutdown();
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }
}
