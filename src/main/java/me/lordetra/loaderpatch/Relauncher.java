/*
 * Relaunches the game by finding the running launcher's executable and starting it again with
 * --launch and the instance id. tryRelaunch calls findLauncher, which picks a lookup by OS: /proc
 * links on Linux, which is also the fallback for any OS not flagged as Windows or Mac; a ps
 * listing on Mac; a PowerShell process query on Windows. Each lookup returns null instead of
 * throwing, and the Mac and Windows lookups run their command through runCommandList.
 */
package me.lordetra.loaderpatch;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Best-effort: ask the running launcher to launch the same instance again so
 * the player does not have to click Play a second time.
 *
 * Finding the launcher executable is an OS-specific heuristic. Any failure
 * simply falls back to the "click Play again" behaviour.
 */
final class Relauncher {

    private Relauncher() {}

    /**
     * Returns true as soon as the process starts; it neither waits for the launcher nor checks its
     * exit code.
     */
    static boolean tryRelaunch(String instanceId, Log log) {
        String launcher = findLauncher(log);
        if (launcher == null) {
            log.info("launcher not found for relaunch; player will click Play again");
            return false;
        }

        try {
            new ProcessBuilder(launcher, "--launch", instanceId).start();

            log.info("relaunched via " + launcher);
            return true;
        } catch (Throwable t) {
            log.error("relaunch attempt failed: " + t);
            return false;
        }
    }


    private static String findLauncher(Log log) {
        if (Os.IS_WINDOWS) return findWindows(log);
        if (Os.IS_MAC) return findMac();
        return findLinux();
    }

    private static String findLinux() {
        try (Stream<Path> s = Files.list(Path.of("/proc"))) {
            List<Path> candidates = new ArrayList<>();

            // numeric entries in /proc are processes; lowest pid first
            s.filter(p -> p.getFileName().toString().chars().allMatch(Character::isDigit))
                    .sorted((a, b) -> Long.compare(pid(a), pid(b)))
                    .forEach(p -> {
                        try {
                            // A process whose exe link can't be read throws here and is skipped,
                            // so the scan goes on.
                            String exe = readlink(p);

                            if (exe != null && exe.toLowerCase().contains("prism")) {
                                candidates.add(p);
                            }
                        } catch (Throwable ignored) {}
                    });

            if (candidates.isEmpty()) return null;

            // Candidates are in ascending pid order, so the link of the lowest matching pid is
            // read again and returned; if pids 900 and 1200 both match, 900's executable wins.
            return readlink(candidates.get(0));
        } catch (Throwable t) {
            return null;
        }
    }

    private static long pid(Path p) {
        try {
            return Long.parseLong(p.getFileName().toString());
        } catch (Exception e) {
            // A name that can't be parsed as a long sorts after every parsed pid.
            return Long.MAX_VALUE;
        }
    }

    private static String readlink(Path procPid) throws Exception {
        return Files.readSymbolicLink(procPid.resolve("exe")).toString();
    }

    private static String findMac() {
        try {
            // comm= prints each process's command with an empty header, so every line is a command
            // name or path.
            String ps = runCommandList("/bin/sh", "-c", "ps -axo comm=");

            for (String line : ps.split("\n")) {
                line = line.trim();

                if (line.isBlank()) continue;
                if (line.toLowerCase().contains("prismlauncher") || line.toLowerCase().contains("multimc")) return line;
            }

            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    private static String findWindows(Log log) {
        try {
            String out = runCommandList("powershell", "-NoProfile", "-Command",
                    "Get-CimInstance Win32_Process | Where-Object { $_.Name -match 'prism' -and $_.ExecutablePath } | Select-Object -First 1 -ExpandProperty ExecutablePath").trim();

            // Empty output means no match, and output over 400 characters is also treated as no
            // match.
            if (out.isEmpty() || out.length() > 400) return null;

            return out;
        } catch (Throwable t) {
            log.error("windows beam detection failed: " + t);
            return null;
        }
    }


    private static String runCommandList(String... command) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(command);

        pb.redirectErrorStream(false);

        Process proc = pb.start();

        String out;

        // Stdout is read to end of stream before waiting, so the child is not blocked by a full
        // stdout pipe; stderr is not merged.
        try (InputStream in = proc.getInputStream()) {
            out = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }

        // The 6-second limit starts only after stdout closes; on timeout the process is killed and
        // the exception reaches the caller's catch.
        if (!proc.waitFor(6, TimeUnit.SECONDS)) {
            proc.destroyForcibly();

            throw new IllegalStateException("command timed out: " + String.join(" ", command));
        }

        return out;
    }
}
