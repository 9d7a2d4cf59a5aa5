// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.vfs;

import java.util.EventListener;

public interface VirtualFileListener extends EventListener {
    default void propertyChanged(VirtualFilePropertyEvent event) {}
    default void contentsChanged(VirtualFileEvent event) {}
    default void fileCreated(VirtualFileEvent event) {}
    default void fileDeleted(VirtualFileEvent event) {}
    default void fileMoved(VirtualFileMoveEvent event) {}
    default void fileCopied(VirtualFileCopyEvent event) {}
    default void beforePropertyChange(VirtualFilePropertyEvent event) {}
    default void beforeContentsChange(VirtualFileEvent event) {}
    default void beforeFileDeletion(VirtualFileEvent event) {}
    default void beforeFileMovement(VirtualFileMoveEvent event) {}
}
