/*
 * Maps IDE modules to values by object identity rather than by equals, with concurrent access
 * backed by a ConcurrentHashMap. Each call wraps the module in a key whose equality is reference
 * comparison. computeIfAbsent layers a check-then-putIfAbsent over that map.
 */
package com.talnolio.javarebel.idea.plugin.util;

import com.intellij.openapi.module.Module;

import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConcurrentModuleIdentityHashMap<T> {

    private final ConcurrentHashMap<ModuleIdentityWrapper, T> delegate = new ConcurrentHashMap<>();


    public T get(Module module) {
        return delegate.get(new ModuleIdentityWrapper(module));
    }

    public void put(Module module, T value) {
        delegate.put(new ModuleIdentityWrapper(module), value);
    }

    private T putIfAbsent(Module module, T value) {
        return delegate.putIfAbsent(new ModuleIdentityWrapper(module), value);
    }

    /**
     * Not atomic: concurrent callers may each run the provider, but only the first value stored is
     * kept and returned to all of them. The provider must not return null, because
     * ConcurrentHashMap rejects null values.
     */
    public T computeIfAbsent(Module module, ValueProvider<T> valueProvider) {
        @Nullable T value = get(module);

        if (value == null) {
            T newValue = valueProvider.compute();
            @Nullable T oldValue = putIfAbsent(module, newValue);
            value = (oldValue != null) ? oldValue : newValue;
        }
        return value;
    }

    public T remove(@NotNull Module module) {
        return delegate.remove(new ModuleIdentityWrapper(module));
    }

    private static class ModuleIdentityWrapper {
        private final Module module;

        private ModuleIdentityWrapper(@NotNull Module module) {
            this.module = module;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (other == null || getClass() != other.getClass()) return false;

            ModuleIdentityWrapper that = (ModuleIdentityWrapper) other;

            // Two wrappers are equal only if they hold the very same Module instance.
            return module == that.module;
        }

        @Override
        public int hashCode() {
            // Uses the module's own hash, which stays consistent because equal wrappers hold the
            // same object. The module must not be null, or hashing throws.
            return module.hashCode();
        }
    }

    public interface ValueProvider<T> {
        @NotNull
        T compute();
    }
}
