package me.lordetra.loaderpatch;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Editor for PolyMC/Prism {@code mmc-pack.json} (manifest formatVersion 1).
 *
 * <p>Works on the raw JSON tree instead of a typed model, so fields it does not
 * know about are kept as they are.
 */
public final class MmcManifest {

    private static final Map<String, Integer> ORDER = new LinkedHashMap<>();
    static {
        ORDER.put("net.minecraft", -2);
        ORDER.put("org.lwjgl", -1);
        ORDER.put("org.lwjgl3", -1);
        ORDER.put("net.minecraftforge", 5);
        ORDER.put("net.neoforged", 5);
        ORDER.put("net.fabricmc.fabric-loader", 10);
        ORDER.put("org.quiltmc.quilt-loader", 10);
        ORDER.put("com.mumfrey.liteloader", 10);
        ORDER.put("net.fabricmc.intermediary", 11);
    }

    // Pretty-printed output.
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final JsonObject root;

    private MmcManifest(JsonObject root) {
        this.root = root;
    }

    /** Loads the tree; rejects any formatVersion other than 1. */
    public static MmcManifest load(Path path) throws IOException {
        // Throws if the root is not a JSON object. formatVersion may be a number or a numeric
        // string; any other value is rejected.
        JsonObject root = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
        JsonElement fv = root.get("formatVersion");
        int version = (fv != null && fv.isJsonPrimitive()) ? fv.getAsInt() : -1;
        if (version != 1) {
            throw new IOException("unsupported mmc-pack.json formatVersion "
                    + (fv == null ? "(missing)" : fv.getAsString()));
        }
        return new MmcManifest(root);
    }

    /** Returns the current net.neoforged version without mutating anything, or null. */
    public static String componentVersionIfPossible(Path manifest) {
        // Every failure, including a bad formatVersion, yields null, which callers cannot tell
        // apart from an absent component.
        try {
            return load(manifest).componentVersion("net.neoforged");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * An absent components array throws rather than returning an empty array, so patching never
     * creates one.
     */
    public JsonArray components() {
        JsonArray comps = root.getAsJsonArray("components");
        if (comps == null) {
            throw new IllegalArgumentException("invalid mmc-pack.json: no components array");
        }
        return comps;
    }

    /** Version of the given component uid, or null if absent. */
    public String componentVersion(String uid) {
        JsonObject component = find(uid);
        return component == null ? null : optString(component, "version");
    }

    /** Minecraft component version, or null if absent. */
    public String minecraftVersion() {
        return componentVersion("net.minecraft");
    }

    /**
     * Sets the version of one component uid (replacing it in place, preserving
     * position), appending it at the end if absent.
     *
     * @return true if the uid already existed (patched), false if appended
     */
    public boolean patchComponent(String uid, String version) {
        // Only the first component with this uid is replaced; later duplicates stay. The
        // replacement carries only uid and version, so any other fields of the old entry are
        // dropped.
        JsonArray comps = components();

        // Build the new component fresh so its key order is always uid-then-version.
        JsonObject fresh = new JsonObject();
        fresh.addProperty("uid", uid);
        fresh.addProperty("version", version);

        for (int i = 0; i < comps.size(); i++) {
            JsonElement el = comps.get(i);
            if (el.isJsonObject() && uid.equals(optString(el.getAsJsonObject(), "uid"))) {
                comps.set(i, fresh);
                return true;
            }
        }

        // Appended at the end, whatever position such a component would usually have.
        comps.add(fresh);
        return false;
    }

    /** Atomic-ish replace: write sibling .c20tmp then move over the target. */
    public void saveTo(Path target) throws IOException {
        // A sibling temp file keeps the move on the same filesystem; a leftover temp from an
        // earlier failed save is simply overwritten.
        Path tmp = target.resolveSibling(target.getFileName() + ".c20tmp");
        Files.writeString(tmp, GSON.toJson(root));
        try {
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            // Falls back to a plain replace where an atomic move is unsupported.
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private JsonObject find(String uid) {
        for (JsonElement el : components()) {
            // First match wins, the same entry patchComponent replaces.
            if (el.isJsonObject() && uid.equals(optString(el.getAsJsonObject(), "uid"))) {
                return el.getAsJsonObject();
            }
        }
        return null;
    }

    private static String optString(JsonObject o, String key) {
        JsonElement el = o.get(key);
        return (el != null && el.isJsonPrimitive()) ? el.getAsString() : null;
    }
}
