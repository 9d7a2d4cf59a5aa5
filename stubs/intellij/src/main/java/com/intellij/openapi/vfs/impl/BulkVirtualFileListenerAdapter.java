// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.vfs.impl;

import com.intellij.openapi.vfs.*;
import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import java.util.List;

/** Hands bulk events on to a classic listener, by the kind of event each carries. */
public class BulkVirtualFileListenerAdapter implements BulkFileListener {
    private final VirtualFileListener adapted;

    public BulkVirtualFileListenerAdapter(VirtualFileListener adapted) { this.adapted = adapted; }

    @Override public void before(List<? extends VFileEvent> events) {
        for (VFileEvent e : events) {
            Object event = e.getFileEvent();
            if (event instanceof VirtualFileMoveEvent) adapted.beforeFileMovement((VirtualFileMoveEvent) event);
            else if (event instanceof VirtualFilePropertyEvent) adapted.beforePropertyChange((VirtualFilePropertyEvent) event);
            else if (event instanceof VirtualFileEvent && !((VirtualFileEvent) event).getFile().exists()) adapted.beforeFileDeletion((VirtualFileEvent) event);
            else if (event instanceof VirtualFileEvent) adapted.beforeContentsChange((VirtualFileEvent) event);
        }
    }

    @Override public void after(List<? extends VFileEvent> events) {
        for (VFileEvent e : events) {
            Object event = e.getFileEvent();
            if (event instanceof VirtualFileMoveEvent) adapted.fileMoved((VirtualFileMoveEvent) event);
            else if (event instanceof VirtualFileCopyEvent) adapted.fileCopied((VirtualFileCopyEvent) event);
            else if (event instanceof VirtualFilePropertyEvent) adapted.propertyChanged((VirtualFilePropertyEvent) event);
            else if (event instanceof VirtualFileEvent) {
                VirtualFileEvent fe = (VirtualFileEvent) event;
                if (!fe.getFile().exists()) adapted.fileDeleted(fe);
                else adapted.contentsChanged(fe);
            }
        }
    }
}
