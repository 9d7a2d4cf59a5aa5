// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.compiler;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.roots.CompilerModuleExtension;
import com.intellij.openapi.vfs.VirtualFile;

public class CompilerPaths {
    public static String getModuleOutputPath(Module module, boolean forTestClasses) {
        // forTestClasses is ignored here; IntelliJ then gives the test output path.
        CompilerModuleExtension extension = CompilerModuleExtension.getInstance(module);
        if (extension == null) return null;
        VirtualFile out = extension.getCompilerOutputPath();
        return out == null ? null : out.getPath();
    }
}
