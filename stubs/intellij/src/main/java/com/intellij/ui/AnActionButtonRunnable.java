// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.ui;

public interface AnActionButtonRunnable {
    void run(AnActionButton button);
}
