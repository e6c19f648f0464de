/*
 * Obtains the target Minecraft and NeoForge versions from a pack.toml, either downloaded by fetch
 * or read back by fromCache. fetch stores the raw downloaded bytes in the cache before parsing, so
 * fromCache can reuse the last successful download. Both return null on failure and share parse,
 * which keeps only key = value pairs under [versions].
 */
package me.lordetra.loaderpatch;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Minimal reader for the pack.toml keys the helper needs: [versions].neoforge / .minecraft. */
public final class PackToml {

    public final String minecraft;
    public final String neoforge;

    private PackToml(String minecraft, String neoforge) {
        this.minecraft = minecraft;
        this.neoforge = neoforge;
    }

    /** Parses pack.toml text. Only the [versions] section is read. */
    public static PackToml parse(String text) {
        String section = null;
        String minecraft = null, neoforge = null;

        // The -1 limit keeps trailing empty strings, and CRLF line endings still work because each
        // line is trimmed.
        for (String raw : text.split("\n", -1)) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith("//")) {
                continue;
            }
            // section header
            if (line.startsWith("[")) {
                // A header missing its closing bracket is still accepted, e.g. "[versions" yields
                // section "versions"; a "[[x]]" header gives "[x]", which never matches versions.
                int end = line.endsWith("]") ? 1 : 0;
                section = line.substring(1, line.length() - end).trim();
                continue;
            }
            int eq = line.indexOf('=');
            // eq > 0 skips lines that start with "="; a repeated key overwrites the earlier value,
            // so the last one wins.
            if (eq > 0 && "versions".equals(section)) {
                String key = line.substring(0, eq).trim();
                // Quotes are removed only when the same kind encloses the whole value, e.g.
                // "21.1.1" gives 21.1.1 but "21.1.1' stays as is.
                String value = unquote(line.substring(eq + 1).trim());
                if (key.equals("minecraft")) minecraft = value;
                else if (key.equals("neoforge")) neoforge = value;
            }
        }
        return new PackToml(minecraft, neoforge);
    }

    private static String unquote(String value) {
        if (value.length() >= 2
                && ((value.startsWith("\"") && value.endsWith("\"")) || (value.startsWith("'") && value.endsWith("'")))) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }

    /**
     * Fetches pack.toml from the URL with {@code Cache-Control: no-cache} and stores
     * the raw bytes in the cache file.
     *
     * @return null on any failure (offline, HTTP error) - caller falls back to cache
     */
    public static PackToml fetch(String url, Path cache, Log log) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("Cache-Control", "no-cache");
            int status = conn.getResponseCode();
            // Any status other than 200, including other 2xx codes, returns null without touching
            // the cache.
            if (status != 200) {
                log.error("pack.toml fetch failed: HTTP " + status);
                return null;
            }
            byte[] data = conn.getInputStream().readAllBytes();
            String text = new String(data, StandardCharsets.UTF_8);
            // A failed cache write is only logged; the fetched text is still parsed and returned.
            if (cache != null) {
                try {
                    Files.write(cache, data);
                } catch (Exception e) {
                    log.error("could not update pack cache: " + e);
                }
            }
            return parse(text);
        } catch (Exception e) {
            log.error("pack.toml fetch failed: " + e);
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** Reads the last-known pack.toml from cache, or null if none/unreadable. */
    public static PackToml fromCache(Path cache, Log log) {
        try {
            // A missing cache file returns null without logging.
            if (!Files.isRegularFile(cache)) return null;
            return parse(new String(Files.readAllBytes(cache), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }
}
