// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.module;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolder;

public interface Module extends Disposable, UserDataHolder {
    Module[] EMPTY_ARRAY = new Module[0];
    String getName();
    Project getProject();
    boolean isDisposed();
    boolean isLoaded();
    String getModuleFilePath();
    boolean hasComponent(Class<?> interfaceClass);
    <T> T getService(Class<T> serviceClass);
    String getOptionValue(String key);
}
