package me.lordetra.loaderpatch;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Pre-launch helper entry point: brings the instance's NeoForge component in line
 * with the modpack's pack.toml.
 *
 * <p>Only ever touches the NeoForge component.
 */
public final class Main {

    public static void main(String[] argv) {
        Cli cli = Cli.parse(argv);
        Path instanceDir = Paths.get(cli.instance);
        Path data = Paths.get(cli.data);
        Path manifestPath = instanceDir.resolve("mmc-pack.json");
        Log log = new Log(data);

        // Process lock so a double launch cannot run two writers (locks held by a
        // dead pid are reclaimed).
        Path lock = data.resolve("lock.pid");
        // Created again here because Log swallows its own directory failure; the lock needs the
        // directory.
        try {
            Files.createDirectories(data);
            if (!createLock(lock)) {
                log.info("another helper instance is running; exiting");
                return;
            }
        } catch (Exception e) {
            log.error("could not create lock: " + e);
            return;
        }
        try {
            run(cli, instanceDir, data, manifestPath, log);
        } catch (Throwable t) {
            log.error("fatal: " + t);
        } finally {
            // Only reached once this process holds the lock; the early returns above leave any
            // existing lock alone.
            try { Files.deleteIfExists(lock); } catch (Exception ignored) {}
        }
    }

    private static void run(Cli cli, Path instanceDir, Path data, Path manifestPath, Log log) throws Exception {
        String instanceName = InstanceUtils.instanceName(instanceDir);
        if (instanceName == null) instanceName = instanceDir.getFileName().toString();
        log.info("helper pid " + ProcessHandle.current().pid() + " for instance '" + instanceName + "'");

        if (!Files.isRegularFile(manifestPath)) {
            log.info("no mmc-pack.json - not a Prism/MultiMC instance; nothing to do");
            return;
        }

        // 1) Where we are going: the modpack's pack.toml.
        PackToml pack = null;
        String packUrl = cli.packUrl;
        if (packUrl == null) {
            packUrl = InstanceUtils.packUrl(instanceDir);
            if (packUrl != null) {
                log.info("pack url from instance.cfg prelaunch command");
            } else {
                log.info("no --pack-url given and none found in instance.cfg; cannot determine target version");
            }
        }
        // A fresh fetch is tried first; the cache is only read when the fetch returns null.
        if (packUrl != null) {
            Path cache = data.resolve("pack-cache.toml");
            pack = PackToml.fetch(packUrl, cache, log);
            if (pack == null) {
                pack = PackToml.fromCache(cache, log);
                if (pack != null) log.info("using cached pack.toml (fresh fetch failed)");
            }
        }
        if (pack == null) {
            log.error("no target version known (offline?); leaving everything as is");
            return;
        }
        if (pack.neoforge == null || pack.minecraft == null) {
            log.info("pack.toml has no neoforge/minecraft in [versions]; nothing to do");
            return;
        }
        // target.txt is written before the settle wait, so it exists even if the later steps stop
        // early.
        String target = pack.neoforge;

        // 2) Record the pending target version.
        writePending(data, target);

        // 3) Wait for other writers to finish writing mmc-pack.json.
        QuietWaiter.waitAndSettle(manifestPath, cli.quietWindowMs, cli.maxWaitMs, log);

        // 4) Decide and write.
        MmcManifest manifest = MmcManifest.load(manifestPath);
        // Read only after the settle wait, so the decision uses the file as other writers left it.
        String current = manifest.componentVersion("net.neoforged");
        // Equal versions mean no write at all, so repeated launches leave the file untouched.
        if (target.equals(current)) {
            log.info("already up to date (" + target + "); no writes");
            return;
        }
        // Never switch the loader across a different Minecraft version.
        String currentMc = manifest.minecraftVersion();
        // An instance without a net.minecraft component passes this check and is still patched.
        if (currentMc != null && !currentMc.equals(pack.minecraft)) {
            log.info("Minecraft version differs (pack " + pack.minecraft + ", instance " + currentMc
                    + "); not switching loader across versions");
            return;
        }

        // The whole tree is re-serialized on save, so formatting of the rest of the file may
        // change even though only one component is edited.
        boolean existed = manifest.patchComponent("net.neoforged", target);
        manifest.saveTo(manifestPath);
        log.info((existed ? "patched" : "added") + " net.neoforged -> " + target
                + (current != null ? " (was " + current + ")" : ""));

        // The popup only follows an actual write; the up-to-date and skip paths returned earlier.
        if (cli.popup) {
            boolean relaunch = Notifier.notify(instanceName, current, target, cli.allowRelaunch, log);
            // The launcher's --launch takes the instance ID, the instance folder's name.
            if (relaunch) Relauncher.tryRelaunch(instanceDir.getFileName().toString(), log);
        }
    }

    private static void writePending(Path data, String target) {
        try {
            Files.writeString(data.resolve("target.txt"), target, StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            // best-effort
        }
    }

    /** Lock held by a live process = another instance is working. */
    private static boolean createLock(Path lock) throws Exception {
        // Returns false when a live process with the recorded pid exists; a missing, dead, or
        // non-numeric pid lets this process take over the lock.
        try {
            if (Files.exists(lock)) {
                String content = Files.readString(lock).trim();
                boolean stale = true;
                try {
                    stale = ProcessHandle.of(Long.parseLong(content))
                            .map(p -> !p.isAlive()).orElse(true);
                } catch (NumberFormatException ignored) {
                    // unreadable lock -> treat as stale
                }
                if (!stale) return false; // someone else is working
                Files.deleteIfExists(lock);
            }
            // The pid goes to a temp file that is then linked in as the lock: the lock never shows
            // up empty, and of helpers that all found no lock, only one link succeeds.
            Path tmp = Files.createTempFile(lock.getParent(), "lock", ".tmp");
            try {
                Files.writeString(tmp, String.valueOf(ProcessHandle.current().pid()), StandardCharsets.UTF_8);
                Files.createLink(lock, tmp);
            } finally {
                Files.deleteIfExists(tmp);
            }
            return true;
        } catch (Exception e) {
            // If writing fails but a non-empty lock file is present, it is taken as held by
            // another helper. Otherwise the error reaches main, which logs it and exits.
            if (Files.exists(lock) && Files.size(lock) > 0) return false; // lost the race
            throw e;
        }
    }
}
