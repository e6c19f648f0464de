package me.lordetra.loaderpatch;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * On game shutdown, starts the updater ({@link Main}) as a separate process,
 * unless it is disabled for this instance or the pending version is already
 * the one in {@code mmc-pack.json}.
 */
public final class Updater {

    private Updater() {}

    public static void onShutdown() {
        // The working directory is the game directory, and the manifest is looked for in its
        // parent, the instance directory.
        Path gameDir = Paths.get("").toAbsolutePath();
        Path instanceDir = gameDir.getParent();

        if (instanceDir == null) return;

        Path mmcManifest = instanceDir.resolve("mmc-pack.json");

        if (!Files.isRegularFile(mmcManifest)) return;

        Path localDir = gameDir.resolve(".c20-loaderpatch");

        if (Files.isRegularFile(localDir.resolve("disabled"))) return;

        String currentVersion = MmcManifest.componentVersionIfPossible(mmcManifest);
        String pendingVersion = readPending(localDir);

        // A null current version never matches, and neither does a missing target.txt, so either
        // case still starts the updater.
        if (currentVersion != null && currentVersion.equals(pendingVersion)) return;

        String pathOfJar = selfJarPath();

        if (pathOfJar == null) return;

        String java = Paths.get(System.getProperty("java.home"), "bin",
                Os.IS_WINDOWS ? "java.exe" : "java").toString();

        List<String> cmd = new ArrayList<>();

        // on Windows, run through "start" in a minimized window
        if (Os.IS_WINDOWS) {
            cmd.add("cmd");
            cmd.add("/c");
            cmd.add("start");
            // The empty argument fills start's window-title slot, so the java path is not taken as
            // the title.
            cmd.add("");
            cmd.add("/min");
        }

        cmd.add(java);
        cmd.add("-Xmx128m");
        cmd.add("-cp");
        cmd.add(pathOfJar);
        cmd.add(Main.class.getName());
        cmd.add("--instance");
        cmd.add(instanceDir.toString());
        cmd.add("--data");
        cmd.add(localDir.toString());

        try {
            // The directory must exist before the log file can be opened for appending.
            Files.createDirectories(localDir);
            Path logFile = localDir.resolve("log.txt");
            ProcessBuilder pb = new ProcessBuilder(cmd);

            pb.directory(gameDir.toFile());
            pb.redirectErrorStream(true);
            // Output is appended, so logs from earlier runs are kept.
            pb.redirectOutput(ProcessBuilder.Redirect.appendTo(logFile.toFile()));

            // The child is not awaited, so shutdown continues at once.
            pb.start();
        } catch (Throwable ignored) {}
    }

    private static String readPending(Path localDir) {
        Path file = localDir.resolve("target.txt");
        try {
            return Files.readString(file, StandardCharsets.UTF_8).trim();
        } catch (Exception ignored) {}
        return null;
    }

    private static String selfJarPath() {
        try {
            Path jar = Paths.get(Updater.class.getProtectionDomain().getCodeSource().getLocation().toURI());

            // Running from anything other than a jar, such as a classes directory, skips the
            // update.
            if (!jar.toString().toLowerCase().endsWith(".jar")) return null;

            return jar.toString();
        } catch (Throwable t) {
            return null;
        }
    }
}
