package me.lordetra.loaderpatch;

import net.neoforged.fml.common.Mod;

/**
 * Mod entry point: registers a JVM shutdown hook that hands off to
 * {@link Updater#onShutdown}.
 */
@Mod("c20_loaderpatch")
public class ModEntry {

    public ModEntry() {
        // The hook runs on normal JVM exit paths, not when the process is killed outright.
        Runtime.getRuntime().addShutdownHook(
                new Thread(ModEntry::hook, "C20-LoaderPatch-Shutdown"));
    }

    /**
     * Swallows everything so a failure cannot disturb the rest of the JVM shutdown.
     */
    private static void hook() {
        try {
            Updater.onShutdown();
        } catch (Throwable ignored) {
            // never let a failure escape the shutdown hook
        }
    }

}
