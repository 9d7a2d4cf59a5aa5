// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.actionSystem;

public interface DataContext {
    DataContext EMPTY_CONTEXT = dataId -> null;
    Object getData(String dataId);
    @SuppressWarnings("unchecked")
    default <T> T getData(DataKey<T> key) { return (T) getData(key.getName()); }
}
