// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.ui.components.labels;

public interface LinkListener<T> {
    void linkSelected(LinkLabel<T> source, T linkData);
}
