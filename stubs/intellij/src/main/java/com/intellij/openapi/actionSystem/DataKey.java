// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.actionSystem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DataKey<T> {
    private static final Map<String, DataKey<?>> KEYS = new ConcurrentHashMap<>();
    private final String name;
    private DataKey(String name) { this.name = name; }
    @SuppressWarnings("unchecked")
    public static <T> DataKey<T> create(String name) { return (DataKey<T>) KEYS.computeIfAbsent(name, DataKey::new); }
    public String getName() { return name; }
    @SuppressWarnings("unchecked")
    public T getData(DataContext dataContext) { return dataContext == null ? null : (T) dataContext.getData(name); }
    public T getData(DataProvider dataProvider) { return getData((DataContext) dataProvider::getData); }
}
