package me.lordetra.loaderpatch;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Launcher-specific readers for instance.cfg. */
final class InstanceUtils {
    private InstanceUtils() {}

    /** Instance name as shown in the launcher, or null if unreadable. */
    static String instanceName(Path instanceDir) {
        // A missing or unreadable instance.cfg gives null, and the caller falls back to the
        // directory name.
        String cfg = readCfg(instanceDir);
        if (cfg == null) return null;
        // (?m) makes ^ and $ match per line, so only a line starting with "name=" counts, and the
        // first such line wins.
        Matcher m = Pattern.compile("(?m)^name=(.*)$").matcher(cfg);
        if (m.find()) return unquote(m.group(1).trim());
        return null;
    }

    /**
     * The pack.toml URL configured in the instance's launcher "Pre-launch command"
     * (stored in instance.cfg as PreLaunchCommand). Returns null if none is found.
     */
    static String packUrl(Path instanceDir) {
        String cfg = readCfg(instanceDir);
        if (cfg == null) return null;
        // Only the first PreLaunchCommand line is searched.
        Matcher line = Pattern.compile("(?m)^PreLaunchCommand=.*$").matcher(cfg);
        if (!line.find()) return null;
        String command = line.group();
        // Prefer a URL that looks like the pack itself, ...
        Matcher pack = Pattern.compile("https?://\\S*pack\\.toml\\S*", Pattern.CASE_INSENSITIVE).matcher(command);
        String url = pack.find() ? pack.group() : null;
        // ... otherwise fall back to the last URL in the line.
        if (url == null) {
            Matcher any = Pattern.compile("https?://\\S+").matcher(command);
            while (any.find()) url = any.group();
        }
        if (url == null) return null;
        // Strips any trailing run of quotes and backslashes, e.g. a match ending in pack.toml\"
        // ends at pack.toml.
        return url.replaceAll("[\"\\\\]+$", ""); // drop trailing quote / backslash
    }

    private static String readCfg(Path instanceDir) {
        try {
            return Files.readString(instanceDir.resolve("instance.cfg"), StandardCharsets.UTF_8);
        } catch (Throwable t) {
            return null;
        }
    }

    /** The name may be quoted. */
    private static String unquote(String value) {
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }
}
