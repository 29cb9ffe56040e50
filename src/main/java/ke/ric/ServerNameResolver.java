/*
 * Chooses the server display name from three sources in order: the configured name, then the first
 * line of the MOTD, then the implementation name with the game version. Each source is cleaned of
 * formatting codes and control characters before it is used. The configured name and the MOTD are
 * skipped when empty or equal to a stock placeholder, ignoring case. The fallback uses fixed
 * literals for parts that are missing. The result is capped at 100 code points.
 */
package ke.ric;

import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

final class ServerNameResolver {
    private static final int MAX_CODE_POINTS = 100;
    private static final Pattern LEGACY_FORMATTING = Pattern.compile("(?i)§[0-9A-FK-ORX]");
    private static final Pattern WHITESPACE = Pattern.compile("\\s+");
    private static final Set<String> PLACEHOLDERS = Set.of("my minecraft server", "a minecraft server");

    private ServerNameResolver() {}

    static String resolve(String configuredName, String motd, String implementation, String minecraftVersion) {
        String configured = clean(configuredName, false);
        // For example "§aMy Minecraft Server" cleans to "My Minecraft Server", which matches a
        // placeholder, so the MOTD is tried next.
        if (usable(configured)) {
            return bounded(configured);
        }

        String detected = clean(motd, true);
        if (usable(detected)) {
            return bounded(detected);
        }

        String server = clean(implementation, false);
        String version = clean(minecraftVersion, false);
        // The fallback literals replace only parts that are empty after cleaning, so the last
        // branch never returns an empty name.
        if (server.isEmpty()) server = "Paper";
        if (version.isEmpty()) version = "1.21.11";
        return bounded(server + " " + version);
    }

    private static boolean usable(String value) {
        return !value.isEmpty() && !PLACEHOLDERS.contains(value.toLowerCase(Locale.ROOT));
    }

    private static String clean(String value, boolean firstLineOnly) {
        if (value == null) return "";
        String candidate = value;
        if (firstLineOnly) {
            // Treat escaped backslash-n sequences as real line breaks, then keep only the first line.
            candidate = candidate.replace("\\n", "\n");
            int lineBreak = candidate.indexOf('\n');
            if (lineBreak >= 0) candidate = candidate.substring(0, lineBreak);
        }
        // Section-sign codes such as §a or §l are removed before other filtering, so their letters
        // do not leak into the name.
        candidate = LEGACY_FORMATTING.matcher(candidate).replaceAll("");
        StringBuilder printable = new StringBuilder(candidate.length());
        candidate.codePoints().forEach(codePoint -> {
            // Every whitespace code point, including tabs and newlines, becomes a space. Other
            // control characters are dropped, and runs of spaces are then collapsed and trimmed.
            if (Character.isWhitespace(codePoint)) printable.append(' ');
            else if (!Character.isISOControl(codePoint)) printable.appendCodePoint(codePoint);
        });
        return WHITESPACE.matcher(printable.toString()).replaceAll(" ").trim();
    }

    private static String bounded(String value) {
        if (value.codePointCount(0, value.length()) <= MAX_CODE_POINTS) return value;
        // Cuts by code point offset, so a surrogate pair at the boundary is never split.
        return value.substring(0, value.offsetByCodePoints(0, MAX_CODE_POINTS));
    }
}
