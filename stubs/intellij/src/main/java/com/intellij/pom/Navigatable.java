// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.pom;

public interface Navigatable {
    default void navigate(boolean requestFocus) {}
    default boolean canNavigate() { return false; }
    default boolean canNavigateToSource() { return false; }
}
