/*
 * Base class for a project module that is synchronised to remote servers. Subclasses supply its
 * configuration, name, per-server deployment ids and hash caches, and a FileNavigator for each
 * Dir. getManagedFiles walks the classpath dirs and then every web link's dirs, dropping paths
 * under WEB-INF/classes or WEB-INF/lib. collectFilesForSync queues the remaining files as
 * modifications in a path-keyed list, so a later action on the same source path replaces the
 * earlier one. compare and the priority helpers order files by resource type and by the position
 * of the Dir that contains them.
 */
package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.remoting.configuration.Dir;
import com.talnolio.jrebel.remoting.configuration.Link;
import com.talnolio.jrebel.remoting.io.RebelFile;
import com.talnolio.jrebel.remoting.io.ResType;
import com.talnolio.jrebel.remoting.net.OpType;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;

public abstract class BaseRemoteModule {

    private static final ConsoleLog consoleLog = ConsoleLog.getInstance(BaseRemoteModule.class);
    /**
     * Set once when the class loads, from a millisecond-precision timestamp, so every module in
     * the same JVM reports the same session id.
     */
    private static final String sessionId;

    static {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss.SSS", Locale.US);
        sessionId = "RemotingClient-" + fmt.format(new Date());
    }

    private RemotingContext context;
    private IdeModule ideModule;

    /**
     * Holds the pending actions, keyed by source path. Only addFilesForSync writes to it, and
     * getFilesForSync reads a copy.
     */
    private final FileActionList projectFileUpdates = new FileActionList();

    public BaseRemoteModule(RemotingContext context, IdeModule ideModule) {
        this.context = context;
        this.ideModule = ideModule;
    }

    public RemotingContext getContext() {
        return context;
    }

    public abstract Configuration getConf();

    public abstract String getName();

    @NotNull
    public List<RemoteServerConfiguration> getRemoteServersForSync() {
        // Looks up servers for whichever IdeModule is current, so it follows any change made by
        // overrideIdeModule.
        return context.getConfigurations().getRemoteServersForModule(ideModule);
    }

    public final String getSessionId() {
        return sessionId;
    }

    public abstract String getDeploymentId(@NotNull URI remoteUri);

    public abstract void setDeploymentId(@NotNull String deploymentId, @NotNull URI remoteUri);

    public abstract FileNavigator getFileProvider(Dir dir);

    public abstract Map<String, String> getHashCache(@NotNull URI remoteUri);

    public abstract boolean getDeleteFilesOnSync();

    public abstract void setDeleteFilesOnSync(boolean deleteFilesOnSync);

    @NotNull
    public IdeModule getIdeModule() {
        return ideModule;
    }

    protected void overrideIdeModule(IdeModule ideModule) {
        this.ideModule = ideModule;
    }

    /**
     * Returning null means no extra headers. Subclasses override this to add their own.
     */
    public Map<String, String> getAdditionalHeaders() {
        return null;
    }

    public String getLoggingPrefix() {
        return String.format("[Project %s] ", getName());
    }

    public void addFilesForSync(RebelFile srcFile, OpType opType) {
        projectFileUpdates.add(new FileAction(srcFile, opType));
    }

    public List<FileAction> getFilesForSync() {
        return projectFileUpdates.getChanges();
    }

    /**
     * Queues every managed file as fileModified whether or not it changed. A prior entry for the
     * same source path is replaced but keeps its original place in the order.
     */
    public void collectFilesForSync() {
        for (RebelFile rebelFile : getManagedFiles()) {
            addFilesForSync(rebelFile, OpType.fileModified);
        }
    }

    /**
     * Calls getConf once. The result lists classpath dirs first, then the dirs of each web link in
     * order, each contributing the files its FileNavigator returns.
     */
    public List<RebelFile> getManagedFiles() {
        Configuration conf = getConf();
        consoleLog.debug("Building file hashes");
        List<RebelFile> managedFiles = new ArrayList<RebelFile>();
        for (Dir dir : conf.getClassPaths()) {
            collectRebelFiles(managedFiles, dir);
        }
        consoleLog.debug(conf.getWebPaths().toString());
        for (Link link : conf.getWebPaths()) {
            for (Dir dir : link.dirs) {
                collectRebelFiles(managedFiles, dir);
            }
        }
        return managedFiles;
    }

