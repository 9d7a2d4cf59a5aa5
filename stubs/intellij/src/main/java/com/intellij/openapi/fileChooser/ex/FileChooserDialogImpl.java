// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.fileChooser.ex;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.PathChooserDialog;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Consumer;
import java.awt.Component;
import java.util.List;

/** The stand-in host chooses nothing: the callback is not called, as when the user cancels. */
public class FileChooserDialogImpl implements PathChooserDialog {
    private final FileChooserDescriptor descriptor;
    public FileChooserDialogImpl(FileChooserDescriptor descriptor, Project project) { this.descriptor = descriptor; }
    public FileChooserDialogImpl(FileChooserDescriptor descriptor, Component parent, Project project) { this.descriptor = descriptor; }
    @Override public void choose(VirtualFile toSelect, Consumer<? super List<VirtualFile>> callback) {}
}
