// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class FileEditorManager {
    private static final Map<Project, FileEditorManager> INSTANCES = new WeakHashMap<>();
    private final List<VirtualFile> openFiles = new ArrayList<>();
    public static synchronized FileEditorManager getInstance(Project project) { return INSTANCES.computeIfAbsent(project, p -> new FileEditorManager()); }
    /**
     * Ignores focusEditor and opens no editor; it only records the file once.
     */
    public synchronized void openFile(VirtualFile file, boolean focusEditor) { if (!openFiles.contains(file)) openFiles.add(file); }
    public synchronized VirtualFile[] getOpenFiles() { return openFiles.toArray(new VirtualFile[0]); }
}
