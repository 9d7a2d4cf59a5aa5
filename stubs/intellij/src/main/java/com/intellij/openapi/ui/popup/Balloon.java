// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.Disposable;

public interface Balloon extends Disposable {
    void hide();
    boolean isDisposed();
}
