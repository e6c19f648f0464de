package me.lordetra.loaderpatch;

import java.util.Locale;

/** Operating system of this JVM, from the os.name property. */
final class Os {
    private Os() {}

    private static final String NAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    static final boolean IS_WINDOWS = NAME.startsWith("windows");
    static final boolean IS_MAC = NAME.startsWith("mac");
}
