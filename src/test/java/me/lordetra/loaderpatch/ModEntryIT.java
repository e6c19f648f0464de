/*
 * Runs the built mod jar the way the game would: a separate JVM starts the loader class with the
 * mod jar as its argument and the game dir as its working directory, then exits. The test first
 * checks that a "disabled" marker file in the mod's data folder stops everything, leaving no log
 * and the pack file unchanged. It then deletes the marker, runs again and waits for the loader
 * entry to be patched to the pack version.
 */
package me.lordetra.loaderpatch;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.common.Mod;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod job, from the built jar: the loader stand-in constructs the mod, whose shutdown hook starts the helper. */
class ModEntryIT {

    private static void runGame(Path gameDir) throws Exception {
        // The loader class ships in the same jar as the Mod annotation, so that annotation's code
        // source gives the classpath; the mod jar path comes from the modJar system property.
        String loaderJar = new File(Mod.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", loaderJar, "stubs.neoforge.Loader", System.getProperty("modJar"));
        pb.directory(gameDir.toFile());
        pb.environment().remove("DISPLAY"); // the helper stays headless
        // Output goes to game.log in the instance folder, beside the game dir, and a non-zero exit
        // fails the test.
        pb.redirectErrorStream(true).redirectOutput(gameDir.resolveSibling("game.log").toFile());
        assertEquals(0, pb.start().waitFor());
    }

    @Test
    void shutdownStartsTheHelperUnlessDisabled(@TempDir Path tmp) throws Exception {
        HttpServer server = MainTest.serve(MainTest.PACK);
        try {
            Path inst = MainTest.instance(tmp.resolve("inst"), 1, "net.minecraft:1.21.1", "net.neoforged:21.1.50");
            Files.writeString(inst.resolve("instance.cfg"), "PreLaunchCommand=packwiz-installer http://127.0.0.1:"
                    + server.getAddress().getPort() + "/pack.toml\n");
            Path game = Files.createDirectories(inst.resolve("minecraft"));
            Path disabled = Files.createDirectories(game.resolve(".c20-loaderpatch")).resolve("disabled");
            Files.createFile(disabled);
            byte[] before = Files.readAllBytes(inst.resolve("mmc-pack.json"));

            runGame(game);
            assertFalse(Files.exists(game.resolve(".c20-loaderpatch/log.txt")));
            assertArrayEquals(before, Files.readAllBytes(inst.resolve("mmc-pack.json")));

            Files.delete(disabled);
            runGame(game);
            // runGame waits only for the game JVM, so the patch may land later; the file is polled
            // every 200 ms for up to 30 s.
            long deadline = System.currentTimeMillis() + 30000;
            while (!"21.1.77".equals(MainTest.version(inst, 1)) && System.currentTimeMillis() < deadline) {
                Thread.sleep(200);
            }
            assertEquals("21.1.77", MainTest.version(inst, 1));
        } finally {
            server.stop(0);
        }
    }
}
