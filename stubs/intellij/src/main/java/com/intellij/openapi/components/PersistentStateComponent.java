// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.components;

public interface PersistentStateComponent<T> {
    T getState();
    void loadState(T state);
}
