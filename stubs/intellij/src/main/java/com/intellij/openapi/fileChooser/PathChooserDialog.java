// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Consumer;
import java.util.List;

public interface PathChooserDialog {
    void choose(VirtualFile toSelect, Consumer<? super List<VirtualFile>> callback);
}
