/*
 * Watches project content roots and, in a background task, asks HybrisDetectionUtil whether any
 * root is a Hybris module with rebel.xml excluded, showing a notification on the first hit.
 * Construction stores the instance in a static switch and subscribes to content-root changes. Each
 * change calls startHybrisRebelXmlExclusionDetection, which filters out roots already seen and
 * queues a scan of the rest. The scan reaches files through IntellijVfsWrapper, which maps
 * HybrisDetectionUtil's file operations onto the virtual file system. A positive result calls
 * stop(), which disposes the subscription and clears the switch so pending and later scans return
 * at once.
 */
package com.talnolio.javarebel.idea.plugin;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileVisitor;
import com.talnolio.javarebel.idea.plugin.runner.args.ProgressIndicatorAdapter;
import com.talnolio.javarebel.idea.plugin.setup.IntellijListenerUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.ide.common.framework.hybris.HybrisDetectionUtil;
import org.zeroturnaround.jrebel.ide.common.framework.hybris.HybrisRebelXmlExclusionNotifier;

public class HybrisDetectionCheck {

    /**
     * One adapter shared by all scans; it holds no fields, so sharing it needs no coordination.
     */
    private static final HybrisDetectionUtil.IoWrapper<VirtualFile> VFS_FILE = new IntellijVfsWrapper();
    private final Disposable monitor;

    static class IntellijVfsWrapper implements HybrisDetectionUtil.IoWrapper<VirtualFile> {
        @Override
        public String fileToString(final VirtualFile vf) throws IOException {
            return VfsUtil.loadText(vf);
        }

        @Override
        public String getName(final VirtualFile virtualFile) {
            return virtualFile.getName();
        }

        @Override
        public String getAbsolutePath(final VirtualFile virtualFile) {
            return virtualFile.getCanonicalPath();
        }

        @Override
        public boolean isDirectory(final VirtualFile virtualFile) {
            return virtualFile.isDirectory();
        }

        @Override
        public boolean isFile(final VirtualFile virtualFile) {
            // Negation of isDirectory, so every non-directory entry counts as a file.
            return !virtualFile.isDirectory();
        }

        @Override
        public VirtualFile getParent(final VirtualFile virtualFile) {
            return virtualFile.getParent();
        }

        @Override
        public VirtualFile resolve(final VirtualFile virtualFile, final String path) {
            // findFileByRelativePath returns null when nothing exists at that path below the given
            // file.
            return virtualFile.findFileByRelativePath(path);
        }

        @Override
        public Collection<VirtualFile> listFiles(final VirtualFile root, final FileFilter<VirtualFile> fileFilter, final FileFilter<VirtualFile> dirFilter) {
            // Walks depth-first from root, and the list holds at most one file because the first
            // accepted file ends the walk.
            final List<VirtualFile> files = new ArrayList<>();
            VfsUtil.visitChildrenRecursively(root, new VirtualFileVisitor<Void>() {
                @NotNull
                @Override
                public VirtualFileVisitor.Result visitFileEx(@NotNull final VirtualFile vf) {
                    // descend into the root and into accepted directories
                    if (vf.isDirectory() && (vf.equals(root) || dirFilter.accept(vf))) {
                        return CONTINUE;
                    }
                    if (!vf.isDirectory() && fileFilter.accept(vf)) {
                        files.add(vf);
                        // finish the iteration faster, as we have found the definition
                        return skipTo(root);
                    }
                    // Rejected directories are pruned here together with their whole subtree, and
                    // rejected files simply fall through.
                    return SKIP_CHILDREN;
                }
            });
            return files;
        }
    }

    /**
     * Static switch shared by every instance: it holds the most recently constructed check and is
     * nulled by stop(), after which both the listener callback and queued tasks return early.
     */
    private static volatile HybrisDetectionCheck detectHybris = null;

    /**
     * Paths of content roots already handed to a scan; add returns false for a repeat, so each
     * root is queued at most once per instance, and the synchronized wrapper lets concurrent
     * callbacks share it.
     */
    private final Set<String> onlyOnce = Collections.synchronizedSet(new HashSet<>());

    static HybrisDetectionCheck startHybrisDetection() {
        return new HybrisDetectionCheck();
    }

    public HybrisDetectionCheck() {
        // Set before subscribing, so a callback delivered as soon as the listener is registered
        // passes the null check.
        detectHybris = this;
        monitor = IntellijListenerUtil.listenForProjectContentRoots(this::startHybrisRebelXmlExclusionDetection);
    }

    public void startHybrisRebelXmlExclusionDetection(final Project project) {
        if (detectHybris == null) {
            return;
        }
        final VirtualFile[] contentRoots = ProjectRootManager.getInstance(project).getContentRoots();
        final Collection<VirtualFile> check = new ArrayList<>();
        for (final VirtualFile root : contentRoots) {
            // Example: roots /a and /b on the first call, then /b and /c on the next, queue only
            // /c the second time.
            if (onlyOnce.add(root.getPath())) {
                check.add(root);
            }
        }
        // Nothing new to scan, so no task is created.
        if (check.size() == 0) {
            return;
        }
        final Task.Backgroundable hybrisScanTask = new Task.Backgroundable(project, "JRebel: Scanning for Hybris projects") {
            @Override
            public void run(@NotNull final ProgressIndicator progressIndicator) {
                // Checked again at run time because stop() may have been called after the task was
                // queued.
                if (detectHybris == null) {
                    return;
                }
                for (final VirtualFile root : check) {
                    // Cancelling from the progress UI ends the scan between roots; the adapter
                    // also hands the indicator to HybrisDetectionUtil.
                    if (progressIndicator.isCanceled()) {
                        break;
                    }
                    final boolean flag = HybrisDetectionUtil.isHybrisModuleWithRebelXmlExcluded(VFS_FILE, root, new ProgressIndicatorAdapter(progressIndicator));
                    // One positive root is enough: the notification is shown once and detection
                    // stops for every project, leaving the remaining roots unscanned.
                    if (flag) {
                        HybrisRebelXmlExclusionNotifier.showNotificationAndConsoleLog();
                        HybrisDetectionCheck.this.stop();
                        break;
                    }
                }
            }
        };
        // invokeLater makes queue() run on the event dispatch thread rather than on the callback's
        // thread.
        ApplicationManager.getApplication().invokeLater(hybrisScanTask::queue);
    }

    public void stop() {
        // Disposing the monitor unsubscribes from content-root changes, and clearing the static
        // switch stops scans already queued.
        monitor.dispose();
        detectHybris = null;
    }
}
