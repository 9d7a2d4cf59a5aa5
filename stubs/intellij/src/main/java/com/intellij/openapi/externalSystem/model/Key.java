// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.externalSystem.model;

public class Key<T> {
    private final String dataType;
    /**
     * processingWeight is dropped here, so keys carry no processing order, unlike IntelliJ.
     */
    public Key(String dataType, int processingWeight) { this.dataType = dataType; }
    public static <T> Key<T> create(Class<T> dataClass, int processingWeight) { return new Key<>(dataClass.getName(), processingWeight); }
    public String getDataType() { return dataType; }
    @Override public boolean equals(Object o) { return o instanceof Key && ((Key<?>) o).dataType.equals(dataType); }
    @Override public int hashCode() { return dataType.hashCode(); }
    @Override public String toString() { return dataType; }
}
