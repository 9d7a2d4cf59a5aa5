// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.vfs;

import java.util.EventObject;

public class VirtualFileEvent extends EventObject {
    private final VirtualFile file;
    private final VirtualFile parent;
    private final Object requestor;
    public VirtualFileEvent(Object requestor, VirtualFile file, VirtualFile parent) {
        super(file);
        this.requestor = requestor;
        this.file = file;
        this.parent = parent;
    }
    public VirtualFile getFile() { return file; }
    public VirtualFile getParent() { return parent; }
    public String getFileName() { return file.getName(); }
    public Object getRequestor() { return requestor; }
}
