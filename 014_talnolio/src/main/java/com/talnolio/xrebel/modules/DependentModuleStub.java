/*
 * shouldActivateIn decides whether a dependent module applies, using a class loader and a lookup
 * of its class files; activateIn then creates the module inside a DependentModuleClassLoader.
 */
package com.talnolio.xrebel.modules;

import com.talnolio.xrebel.TemporaryStorageProvider;
import com.talnolio.xrebel.modules.sdk.DependentModule;

public interface DependentModuleStub<T extends CoreModule> {

    boolean shouldActivateIn(ClassLoader classLoader, ClassResourceSource resourceSource);

    DependentModule<T> activateIn(DependentModuleClassLoader dependentModuleClassLoader, TemporaryStorageProvider storageProvider)
        throws InstantiationException, IllegalAccessException, ClassNotFoundException;
}
