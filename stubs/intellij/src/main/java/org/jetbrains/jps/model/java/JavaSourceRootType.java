// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package org.jetbrains.jps.model.java;

import org.jetbrains.jps.model.module.JpsModuleSourceRootType;

public final class JavaSourceRootType implements JpsModuleSourceRootType<Object> {
    public static final JavaSourceRootType SOURCE = new JavaSourceRootType(false);
    public static final JavaSourceRootType TEST_SOURCE = new JavaSourceRootType(true);
    private final boolean forTests;
    private JavaSourceRootType(boolean forTests) { this.forTests = forTests; }
    @Override public boolean isForTests() { return forTests; }
}
