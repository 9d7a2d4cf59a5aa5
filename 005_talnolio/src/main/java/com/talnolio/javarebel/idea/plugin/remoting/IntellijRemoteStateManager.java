/*
 * Singleton RemoteStateManager keyed by Module that holds the per-URL hash caches and deployment
 * ids read and written by IntellijRemoteModule.
 */
package com.talnolio.javarebel.idea.plugin.remoting;

import com.intellij.openapi.module.Module;
import com.talnolio.jrebel.remoting.transaction.RemoteStateManager;

public class IntellijRemoteStateManager extends RemoteStateManager< Module > {

    private static IntellijRemoteStateManager instance = new IntellijRemoteStateManager();

    /**
     * Returned as the base type; the single instance is created when the class loads.
     */
    public static RemoteStateManager< Module > getInstance() {
        return instance;
    }
}
