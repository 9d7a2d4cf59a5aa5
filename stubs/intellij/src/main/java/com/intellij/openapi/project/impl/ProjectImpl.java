// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.project.impl;

import com.intellij.openapi.application.impl.ServiceContainer;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.messages.MessageBus;
import com.intellij.util.messages.impl.SimpleMessageBus;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The stand-in host's project: a name, a base directory, project services created on first request. */
public class ProjectImpl implements Project {
    private final String name;
    private final String basePath;
    private final boolean isDefault;
    private final MessageBus messageBus = new SimpleMessageBus(this);
    private final ServiceContainer services;
    private final Map<Key<?>, Object> userData = new ConcurrentHashMap<>();
    private volatile boolean disposed;

    public ProjectImpl(String name, String basePath) { this(name, basePath, false); }

    public ProjectImpl(String name, String basePath, boolean isDefault) {
        this.name = name;
        this.basePath = basePath;
        this.isDefault = isDefault;
        this.services = new ServiceContainer(this);
    }

    @Override public String getName() { return name; }
    @Override public String getBasePath() { return basePath; }
    @Override public VirtualFile getBaseDir() { return basePath == null ? null : LocalFileSystem.getInstance().refreshAndFindFileByPath(basePath); }
    @Override public String getLocationHash() { return name + Integer.toHexString(String.valueOf(basePath).hashCode()); }
    @Override public MessageBus getMessageBus() { return messageBus; }
    @Override public <T> T getService(Class<T> serviceClass) { return services.getService(serviceClass); }
    public <T> void registerService(Class<T> serviceClass, T instance) { services.register(serviceClass, instance); }
    @Override public boolean isDefault() { return isDefault; }
    @Override public boolean isDisposed() { return disposed; }
    @Override public boolean isInitialized() { return !disposed; }
    @Override public boolean isOpen() { return !disposed; }
    @Override public void dispose() { disposed = true; }
    @Override @SuppressWarnings("unchecked") public <T> T getUserData(Key<T> key) { return (T) userData.get(key); }
    @Override public <T> void putUserData(Key<T> key, T value) { if (value == null) userData.remove(key); else userData.put(key, value); }
    @Override public String toString() { return "Project " + name; }
}
