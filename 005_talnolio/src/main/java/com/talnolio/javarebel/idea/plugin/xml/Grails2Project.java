/*
 * Describes a Grails 2 module rooted at a directory holding grails-app/conf/BuildConfig.groovy;
 * getInstance returns null for other directories. An instance answers two questions, each inside
 * an IDE read action. isUserPlugin scans the module's files to decide whether it is a plugin.
 * getClassesDirectory finds the compiled classes directory from grails.project.class.dir in the
 * build config.
 */
package com.talnolio.javarebel.idea.plugin.xml;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileVisitor;

import java.nio.file.Files;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.common.util.IdeStringUtils;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class Grails2Project {

    private static final Log log = JRebelClientAdapter.getInstance().getLogger(Grails2Project.class);

    private final Path moduleRoot;
    private final Path buildConfigGroovy;

    public static Grails2Project getInstance(Path moduleRoot) {
        Path buildConfigFile = moduleRoot.resolve("grails-app/conf/BuildConfig.groovy");
        if (Files.exists(buildConfigFile)) {
            return new Grails2Project(moduleRoot, buildConfigFile);
        }

        // Null, not an exception, signals a directory without BuildConfig.groovy, so callers must
        // check.
        return null;
    }

    private Grails2Project(Path moduleRoot, Path buildConfigGroovy) {
        this.moduleRoot = moduleRoot;
        this.buildConfigGroovy = buildConfigGroovy;
    }

    public boolean isUserPlugin() {
        return ApplicationManager.getApplication().runReadAction((Computable<Boolean >) () -> {

            VirtualFile vfsModuleRoot = VfsUtil.findFileByIoFile(moduleRoot.toFile(), false);
            // A root that the virtual file system does not know, or that is no longer valid,
            // counts as not a plugin.
            if (vfsModuleRoot == null || !vfsModuleRoot.isValid()) {
                return false;
            }

            // A one-element array lets the anonymous visitor set a flag that is read after the
            // walk.
            boolean result[] = new boolean[] {false};
            VfsUtilCore.visitChildrenRecursively(vfsModuleRoot, new VirtualFileVisitor<Void>() {
                @NotNull
                @Override
                public Result visitFileEx(@NotNull VirtualFile file) {
                    if (file.getName().endsWith("GrailsPlugin.groovy")) {
                        result[0] = true;

                        // Skipping to the root ends the walk at the first match, so no further
                        // files are visited.
                        return skipTo(vfsModuleRoot);
                    }

                    return CONTINUE;
                }
            });

            return result[0];
         });
    }

    public Path getClassesDirectory() {
        return ApplicationManager.getApplication().runReadAction((Computable<Path>) () -> {
            String path = getBuildConfParameter();
            if (path != null) {
                // The trimmed value is resolved against the module root, so build/classes gives
                // moduleRoot/build/classes, while an absolute value replaces the root.
                return moduleRoot.resolve(path.trim());
            } else {
                return moduleRoot.resolve("target/classes");
            }
        });
    }

    private String getBuildConfParameter()   {
        try {
            VirtualFile vfsBuildConfigFile = VfsUtil.findFileByIoFile(buildConfigGroovy.toFile(), false);
            if (vfsBuildConfigFile == null || !vfsBuildConfigFile.exists()) {
                return null;
            }

            String fileBody = VfsUtilCore.loadText(vfsBuildConfigFile);
            String classDir = IdeStringUtils.extractSingleStringGroovyParameterValue(fileBody, "grails.project.class.dir");
            return IdeStringUtils.unquoteString(classDir);
        } catch (Exception e) {
            // Read or parse errors are logged and treated like an absent parameter, so the default
            // target/classes is used.
            log.error(e);
        }

        return null;
    }
}
