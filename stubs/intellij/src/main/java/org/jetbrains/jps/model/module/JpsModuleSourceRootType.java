// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package org.jetbrains.jps.model.module;

public interface JpsModuleSourceRootType<P> {
    default boolean isForTests() { return false; }
}
