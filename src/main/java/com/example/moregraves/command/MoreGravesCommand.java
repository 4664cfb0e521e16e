/*
 * Handles two commands: "lang" sets a player's own language, and every other command name is read
 * as a moregraves admin command with the subcommands reload, lifetime and access. The lifetime and
 * access subcommands write one config key, save the config and then call the grave manager's
 * reload. Lifetimes are typed as compact durations such as "1h30m" and are converted to seconds by
 * the local parser. Tab completion offers fixed word lists chosen by the command name, the
 * argument position and the first argument.
 */
package com.example.moregraves.command;

import com.example.moregraves.MoreGravesPlugin;
import com.example.moregraves.grave.GraveManager;
import com.example.moregraves.lang.LanguageManager;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class MoreGravesCommand implements CommandExecutor, TabCompleter {

    /**
     * One run of digits with an optional unit. "mo" is listed before "m", so "1mo" matches as a
     * month and not as a minute followed by a stray "o".
     */
    private static final Pattern DURATION_PART_PATTERN = Pattern.compile("(\\d+)(mo|y|w|d|h|m|s)?");
    /**
     * Lower bound in seconds for every lifetime this class reads, parses or writes.
     */
    private static final long MIN_LIFETIME_SECONDS = 5L;

    private final MoreGravesPlugin plugin;
    private final GraveManager graveManager;
    private final LanguageManager languageManager;

    public MoreGravesCommand(MoreGravesPlugin plugin, GraveManager graveManager, LanguageManager languageManager) {
        this.plugin = plugin;
        this.graveManager = graveManager;
        this.languageManager = languageManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // This executor also serves the "lang" command, so the command name is checked before any
        // subcommand.
        if (command.getName().equalsIgnoreCase("lang")) {
            return handleLangCommand(sender, args);
        }

        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            graveManager.reload();
            plugin.getLanguageManager().load();
            sender.sendMessage(languageManager.getMessage(sender, "command.reload-success"));
            return true;
        }

        if (args.length >= 1 && args[0].equalsIgnoreCase("lifetime")) {
            return handleLifetimeCommand(sender, args);
        }

        if (args.length >= 1 && args[0].equalsIgnoreCase("access")) {
            return handleAccessCommand(sender, args);
        }

        // Any first argument that is not recognised, including none at all, ends here with the
        // usage message.
        sender.sendMessage(languageManager.getMessage(sender, "command.moregraves-usage"));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (command.getName().equalsIgnoreCase("lang")) {
            if (args.length == 1) {
                // The first argument of "lang" completes to the language list; any later argument
                // completes to nothing.
                return languageManager.getAvailableLanguages();
            }
            return List.of();
        }

        if (args.length == 1) {
            return List.of("reload", "lifetime", "access");
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("lifetime")) {
            // Bare durations sit next to the mode words because a duration given alone in this
            // position is accepted and applied as a set.
            return List.of("show", "set", "add", "remove", "reset", "5s", "10s", "30s", "1m", "2m", "3m", "5m", "10m", "15m", "30m", "1h", "1h30m", "1d", "1w");
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("access")) {
            return List.of("public", "admins");
        }

        if (args.length == 3 && args[0].equalsIgnoreCase("lifetime")) {
            return List.of("5s", "10s", "15s", "30s", "45s", "1m", "2m", "3m", "5m", "10m", "15m", "20m", "30m", "45m", "1h", "1h30m", "3h", "1d", "1w", "1mo", "1y");
        }

        return List.of();
    }

    private boolean handleLangCommand(CommandSender sender, String[] args) {
        // Only a Player has a language of its own, so the console and other senders are refused.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(languageManager.getMessage(sender, "command.player-only"));
            return true;
        }

        if (args.length != 1) {
            sender.sendMessage(languageManager.format(player, "command.lang-usage", Map.of("languages", String.join(", ", languageManager.getAvailableLanguages()))));
            return true;
        }

        String language = args[0].toLowerCase();
        // A false result means the language was not applied, and the reply lists the accepted
        // values.
        if (!languageManager.setLanguage(player, language)) {
            sender.sendMessage(languageManager.format(player, "command.lang-invalid", Map.of("languages", String.join(", ", languageManager.getAvailableLanguages()))));
            return true;
        }

        sender.sendMessage(languageManager.format(player, "command.lang-changed", Map.of("language", language)));
        return true;
    }

    private boolean handleLifetimeCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("moregraves.admin")) {
            sender.sendMessage(languageManager.getMessage(sender, "command.no-permission"));
            return true;
        }

        // The stored value is clamped up to the minimum, and 3 * 60 * 60 = 10800 seconds is used
        // when the key is missing, so "show" and add or remove start from at least 5.
        long currentSeconds = Math.max(MIN_LIFETIME_SECONDS, plugin.getConfig().getLong("grave.lifetime-seconds", 3 * 60 * 60));
        if (args.length == 1) {
            sender.sendMessage(languageManager.format(sender, "command.lifetime-current", Map.of("seconds", Long.toString(currentSeconds))));
            return true;
        }

        String mode = args[1].toLowerCase();
        if (mode.equals("show")) {
            sender.sendMessage(languageManager.format(sender, "command.lifetime-current", Map.of("seconds", Long.toString(currentSeconds))));
            return true;
        }

        if (mode.equals("reset")) {
            long resetSeconds = 3 * 60 * 60; // 3 horas
            plugin.getConfig().set("grave.lifetime-seconds", resetSeconds);
            plugin.saveConfig();
            graveManager.reload();
            sender.sendMessage(languageManager.format(sender, "command.lifetime-updated", Map.of(
                "input", "3h",
                "seconds", Long.toString(resetSeconds)
            )));
            return true;
        }

        // With only two arguments, the second one is both the mode and the duration. "lifetime
        // 10m" parses "10m" to 600, no mode matches, and 600 is set directly.
        String input = args.length >= 3 ? args[2] : args[1];
        long parsedSeconds = parseDurationToSeconds(input);
        // A parse failure returns -1, so one check rejects both malformed input and durations
        // under 5 seconds.
        if (parsedSeconds < MIN_LIFETIME_SECONDS) {
            sender.sendMessage(languageManager.getMessage(sender, "command.lifetime-invalid"));
            return true;
        }

        long targetSeconds;
        if (mode.equals("add")) {
            // Adding has no upper clamp and relies on the parser keeping each value within long
            // range.
            targetSeconds = currentSeconds + parsedSeconds;
        } else if (mode.equals("remove")) {
            // Removal is clamped so the lifetime cannot fall below the minimum. From 600, removing
            // "1h" gives max(5, 600 - 3600) = 5.
            targetSeconds = Math.max(MIN_LIFETIME_SECONDS, currentSeconds - parsedSeconds);
        } else {
            targetSeconds = parsedSeconds;
        }

        // The grave manager is reloaded only after the new value has been set and saved.
        plugin.getConfig().set("grave.lifetime-seconds", targetSeconds);
        plugin.saveConfig();
        graveManager.reload();

        sender.sendMessage(languageManager.format(sender, "command.lifetime-updated", Map.of(
            "input", input.toLowerCase(),
            "seconds", Long.toString(targetSeconds)
        )));
        return true;
    }

    private boolean handleAccessCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("moregraves.admin")) {
            sender.sendMessage(languageManager.getMessage(sender, "command.no-permission"));
            return true;
        }

        if (args.length < 2) {
            sender.sendMessage(languageManager.getMessage(sender, "command.access-usage"));
            return true;
        }

        String mode = args[1].toLowerCase();
        boolean ownerOnly;
        if (mode.equals("public")) {
            ownerOnly = false;
        } else if (mode.equals("admins")) {
            ownerOnly = true;
        } else {
            sender.sendMessage(languageManager.getMessage(sender, "command.access-usage"));
            return true;
        }

        // "public" stores false and "admins" stores true under the only-owner-can-open key.
        plugin.getConfig().set("grave.only-owner-can-open", ownerOnly);
        plugin.saveConfig();
        graveManager.reload();

        sender.sendMessage(languageManager.format(sender, "command.access-updated", Map.of(
            "mode", ownerOnly ? "admins" : "public"
        )));

        return true;
    }

    /**
     * Returns the total in seconds, or -1 when the input is blank, has a gap or trailing text,
     * uses an unknown unit, or overflows a long.
     */
    private long parseDurationToSeconds(String input) {
        String normalizedInput = input.toLowerCase();
        if (normalizedInput.isBlank()) {
            return -1L;
        }

        Matcher matcher = DURATION_PART_PATTERN.matcher(normalizedInput);
        long totalSeconds = 0L;
        int consumed = 0;

        while (matcher.find()) {
            // Each match must begin exactly where the previous one ended, so leading or embedded
            // foreign characters make the input fail. For example, " 5" first matches at index 1,
            // not 0.
            if (matcher.start() != consumed) {
                return -1L;
            }
            // For "1h30m", the matches are "1h" (0 to 2, giving 3600) and "30m" (2 to 5, giving
            // 1800), for a total of 5400.
            consumed = matcher.end();

            long amount;
            try {
                // A run of digits too long for a long throws here and is treated as invalid.
                amount = Long.parseLong(matcher.group(1));
            } catch (NumberFormatException exception) {
                return -1L;
            }
            String unit = matcher.group(2) == null ? "" : matcher.group(2);
            long multiplier = switch (unit) {
                // A number with no unit counts as seconds, so "90" means 90 seconds.
                case "s", "" -> 1L;
                case "m" -> 60L;
                case "h" -> 60L * 60L;
                case "d" -> 60L * 60L * 24L;
                case "w" -> 60L * 60L * 24L * 7L;
                case "mo" -> 60L * 60L * 24L * 30L;
                case "y" -> 60L * 60L * 24L * 365L;
                default -> -1L;
            };

            // Dividing the maximum long by the multiplier rejects any product that would overflow
            // before the multiplication is done.
            if (multiplier <= 0L || amount > Long.MAX_VALUE / multiplier) {
                return -1L;
            }

            totalSeconds += amount * multiplier;
            // A negative total after the addition means the running sum wrapped past the maximum
            // long.
            if (totalSeconds < 0L) {
                return -1L;
            }
        }

        // Trailing text that the pattern cannot match, as in "1x", leaves consumed at 1 against a
        // length of 2 and is rejected.
        if (consumed != normalizedInput.length()) {
            return -1L;
        }

        return totalSeconds;
    }
}
