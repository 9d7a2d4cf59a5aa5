// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.util;

import com.intellij.openapi.Disposable;
import java.util.*;

public final class Disposer {
    private static final Map<Disposable, List<Disposable>> CHILDREN = new IdentityHashMap<>();

    private Disposer() {}

    public static Disposable newDisposable() {
        return () -> {};
    }

    public static synchronized void register(Disposable parent, Disposable child) {
        CHILDREN.computeIfAbsent(parent, k -> new ArrayList<>()).add(child);
    }

    public static void dispose(Disposable disposable) {
        List<Disposable> children;
        synchronized (Disposer.class) {
            children = CHILDREN.remove(disposable);
        }
        if (children != null) {
            for (Disposable child : children) dispose(child);
        }
        if (!DISPOSING.get().add(disposable)) return;
        try {
            disposable.dispose();
        } finally {
            DISPOSING.get().remove(disposable);
        }
    }

    private static final ThreadLocal<Set<Disposable>> DISPOSING = ThreadLocal.withInitial(() -> Collections.newSetFromMap(new IdentityHashMap<>()));
}
