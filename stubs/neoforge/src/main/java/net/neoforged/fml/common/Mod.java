/*
 * Stand-in for NeoForge's @Mod annotation: NeoForge is a host that is not rebuilt here and no registry
 * serves it. The mod compiles against this (provided scope); the jar carries no net/neoforged classes.
 */
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {
    String value();
}
