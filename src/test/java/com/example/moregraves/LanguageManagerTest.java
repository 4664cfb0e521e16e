/*
 * Checks the /lang command through its replies. A chosen language changes the replies and is still
 * used after a restart, and unknown codes and the console are refused. A key missing from the
 * chosen language falls back to English, then to the key itself.
 */
package com.example.moregraves;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class LanguageManagerTest extends PluginTestBase {
    /**
     * The Dutch no-permission reply; a non-op Alex always gets it from moregraves lifetime.
     */
    private static final String DUTCH_DENIED = "§cJe hebt geen toestemming om dat te doen.";

    @Test
    void chosenLanguageIsUsedAndSurvivesARestart() throws Exception {
        start();
        Player player = join("Alex", false);
        assertEquals("§aJe taal is nu nl.", run(player, "lang nl"));
        assertEquals(DUTCH_DENIED, run(player, "moregraves lifetime"));

        restart();
        player = join("Alex", false);
        // After the restart, the rejoining Alex still gets Dutch, read back from players.yml.
        assertEquals(DUTCH_DENIED, run(player, "moregraves lifetime"));
    }

    @Test
    void unknownLanguageAndConsoleAreRefused() throws Exception {
        start();
        Player player = join("Alex", false);
        assertEquals("§cUnknown language. Available: en, nl", run(player, "lang xx"));

        RecordingSender console = new RecordingSender();
        server.dispatchCommand(console, "lang nl");
        assertEquals("§cOnly players can use this command.", console.messages.get(0));
    }

    @Test
    void missingKeyFallsBackToTheDefaultLanguageThenToTheKey() throws Exception {
        start();
        Player player = join("Alex", false);
        run(player, "lang nl");
        // The key is deleted from the file in the data folder, and then a reload makes it count,
        // since languages are read only in load.
        removeKey("nl", "command.no-permission");
        run(player, "moregraves reload");
        assertEquals("§cYou do not have permission to do that.", run(player, "moregraves lifetime"));

        removeKey("en", "command.no-permission");
        run(player, "moregraves reload");
        assertEquals("command.no-permission", run(player, "moregraves lifetime"));
    }

    private void removeKey(String language, String key) throws Exception {
        YamlConfiguration messages = readDataFile("lang/" + language + ".yml");
        messages.set(key, null);
        messages.save(dataFile("lang/" + language + ".yml"));
    }
}
