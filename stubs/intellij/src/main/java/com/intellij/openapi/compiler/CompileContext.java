// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.compiler;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;

public interface CompileContext extends UserDataHolder {
    void addMessage(CompilerMessageCategory category, String message, String url, int lineNum, int columnNum);
    void addMessage(CompilerMessageCategory category, String message, String url, int lineNum, int columnNum, Navigatable navigatable);
    CompilerMessage[] getMessages(CompilerMessageCategory category);
    int getMessageCount(CompilerMessageCategory category);
    ProgressIndicator getProgressIndicator();
    CompileScope getCompileScope();
    CompileScope getProjectCompileScope();
    void requestRebuildNextTime(String message);
    boolean isRebuildRequested();
    Module getModuleByFile(VirtualFile file);
    VirtualFile getModuleOutputDirectory(Module module);
    VirtualFile getModuleOutputDirectoryForTests(Module module);
    boolean isMake();
    boolean isAutomake();
    boolean isRebuild();
    Project getProject();
}
