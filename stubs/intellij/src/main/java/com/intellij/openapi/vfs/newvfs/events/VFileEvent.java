// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;

/** A change to one file, as the file system reports it; the original event is kept for the listener adapter. */
public class VFileEvent {
    private final Object requestor;
    private final VirtualFile file;
    private final Object fileEvent;

    public VFileEvent(Object requestor, VirtualFile file, Object fileEvent) {
        this.requestor = requestor;
        this.file = file;
        this.fileEvent = fileEvent;
    }

    public VirtualFile getFile() { return file; }
    public Object getRequestor() { return requestor; }
    public String getPath() { return file == null ? null : file.getPath(); }
    /** The stand-in's carrier of the classic event (VirtualFileEvent and subclasses). */
    public Object getFileEvent() { return fileEvent; }
}
