/*
 * Links the shared file-event machinery to one IntelliJ module by supplying the module's remote
 * view, name and root, and by running sync work as IDE background tasks. scheduleSync wraps a
 * remoting sync in a runnable that blocks until the sync listener fires, then passes it to
 * runAsync. runAsync waits for the project to finish initializing and drops the work if the module
 * or project has been disposed. When brokers are configured, sync completions are forwarded to
 * BrokerService, sync-on-build is turned off, and pending-action changes reset the broker service
 * view.
 */
package com.talnolio.javarebel.idea.plugin.remoting;

import com.intellij.execution.services.ServiceEventListener;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.talnolio.javarebel.idea.plugin.broker.BrokerService;
import com.talnolio.javarebel.idea.plugin.broker.ui.BrokerServiceViewContributor;
import com.talnolio.jrebel.remoting.BaseRemoteModule;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.SyncOperation;
import com.talnolio.jrebel.remoting.SyncOperationSettings;
import com.talnolio.jrebel.remoting.configuration.RemoteIdeStorageHelper;
import com.talnolio.jrebel.remoting.fsobserver.ActionPair;
import com.talnolio.jrebel.remoting.fsobserver.manager.FileEventProcessor;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.IdeRemoting;

class IntellijFileEventProcessor extends FileEventProcessor {
    private static final Log log = Log.getInstance(IntellijFileEventProcessor.class);
    /**
     * Module whose files this processor handles; every name, root and project lookup goes through
     * it.
     */
    private final Module          module;

    IntellijFileEventProcessor(@NotNull Module module) {
        super();
        this.module = module;
        // Looked up once at construction; whether its broker list is empty decides both caching in
        // getRemotingProject and the result of isSyncOnBuild.
        this.brokerService = ApplicationManager.getApplication().getService( BrokerService.class );
    }

    @Override
    protected BaseRemoteModule getRemotingProject() {
        // With no brokers, a fresh remote module is built on each call, re-reading rebel.xml and
        // rebel-remote.xml. Otherwise a per-module copy cached for up to ten seconds is returned.
        // Either path can yield null if the module is disposed or its configuration fails.
        if ( brokerService.getBrokers().isEmpty() ) {
            return IntellijRemoteModule.make( module );
        }
        return IntellijRemoteModuleCache.getCached( module );
    }

    @Override
    protected String getProjectName() {
        return module.getName();
    }

    @Override
    protected File getProjectRoot() {
        // Throws IllegalStateException when the module has no root, because getModuleRoot never
        // returns null.
        return IntellijRemoteModule.getModuleRoot( module ).toFile();
    }

    @Override
    protected void runAsync( String message, Runnable runnable ) {
        final Task.Backgroundable task = new Task.Backgroundable( module.getProject(), message ) {
            @Override
            public void run( @NotNull ProgressIndicator indicator ) {
                try {
                    // Polls every 100 ms until the project is initialized or either the module or
                    // the project is disposed, so the runnable never starts against a half-loaded
                    // project.
                    while( !module.getProject().isInitialized() &&
                            !module.isDisposed() &&
                            !module.getProject().isDisposed() ) {
                        try {
                            Thread.sleep( 100 );
                        } catch( InterruptedException e ) {
                            // Clears the thread's interrupt flag, so polling continues instead of
                            // the next sleep failing at once.
                            Thread.interrupted();
                        }
                    }
                    // Checked again after the loop because the loop also ends on disposal, not
                    // only on initialization.
                    if( module.isDisposed() || module.getProject().isDisposed() ) {
                        log.debug( "Skipping scheduling FS monitor for module '{}' since the module/project is already disposed", module.getName() );
                        return;
                    }

                    runnable.run();
                } catch ( Exception e ) {
                    log.error( e );
                }
            }

            @Override
            public boolean isHeadless() {
                return false;
            }
        };
        ProgressManager.getInstance().run( task );

    }

    @Override
    protected void scheduleSync( String eventName, BaseRemoteModule remoteProject, SyncOperationSettings settings ) {
        // Computed once, before the task is queued; it decides whether the finished sync is
        // reported to BrokerService.
        boolean isBrokerServer = settings.getServers().stream().anyMatch( RemoteServerConfiguration::isBrokerServer );
        Runnable runnable = () -> {
            // The latch keeps this background task, and its progress indicator, alive until the
            // listener reports that the sync finished. The countdown comes first, so the waiter is
            // released even if the broker notification throws.
            CountDownLatch latch = new CountDownLatch( 1 );
            SyncOperation.Listener listener = ( txsToBeApplied, txsApplied, syncTimeMillis ) -> {
                latch.countDown();
                if ( isBrokerServer ) {
                    BrokerService brokerService = ApplicationManager.getApplication().getService( BrokerService.class );
                    brokerService.onRemotingSyncFinished( txsToBeApplied, txsApplied, syncTimeMillis );
                }
            };
            IdeRemoting.getInstance().getServers().scheduleSync( remoteProject, listener, settings );
            try {
                latch.await();
            } catch( InterruptedException e ) {
                log.error( "Got exception while waiting sync to finish", e );
                // Restores the interrupt flag that the caught exception cleared.
                Thread.currentThread().interrupt();
            }
        };
        runAsync( eventName, runnable );
    }

    private final BrokerService brokerService;

    @Override
    protected void executeInUI( Runnable r ) {
        // Queues the runnable on the Swing event thread and returns immediately, without waiting
        // for it to run.
        SwingUtilities.invokeLater( r );
    }

    @Override
    protected boolean isSyncOnBuild() {
        // Any configured broker disables sync-on-build, whatever the stored setting says.
        if ( !brokerService.getBrokers().isEmpty() ) {  // broker configured
            return false;
        }
        return RemoteIdeStorageHelper.isSyncOnBuild();
    }

    @Override
    public void onActionListChanged( @NotNull List< ActionPair > actions ) {
        log.debug("onActionListChanged items={}", actions.size());
        for( ActionPair action: actions ) {
            log.debug( action.toString() );
        }

        // syncPublisher hands a reset event for BrokerServiceViewContributor to the project's
        // ServiceEventListener subscribers whenever the pending action list changes.
        ServiceEventListener publisher = module.getProject().getMessageBus().syncPublisher(ServiceEventListener.TOPIC);
        ServiceEventListener.ServiceEvent event = ServiceEventListener.ServiceEvent.createResetEvent(
                BrokerServiceViewContributor.class );
        publisher.handle(event);
    }
}
