/*
 * Appends timestamped INFO and ERROR lines to log.txt in the data directory. At construction only,
 * a log over 512 KiB (524288 bytes) is moved to log.1.txt, replacing any older one. Every I/O
 * failure is swallowed, so logging never stops the caller.
 */
package me.lordetra.loaderpatch;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;

/** Append-only log file (data dir + "/log.txt"), rotated once to log.1.txt when large. */
final class Log {
    private static final long MAX_BYTES = 512 * 1024;
    private final Path file;

    Log(Path dataDir) {
        Path f = null;
        try {
            Files.createDirectories(dataDir);
            f = dataDir.resolve("log.txt");
            if (Files.exists(f) && Files.size(f) > MAX_BYTES) {
                Files.move(f, f.resolveSibling("log.1.txt"), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException ignored) {
            // logging is best-effort; everything still runs
        }
        // Stays null when creating the directory or checking the size throws, which turns every
        // later write into a no-op.
        this.file = f;
    }

    void info(String message) { write("INFO  " + message); }
    void error(String message) { write("ERROR " + message); }

    /**
     * Synchronized so calls on one Log do not interleave their lines; each call reopens the file
     * in append mode and creates it if absent.
     */
    private synchronized void write(String line) {
        if (file == null) return;
        try (BufferedWriter w = Files.newBufferedWriter(file, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
            w.write(LocalDateTime.now() + " " + line);
            w.newLine();
        } catch (IOException ignored) {
            // best-effort
        }
    }
}
