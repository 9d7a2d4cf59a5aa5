// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.vfs;

import com.intellij.openapi.vfs.impl.LocalVirtualFile;
import java.io.File;

public class LocalFileSystem {
    private static final LocalFileSystem INSTANCE = new LocalFileSystem();
    public static LocalFileSystem getInstance() { return INSTANCE; }
    public VirtualFile findFileByIoFile(File file) { return file.exists() ? new LocalVirtualFile(file) : null; }
    public VirtualFile findFileByPath(String path) { return findFileByIoFile(new File(path)); }
    public VirtualFile refreshAndFindFileByIoFile(File file) { return findFileByIoFile(file); }
    public VirtualFile refreshAndFindFileByPath(String path) { return findFileByPath(path); }
}
