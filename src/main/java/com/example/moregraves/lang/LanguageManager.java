/*
 * Holds the message texts of each language and each player's chosen language. load copies the
 * bundled en and nl files into the data folder's lang folder when they are absent, then reads
 * every .yml there, keyed by lower-cased file name. getMessage looks a key up in the sender's
 * language, then in the configured default, then falls back to the key itself, and colours the
 * result. Choices are kept by player UUID in players.yml, which is read once in the constructor
 * and rewritten on each change.
 */
package com.example.moregraves.lang;

import com.example.moregraves.MoreGravesPlugin;
import com.example.moregraves.util.MessageUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public final class LanguageManager {
    private static final List<String> BUNDLED_LANGUAGES = List.of("en", "nl");

    private final MoreGravesPlugin plugin;
    private final File languageFolder;
    private final File playerLanguagesFile;
    private final YamlConfiguration playerLanguages;
    /**
     * A TreeMap keeps the codes sorted, so the list of available languages reads "en, nl".
     */
    private final Map<String, YamlConfiguration> languages = new TreeMap<>();

    public LanguageManager(MoreGravesPlugin plugin) {
        this.plugin = plugin;
        this.languageFolder = new File(plugin.getDataFolder(), "lang");
        this.playerLanguagesFile = new File(plugin.getDataFolder(), "players.yml");
        this.playerLanguages = YamlConfiguration.loadConfiguration(playerLanguagesFile);
    }

    /**
     * Copies a bundled language that is missing from the data folder, then reads every lang/*.yml there.
     */
    public void load() {
        for (String language : BUNDLED_LANGUAGES) {
            if (!new File(languageFolder, language + ".yml").exists()) {
                // With replace false an existing file is kept; the exists check above skips the
                // copy altogether.
                plugin.saveResource("lang/" + language + ".yml", false);
            }
        }
        // Cleared first so that a reload drops any language whose file was removed.
        languages.clear();
        File[] files = languageFolder.listFiles((folder, name) -> name.endsWith(".yml"));
        // listFiles gives null when lang is not a folder or cannot be listed, and that is treated
        // as no files.
        for (File file : files == null ? new File[0] : files) {
            // Strips ".yml" and lower-cases the rest, so "NL.yml" becomes the code "nl".
            String code = file.getName().substring(0, file.getName().length() - ".yml".length()).toLowerCase();
            languages.put(code, YamlConfiguration.loadConfiguration(file));
        }
    }

    public String getDefaultLanguage() {
        // Lower-cased to match the keys made by load; "en" is used when the config has no
        // default-language.
        return plugin.getConfig().getString("default-language", "en").toLowerCase();
    }

    public List<String> getAvailableLanguages() {
        return List.copyOf(languages.keySet());
    }

    public boolean setLanguage(Player player, String language) {
        // Codes are compared exactly as given, so "NL" is refused unless the caller lower-cases it
        // first.
        if (!languages.containsKey(language)) {
            return false;
        }
        playerLanguages.set(player.getUniqueId().toString(), language);
        try {
            // The whole file is written on each change. A failed save is only logged, the choice
            // still holds in memory, and true is returned anyway.
            playerLanguages.save(playerLanguagesFile);
        } catch (IOException exception) {
            plugin.getLogger().severe("Could not save players.yml: " + exception.getMessage());
        }
        return true;
    }

    public String getMessage(CommandSender sender, String key) {
        // The console and any other non-player always get the default language, as does a player
        // with no stored choice.
        String language = sender instanceof Player player
            ? playerLanguages.getString(player.getUniqueId().toString(), getDefaultLanguage())
            : getDefaultLanguage();
        return getMessage(language, key);
    }

    /**
     * A key missing from the language falls back to the default language, then to the key itself.
     */
    public String getMessage(String language, String key) {
        String message = Stream.of(language, getDefaultLanguage())
            .map(languages::get)
            .filter(Objects::nonNull)
            .map(messages -> messages.getString(key))
            .filter(Objects::nonNull)
            .findFirst()
            .orElse(key);
        return MessageUtil.colorize(message);
    }

    public String format(CommandSender sender, String key, Map<String, String> replacements) {
        String message = getMessage(sender, key);
        for (Map.Entry<String, String> entry : replacements.entrySet()) {
            message = message.replace("%" + entry.getKey() + "%", entry.getValue());
        }
        return message;
    }
}
