/*
 * Caches one IntellijRemoteModule per Module through CachedValueKeeper, rebuilding it with
 * IntellijRemoteModule.make when the keeper requires. Both methods synchronize on the class, which
 * guards the shared map.
 */
package com.talnolio.javarebel.idea.plugin.remoting;

import com.intellij.openapi.module.Module;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.util.CachedValueKeeper;

public class IntellijRemoteModuleCache{

    /**
     * 10 * 1000 = 10,000 ms, so a cached module is reused for about ten seconds.
     */
    private static final long CACHE_DURATION_MS = 10*1000L;
    /**
     * Entries stay in this map until moduleDisposed removes them.
     */
    private static final Map<Module, CachedValueKeeper<IntellijRemoteModule>> cache = new HashMap<>();

    @Nullable
    public static synchronized IntellijRemoteModule getCached(final Module module ) {
        if ( !cache.containsKey( module ) ) {
            Callable< IntellijRemoteModule > callable = new Callable< IntellijRemoteModule >() {
                @Override
                public IntellijRemoteModule call() throws Exception {
                    return IntellijRemoteModule.make( module );
                }
            };
            CachedValueKeeper<IntellijRemoteModule> keeper = new CachedValueKeeper<>( CACHE_DURATION_MS, true, callable );
            cache.put( module, keeper );
        }

        try {
            // If the keeper throws, a module is built directly without caching; the result may
            // still be null.
            return cache.get( module ).get();
        } catch ( Exception e ) {
            return IntellijRemoteModule.make( module );
        }
    }

    public static synchronized void moduleDisposed( Module module ) {
        // Drops the keeper so a later getCached call for the same module starts over with a new
        // one.
        cache.remove( module );
    }

}
