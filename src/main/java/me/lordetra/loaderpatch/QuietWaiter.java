package me.lordetra.loaderpatch;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * Waits for mmc-pack.json to stop changing, so the helper does not race a write
 * in flight from another writer.
 */
final class QuietWaiter {
    private QuietWaiter() {}

    /**
     * Returns once the file has gone quiet for {@code quietWindowMs}. Never throws
     * and never waits past {@code maxWaitMs} - the caller then proceeds best-effort.
     *
     * @return true if a change was observed during the wait (another writer was at
     *         work); false if the file was already quiet
     */
    static boolean waitAndSettle(Path file, long quietWindowMs, long maxWaitMs, Log log) {
        // Uses wall-clock time, so a clock change during the wait shifts both the deadline and the
        // quiet window.
        long start = System.currentTimeMillis();
        byte[] last = null;
        Long quietSince = null;
        boolean changed = false;

        // Polls every 200 ms, with the first read after the first sleep. For an unchanged file and
        // a 1000 ms window: the baseline is read at about 200 ms and the method returns at about
        // 1200 ms.
        while (System.currentTimeMillis() - start < maxWaitMs) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // Restores the interrupt flag and reports what has been seen so far.
                return changed;
            }
            byte[] now = readOrNull(file);
            // A missing or unreadable file resets the baseline. It only counts as a change if the
            // file had been read before.
            if (now == null) {
                // file missing or unreadable - counts as movement
                if (last != null) {
                    changed = true;
                    last = null;
                    quietSince = null;
                }
                continue;
            }
            if (last == null || !Arrays.equals(now, last)) {
                // The first successful read is the baseline, not a change.
                changed = changed || last != null;
                last = now;
                quietSince = System.currentTimeMillis();
                continue;
            }
            if (quietSince == null) quietSince = System.currentTimeMillis();
            if (System.currentTimeMillis() - quietSince >= quietWindowMs) {
                if (!changed) log.info("file was already quiet from the start");
                return changed;
            }
        }
        // A file rewritten more often than the quiet window never settles, and the method returns
        // after maxWaitMs (20 s by default).
        log.info("settle deadline reached (changed=" + changed + ") - proceeding anyway");
        return changed;
    }

    private static byte[] readOrNull(Path file) {
        try {
            return Files.readAllBytes(file);
        } catch (Exception e) {
            return null;
        }
    }
}
