// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.project;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.messages.MessageBus;

public interface Project extends Disposable, UserDataHolder {
    String getName();
    String getBasePath();
    VirtualFile getBaseDir();
    String getLocationHash();
    MessageBus getMessageBus();
    <T> T getService(Class<T> serviceClass);
    boolean isDefault();
    boolean isDisposed();
    boolean isInitialized();
    boolean isOpen();
}
