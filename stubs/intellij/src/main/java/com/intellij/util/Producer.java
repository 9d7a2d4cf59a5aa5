// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.util;

public interface Producer<T> extends java.util.function.Supplier<T> {
    T produce();
    @Override default T get() { return produce(); }
}
