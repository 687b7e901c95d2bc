/* Stand-in of the Bukkit API, not the real one: only the members that the plug-in calls. */
package org.bukkit;

/**
 * Minecraft formatting codes, each written as the section sign followed by its code.
 */
public enum ChatColor {
    GOLD('6'), GRAY('7'), GREEN('a'), RED('c'), YELLOW('e'), WHITE('f');

    private static final String CODES = "0123456789abcdefklmnor";
    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    /**
     * Turns altColorChar followed by a formatting code into the section sign and that code.
     */
    public static String translateAlternateColorCodes(char altColorChar, String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            char next = Character.toLowerCase(chars[i + 1]);
            if (chars[i] == altColorChar && CODES.indexOf(next) >= 0) {
                chars[i] = '\u00A7';
                chars[i + 1] = next;
            }
        }
        return new String(chars);
    }

    /**
     * Removes every formatting code.
     */
    public static String stripColor(String text) {
        // A null text throws here, unlike Bukkit, which returns null.
        return text.replaceAll("(?i)\u00A7[0-9a-fk-or]", "");
    }

    @Override
    public String toString() {
        return "\u00A7" + code;
    }
}
