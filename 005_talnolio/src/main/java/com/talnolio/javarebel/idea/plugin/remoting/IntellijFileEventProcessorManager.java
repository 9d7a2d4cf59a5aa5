/*
 * Singleton that creates one IntellijFileEventProcessor per module through the base manager and
 * identifies modules by their name. Before any non-empty sync runs, it routes the sync through
 * AutoCompileFeature. It also reports how many changes are pending for a module.
 */
package com.talnolio.javarebel.idea.plugin.remoting;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.talnolio.javarebel.idea.plugin.feature.autocompile.AutoCompileFeature;
import com.talnolio.jrebel.remoting.RemotingContext;
import com.talnolio.jrebel.remoting.fsobserver.ActionPair;
import com.talnolio.jrebel.remoting.fsobserver.manager.FileEventProcessor;
import com.talnolio.jrebel.remoting.fsobserver.manager.FileEventProcessorManager;

import java.util.Collections;
import java.util.List;

public class IntellijFileEventProcessorManager extends FileEventProcessorManager<Module> {

    /**
     * Created eagerly when the class loads; the private constructor keeps this the only instance.
     */
    private final static IntellijFileEventProcessorManager instance = new IntellijFileEventProcessorManager();

    public static IntellijFileEventProcessorManager getInstance() {
        return instance;
    }

    private IntellijFileEventProcessorManager() {
    }

    @Override
    protected FileEventProcessor createFileEventProcessor( Module module ) {
        return new IntellijFileEventProcessor( module );
    }

    @Override
    protected String getName( Module r ) {
        return r.getName();
    }

    @Override
    public void syncChanges( final RemotingContext context, final List< Module > modules ) {
        if ( !modules.isEmpty() ) {
            Module firstModule = modules.get( 0 );
            Project project = firstModule.getProject();
            // The project is taken from the first module only. The base sync for the whole list
            // runs in the callback given to notifyProjectLaunched, not directly here.
            AutoCompileFeature.getInstance().notifyProjectLaunched( project, () -> {
                super.syncChanges( context, modules );
            } );
        } else {
            // An empty list skips the auto-compile notification and goes straight to the base
            // implementation.
            super.syncChanges( context, modules );
        }
    }

    public int getPendingSyncCount( Module module ) {
        FileEventProcessor proc = getFileEventProcessor( module );
        // A module with no processor yet counts as zero pending changes instead of failing.
        List< ActionPair > items = proc != null ? proc.getActionListPendingChanges() : Collections.emptyList();
        return items.size();
    }

}
