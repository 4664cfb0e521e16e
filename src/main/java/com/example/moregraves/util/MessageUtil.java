package com.example.moregraves.util;

import java.util.regex.Pattern;

public final class MessageUtil {
    private static final Pattern COLOR_CODE_PATTERN = Pattern.compile("&([0-9a-fk-orA-FK-OR])");

    private MessageUtil() {
    }

    /**
     * Turns '&' colour and format codes into the server's own section-sign codes, e.g. "&a" into "§a".
     */
    public static String colorize(String text) {
        return COLOR_CODE_PATTERN.matcher(text).replaceAll(match -> "\u00a7" + match.group(1).toLowerCase());
    }
}
