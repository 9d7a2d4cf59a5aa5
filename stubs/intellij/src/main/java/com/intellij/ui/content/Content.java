// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.ui.content;

import com.intellij.openapi.Disposable;
import javax.swing.JComponent;

public interface Content extends Disposable {
    JComponent getComponent();
    String getDisplayName();
    void setDisplayName(String displayName);
    boolean isCloseable();
}
