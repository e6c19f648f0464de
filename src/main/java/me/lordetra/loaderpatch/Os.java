package me.lordetra.loaderpatch;

import java.util.Locale;

/** Operating system of this JVM, from the os.name property. */
final class Os {
    private Os() {}

    static final boolean IS_WINDOWS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
    static final boolean IS_MAC = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("mac");
}
