// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.util.containers;

import java.util.*;

public final class ContainerUtil {
    private ContainerUtil() {}
    public static <T, V> List<V> map(Collection<? extends T> collection, java.util.function.Function<? super T, ? extends V> mapping) {
        List<V> out = new ArrayList<>(collection.size());
        for (T t : collection) out.add(mapping.apply(t));
        return out;
    }
    public static <T, V> List<V> map(T[] array, java.util.function.Function<? super T, ? extends V> mapping) {
        return map(Arrays.asList(array), mapping);
    }
}
