package me.lordetra.loaderpatch;

import java.awt.GraphicsEnvironment;
import java.nio.file.Paths;

/** Command-line options of the helper. */
final class Cli {
    final String instance;      // launcher instance dir (contains mmc-pack.json)
    final String packUrl;       // explicit pack.toml URL (optional)
    final String data;          // helper state/cache dir
    final boolean popup;        // showing the popup is allowed
    final boolean allowRelaunch;// relaunch after the popup is allowed
    final long quietWindowMs;
    final long maxWaitMs;

    private Cli(String instance, String packUrl, String data, boolean popup,
                boolean allowRelaunch, long quietWindowMs, long maxWaitMs) {
        this.instance = instance;
        this.packUrl = packUrl;
        this.data = data;
        this.popup = popup;
        this.allowRelaunch = allowRelaunch;
        this.quietWindowMs = quietWindowMs;
        this.maxWaitMs = maxWaitMs;
    }

    /**
     * Each value flag consumes the next argument, so a value flag given last throws
     * ArrayIndexOutOfBoundsException, and a non-numeric ms value throws NumberFormatException. A
     * repeated flag keeps its last value.
     */
    static Cli parse(String[] args) {
        String instance = null, packUrl = null, data = null;
        boolean popup = true, allowRelaunch = true;
        // Defaults: a quiet window of 1 s and at most 20 s of waiting for mmc-pack.json to settle.
        long quiet = 1000, maxWait = 20000;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--instance" -> instance = args[++i];
                case "--pack-url" -> packUrl = args[++i];
                case "--data" -> data = args[++i];
                case "--no-popup" -> popup = false;
                case "--no-relaunch" -> allowRelaunch = false;
                case "--quiet-window-ms" -> quiet = Long.parseLong(args[++i]);
                case "--max-wait-ms" -> maxWait = Long.parseLong(args[++i]);
                default -> { /* unknown flag: ignore */ }
            }
        }
        // Default instance dir is the parent of the working dir.
        if (instance == null) instance = Paths.get("").toAbsolutePath().getParent().toString();
        // With no --data, state lives inside the instance, e.g. <instance>/.c20-loaderpatch.
        if (data == null) data = Paths.get(instance).resolve(".c20-loaderpatch").toString();
        // Without a display neither the popup nor the relaunch can happen.
        if (GraphicsEnvironment.isHeadless()) {
            popup = false;
            allowRelaunch = false;
        }
        return new Cli(instance, packUrl, data, popup, allowRelaunch, quiet, maxWait);
    }
}
