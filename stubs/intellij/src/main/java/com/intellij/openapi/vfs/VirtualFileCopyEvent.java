// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.vfs;

public class VirtualFileCopyEvent extends VirtualFileEvent {
    private final VirtualFile original;
    public VirtualFileCopyEvent(Object requestor, VirtualFile original, VirtualFile created) {
        super(requestor, created, created.getParent());
        this.original = original;
    }
    public VirtualFile getOriginalFile() { return original; }
}
