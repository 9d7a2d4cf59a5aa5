// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.vfs.VirtualFile;

public class CompilerModuleExtension {
    private VirtualFile compilerOutputPath;

    public static CompilerModuleExtension getInstance(Module module) { return module.getService(CompilerModuleExtension.class); }
    public VirtualFile getCompilerOutputPath() { return compilerOutputPath; }
    public void setCompilerOutputPath(VirtualFile path) { this.compilerOutputPath = path; }
    public String getCompilerOutputUrl() { return compilerOutputPath == null ? null : compilerOutputPath.getUrl(); }
}
