// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.compiler;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.util.UserDataHolder;

public interface CompileScope extends UserDataHolder {
    Module[] getAffectedModules();
}
