/*
 * Exercises the helper end to end by calling Main.main with command-line flags against temporary
 * instance folders. Before each test, a local HTTP server starts and hands out the PACK text as
 * pack.toml. Helpers build an mmc-pack.json from "uid:version" strings, read one component's
 * version back, and assemble the shared flags, so each test states only its instance and its extra
 * arguments. The assertions fix which component changes, which files appear under the data folder,
 * and when the file must stay byte-for-byte the same. Two further tests drive QuietWaiter and Log
 * directly.
 */
package me.lordetra.loaderpatch;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The helper job, run through Main.main against a pack.toml served on 127.0.0.1. */
class MainTest {
    /**
     * The pack asks for loader 21.1.77 on game version 1.21.1, and the tests compare against these
     * two values, so changing them means changing the expected strings too.
     */
    static final String PACK = "name = \"Northwind\"\npack-format = \"packwiz:1.1.0\"\n\n"
            + "[index]\nfile = \"index.toml\"\nhash-format = \"sha256\"\n\n"
            + "[versions]\nminecraft = \"1.21.1\"\nneoforge = \"21.1.77\"\n";

    @TempDir Path tmp;
    HttpServer server;
    String url;

    @BeforeEach
    void serve() throws IOException {
        // Each test gets a fresh server and URL, and stop() shuts the server down after the test.
        server = serve(PACK);
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/pack.toml";
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    /**
     * Binding to port 0 lets the OS pick a free port, which is read back through getAddress();
     * every request to /pack.toml gets status 200 and the same UTF-8 body with its exact length.
     */
    static HttpServer serve(String packToml) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/pack.toml", exchange -> {
            byte[] body = packToml.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** An instance folder whose mmc-pack.json holds the given components, as "uid:version". */
    static Path instance(Path dir, int formatVersion, String... components) throws IOException {
        // For example, ("a:1", "b:2") yields two objects on separate lines joined by ",\n", each
        // marked important, followed by the formatVersion field.
        StringBuilder json = new StringBuilder("{\n  \"components\": [");
        for (int i = 0; i < components.length; i++) {
            // Each entry is split at ":" into a uid and a version, so a component is written as
            // one uid and one version.
            String[] c = components[i].split(":");
            json.append(i == 0 ? "\n" : ",\n").append("    {\"uid\": \"").append(c[0])
                    .append("\", \"version\": \"").append(c[1]).append("\", \"important\": true}");
        }
        json.append("\n  ],\n  \"formatVersion\": ").append(formatVersion).append("\n}\n");
        Files.createDirectories(dir);
        Files.writeString(dir.resolve("mmc-pack.json"), json);
        return dir;
    }

    /**
     * Parses the whole file and returns the version of the component at the given position, so
     * index 1 is the loader entry in the instances built here.
     */
    static String version(Path instance, int index) throws IOException {
        return JsonParser.parseString(Files.readString(instance.resolve("mmc-pack.json"))).getAsJsonObject()
                .getAsJsonArray("components").get(index).getAsJsonObject().get("version").getAsString();
    }

    static void runHelper(Path instance, String... extra) {
        // Data goes to a data folder inside the instance and the popup is off; the 200 ms quiet
        // window and the 3000 ms cap keep a run within a few seconds.
        String[] base = {"--instance", instance.toString(), "--data", instance.resolve("data").toString(),
                "--no-popup", "--quiet-window-ms", "200", "--max-wait-ms", "3000"};
        // Extra flags are appended after the ten base ones, so two extra flags give a 12-element
        // array.
        String[] args = new String[base.length + extra.length];
        System.arraycopy(base, 0, args, 0, base.length);
        System.arraycopy(extra, 0, args, base.length, extra.length);
        Main.main(args);
    }

    private Path oldInstance(String name) throws IOException {
        // Game 1.21.1 with the older loader 21.1.50 at index 1 and an unrelated third component:
        // the case the helper is expected to upgrade.
        return instance(tmp.resolve(name), 1, "net.minecraft:1.21.1", "net.neoforged:21.1.50", "org.lwjgl3:3.3.3");
    }

    @Test
    void patchesNeoForgeToThePackVersion() throws IOException {
        Path inst = oldInstance("inst");
        runHelper(inst, "--pack-url", url);

        // Only the loader entry changes; its neighbours keep their versions.
        assertEquals("21.1.77", version(inst, 1));
        assertEquals("1.21.1", version(inst, 0));
        assertEquals("3.3.3", version(inst, 2));
        // target.txt records the chosen version, pack-cache.toml keeps the fetched pack verbatim,
        // and the lock file is gone after the run.
        assertEquals("21.1.77", Files.readString(inst.resolve("data/target.txt")));
        assertEquals(PACK, Files.readString(inst.resolve("data/pack-cache.toml")));
        assertFalse(Files.exists(inst.resolve("data/lock.pid")));
    }

    @Test
    void leavesTheFileUntouchedWhenItMustNotSwitch() throws IOException {
        // Three refusals: the instance is already on the pack version, its game version differs
        // from the pack's 1.21.1, or its formatVersion is not 1.
        Path upToDate = instance(tmp.resolve("same"), 1, "net.minecraft:1.21.1", "net.neoforged:21.1.77");
        Path otherMinecraft = instance(tmp.resolve("mc"), 1, "net.minecraft:1.20.1", "net.neoforged:20.1.5");
        Path unsupported = instance(tmp.resolve("fv"), 2, "net.minecraft:1.21.1", "net.neoforged:21.1.50");
        for (Path inst : new Path[] {upToDate, otherMinecraft, unsupported}) {
            byte[] before = Files.readAllBytes(inst.resolve("mmc-pack.json"));
            runHelper(inst, "--pack-url", url);
            assertArrayEquals(before, Files.readAllBytes(inst.resolve("mmc-pack.json")), inst.toString());
        }
    }

    @Test
    void offlineUsesTheCachedPackAndNothingWithoutOne() throws IOException {
        Path inst = oldInstance("inst");
        // Nothing is expected to listen on port 1, so the fetch fails and only a cached pack can
        // supply the target.
        String offline = "http://127.0.0.1:1/pack.toml";
        byte[] before = Files.readAllBytes(inst.resolve("mmc-pack.json"));
        runHelper(inst, "--pack-url", offline);
        // With no cache yet, the file stays the same and no target is written; once
        // pack-cache.toml holds the pack, the same offline run patches.
        assertArrayEquals(before, Files.readAllBytes(inst.resolve("mmc-pack.json")));
        assertFalse(Files.exists(inst.resolve("data/target.txt")));

        Files.writeString(inst.resolve("data/pack-cache.toml"), PACK);
        runHelper(inst, "--pack-url", offline);
        assertEquals("21.1.77", version(inst, 1));
    }

    @Test
    void packUrlAndNameComeFromInstanceCfg() throws IOException {
        Path inst = oldInstance("inst");
        // The URL sits inside escaped quotes on the PreLaunchCommand line, and the name's
        // surrounding quotes are dropped before it reaches the log.
        Files.writeString(inst.resolve("instance.cfg"), "[General]\nname=\"Northwind Server\"\n"
                + "PreLaunchCommand=\"$INST_JAVA\" -jar packwiz-installer-bootstrap.jar \\\"" + url + "\\\"\n");
        runHelper(inst);

        assertEquals("21.1.77", version(inst, 1));
        assertTrue(Files.readString(inst.resolve("data/log.txt")).contains("for instance 'Northwind Server'"));
    }

    @Test
    void appendsAMissingNeoForgeComponent() throws IOException {
        // With no loader entry at all, one is added after the game entry, at index 1.
        Path inst = instance(tmp.resolve("inst"), 1, "net.minecraft:1.21.1");
        runHelper(inst, "--pack-url", url);
        assertEquals("21.1.77", version(inst, 1));
    }

    @Test
    void aLiveLockKeepsASecondHelperOutAndADeadOneIsReclaimed() throws IOException {
        Path inst = oldInstance("inst");
        Path lock = Files.createDirectories(inst.resolve("data")).resolve("lock.pid");
        // This test's own pid is alive, so the helper must back off and leave both the file and
        // the lock alone.
        Files.writeString(lock, String.valueOf(ProcessHandle.current().pid()));
        runHelper(inst, "--pack-url", url);
        assertEquals("21.1.50", version(inst, 1));
        assertTrue(Files.exists(lock));

        // No process runs with pid Long.MAX_VALUE, so the lock counts as stale, is taken over and
        // is removed afterwards.
        Files.writeString(lock, String.valueOf(Long.MAX_VALUE));
        runHelper(inst, "--pack-url", url);
        assertEquals("21.1.77", version(inst, 1));
        assertFalse(Files.exists(lock));
    }

    @Test
    void quietWaiterReturnsOnlyOnceAnotherWriterStops() throws Exception {
        Path file = Files.writeString(tmp.resolve("mmc-pack.json"), "a");
        Log log = new Log(tmp);
        // With nobody writing to the file, the wait returns false.
        assertFalse(QuietWaiter.waitAndSettle(file, 300, 5000, log));

        Thread writer = new Thread(() -> {
            try {
                // Writes land at roughly 250, 500 and 750 ms.
                for (String s : new String[] {"b", "c", "d"}) {
                    Thread.sleep(250);
                    Files.writeString(file, s);
                }
            } catch (Exception ignored) {
            }
        });
        long start = System.currentTimeMillis();
        writer.start();
        assertTrue(QuietWaiter.waitAndSettle(file, 400, 5000, log));
        // The last write near 750 ms plus the 400 ms quiet window gives the 1150 ms floor.
        assertTrue(System.currentTimeMillis() - start >= 750 + 400);
        writer.join();
    }

    @Test
    void logRotatesOncePastItsLimit() throws IOException {
        // A log one byte over 512 KiB is moved whole to log.1.txt, and the new entry starts a
        // fresh log.txt.
        Path big = Files.write(tmp.resolve("log.txt"), new byte[512 * 1024 + 1]);
        new Log(tmp).info("fresh");
        assertEquals(512 * 1024 + 1, Files.size(tmp.resolve("log.1.txt")));
        assertTrue(Files.size(big) < 100);
    }
}
