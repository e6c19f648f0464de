/*
 * Plain stand-in for the NeoForge mod loader (a host that is not rebuilt here). It does the loader's
 * part for this mod and no more: loads the mod jar given as its argument in a class loader of its own,
 * constructs the class that carries @Mod, and returns, so the JVM exits and runs its shutdown hooks.
 * Run it with the working directory set to the game dir, as the launcher does.
 */
package stubs.neoforge;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import net.neoforged.fml.common.Mod;

public final class Loader {
    public static void main(String[] args) throws Exception {
        Path jar = Path.of(args[0]);
        // Left open: the mod's shutdown hook still loads classes from it.
        ClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, Loader.class.getClassLoader());
        try (JarFile file = new JarFile(jar.toFile())) {
            for (JarEntry entry : Collections.list(file.entries())) {
                String name = entry.getName();
                if (!name.endsWith(".class")) continue;
                Class<?> type;
                try {
                    type = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, loader);
                } catch (LinkageError unloadable) {
                    continue;
                }
                Mod mod = type.getAnnotation(Mod.class);
                if (mod != null) {
                    type.getDeclaredConstructor().newInstance();
                    System.out.println("constructed mod " + mod.value() + " (" + type.getName() + ")");
                }
            }
        }
    }
}
