/*
 * Watches file-system events that have already been applied and passes any change to a recognised
 * configuration file on to the modules that own it. Each such file is looked up in every open,
 * non-disposed project. A source-set module is replaced by the nearest different module found by
 * walking up the parent directories. Each module found gets notifyModification, which logs the
 * change and schedules confChangedForProject to run later inside a read action. For an existing
 * file named exactly rebel.xml it also queues a background scan, and a warning is logged when no
 * project claims the file.
 */
package com.talnolio.javarebel.idea.plugin.xml;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.roots.FileIndexFacade;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.talnolio.javarebel.idea.plugin.remoting.IntellijFileEventProcessorManager;
import com.talnolio.javarebel.idea.plugin.runner.args.ProjectsPathProvider;
import com.talnolio.jrebel.remoting.fsobserver.FSController;

import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Listens for changes to rebel.xml files and notifies related module's that rebel.xml has changed.
 */
public class RebelXmlChangeManager implements BulkFileListener {
    private static final Log log = Log.getInstance(RebelXmlChangeManager.class);

    @Override
    public void after(@NotNull List<? extends VFileEvent> events) {
        for (VFileEvent event : events) {
            VirtualFile changedFile = event.getFile();
            // getFile can return null for some events, so those are skipped. Each qualifying event
            // in a batch triggers its own lookup, so a batch of two events on one file notifies
            // twice.
            if (changedFile != null && FSController.isConfigurationFile(changedFile.getName())) {
                notifyMatchingProjects(changedFile);
            }
        }
    }

    /**
     * Uses changedFile as a key to find the affected Module in every open Project and notifies
     * {@linkplain IntellijFileEventProcessorManager} .
     */
    private static void notifyMatchingProjects(@NotNull VirtualFile changedFile) {
        // Stays false only when no open project yields a live module for the file, which leads to
        // one warning after the loop.
        boolean associated = false;
        for (Project project : ProjectManager.getInstance().getOpenProjects()) {
            if (!project.isDisposed()) {
                FileIndexFacade fi = FileIndexFacade.getInstance(project);
                Module module = fi.getModuleForFile(changedFile);

                // A source-set module is swapped for the enclosing module. If no such module
                // exists this becomes null and the project is skipped.
                if (module != null && RebelXmlUtils.isModuleTypeSourceSet(module)) {
                    module = getParentModule(project, module, changedFile);
                }

                if (module != null && !module.isDisposed()) {
                    associated = true;
                    notifyModification(module, changedFile);
                }
            }
        }

        if (!associated) {
            log.warn("rebel.xml '{}' changed but is not associated with any module in any open project", changedFile);
        }
    }

    static void notifyModification(@NotNull Module module, @NotNull VirtualFile changedFile) {
        // A deleted file is logged with timestamp 0.
        long timestamp = changedFile.exists() ? changedFile.getModificationStamp() : 0;
        log.info("Changed xml configuration '{}', timestamp={} in module '{}', notifying listeners", changedFile, timestamp, module.getName());
        if (log.isTraceEnabled()) {
            try {
                String contents = changedFile.exists() ? VfsUtil.loadText(changedFile) : "<deleted>";
                log.trace("Contents:\n{}", contents);
            } catch (IOException e) {
                log.warn("Could not read contents", e);
            }
        }

        // Notification is deferred with invokeLater, so listeners run after this method returns
        // and after the current event batch.
        ApplicationManager.getApplication().invokeLater(() -> {
            ApplicationManager.getApplication().runReadAction((Runnable) () -> IntellijFileEventProcessorManager.getInstance().confChangedForProject(module));
        });

        // Other configuration file names and deleted files only get the deferred notification, not
        // a scan.
        if (!module.isDisposed() && changedFile.exists() && changedFile.getName().equals("rebel.xml")) {
            ProjectsPathProvider.getInstance(module.getProject()).queueBackgroundScanTask(module);
        }
    }

    @Nullable
    private static Module getParentModule(@NotNull Project project, @NotNull Module child, @NotNull VirtualFile file) {
        Module parentModule = null;

        FileIndexFacade fi = FileIndexFacade.getInstance(project);
        VirtualFile parent = file.getParent();

        // The walk starts at the file's directory. Directories with no module, or with the child's
        // own module, are passed over rather than ending the search. The first different module
        // wins, and null is returned once the root is passed.
        while (parent != null) {
            Module m = fi.getModuleForFile(parent);
            if (m != null && !m.equals(child)) {
                parentModule = m;
                break;
            }

            parent = parent.getParent();
        }

        return parentModule;
    }
}
