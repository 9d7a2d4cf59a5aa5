// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.compiler.ex;

import com.intellij.openapi.compiler.CompileContext;
import com.intellij.openapi.compiler.CompileScope;
import com.intellij.openapi.compiler.CompilerMessage;

public interface CompileContextEx extends CompileContext {
    void addMessage(CompilerMessage message);
    void addScope(CompileScope additionalScope);
}