    private void collectRebelFiles(List<RebelFile> managedFiles, Dir dir) {
        List<RebelFile> rebelFiles = getFileProvider(dir).getFiles();
        consoleLog.debug("{} files found in {} folder", rebelFiles.size(), dir);
        for (RebelFile rebelFile : rebelFiles) {
            String remotePath = rebelFile.getRemotePath();
            // This is a substring test anywhere in the remote path, so "app/WEB-INF/lib/x.jar" is
            // excluded just like "WEB-INF/classes/A.class".
            if (!remotePath.contains("WEB-INF/classes/") && !remotePath.contains("WEB-INF/lib/")) {
                consoleLog.debug("\t" + rebelFile.toString());
                managedFiles.add(rebelFile);
            }
        }
    }

    /**
     * Null sorts before non-null. A classpath file sorts after any other type, and a web file
     * sorts before a classpath file. Within one type the result is the right priority minus the
     * left priority. So a file from dir 0 compared with one from dir 2 gives 2, placing the
     * earlier dir's file later. An uncontained file has priority -1 and sorts last among its type.
     * Any other pair returns 0.
     */
    public int compare(RebelFile left, RebelFile right) {
        if (null == left && null == right) {
            return 0;
        }
        if (null == left) {
            return -1;
        }
        if (null == right) {
            return 1;
        }

        if (left.getResType() == ResType.classpath) {
            if (right.getResType() == ResType.classpath) {
                return getClassPathPriority(right) - getClassPathPriority(left);
            }
            return 1;
        }

        if (left.getResType() == ResType.web) {
            if (right.getResType() == ResType.web) {
                return getWebLinkPriority(right) - getWebLinkPriority(left);
            }
            if (right.getResType() == ResType.classpath) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * Returns the zero-based index of the first classpath Dir that contains the resource, for
     * example 2 for the third dir, or -1 if none does.
     */
    protected int getClassPathPriority(RebelFile resource) {
        int priority = 0;
        for (Dir dir : getConf().getClassPaths()) {
            if (dir.containsResource(resource)) {
                return priority;
            }
            priority++;
        }
        return -1;
    }

    /**
     * Counts across all links' dirs as one flat list. If link A has two dirs, a resource in link
     * B's first dir gets 2. Returns -1 when no dir contains it.
     */
    protected int getWebLinkPriority(RebelFile resource) {
        int priority = 0;
        for (Link link : getConf().getWebPaths()) {
            for (Dir dir : link.dirs) {
                if (dir.containsResource(resource)) {
                    return priority;
                }
                priority++;
            }
        }
        return -1;
    }

    /**
     * <p>This keeps effects of rapid multiple changes to 1 by storing them in an ordered map and overwriting any prior
     * entry.</p>
     */
    private static class FileActionList {

        Map<String, FileAction> changes = new LinkedHashMap<String, FileAction>();

        void add(@NotNull FileAction action) {
            // The key is the source file's path. A LinkedHashMap put on an existing key replaces
            // the value in place, so a modify followed by a delete leaves one delete at the first
            // position.
            changes.put(action.src.getSource().getPath(), action);
        }

        /**
         * Goes through add for each action, so the same overwrite-by-path rule applies.
         */
        void addAll(@NotNull List<FileAction> actions) {
            for (FileAction action : actions) {
                add(action);
            }
        }

        @NotNull
        List<FileAction> getChanges() {
            // Returns a snapshot. Actions added later do not appear in a list already handed out.
            return new ArrayList<FileAction>(changes.values());
        }
    }

    public static class FileAction {

        public final RebelFile src;
        public final OpType opType;

        public FileAction(@NotNull RebelFile src, @NotNull OpType opType) {
            this.src = src;
            this.opType = opType;
        }
    }
}
