// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.util.messages;

public class Topic<L> {
    private final String displayName;
    private final Class<L> listenerClass;
    public Topic(String displayName, Class<L> listenerClass) {
        this.displayName = displayName;
        this.listenerClass = listenerClass;
    }
    public Topic(Class<L> listenerClass) { this(listenerClass.getName(), listenerClass); }
    public String getDisplayName() { return displayName; }
    public Class<L> getListenerClass() { return listenerClass; }
    @Override public String toString() { return displayName; }
}
