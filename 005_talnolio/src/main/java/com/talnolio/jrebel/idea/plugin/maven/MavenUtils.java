/*
 * Answers Maven questions about a module (packaging, artifact and group ids, a resource folder)
 * and starts rebel.xml generation, all through static methods. Each method delegates to one
 * Integration chosen when the class is initialised. If the Maven projects manager class can be
 * loaded, IntegrationImpl queries the module's Maven project. Otherwise DummyIntegration answers
 * false, null or unsupported, so callers can use these methods with or without the Maven plugin
 * classes present.
 */
package com.talnolio.jrebel.idea.plugin.maven;

import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.module.Module;
import com.talnolio.javarebel.idea.plugin.ExternalGenerationResult;
import com.talnolio.javarebel.idea.plugin.deprecation.PluginManagerCompatibility;
import com.talnolio.jrebel.support.resource.virtual.pattern.AntPathMatcher;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.idea.maven.model.MavenResource;
import org.jetbrains.idea.maven.project.MavenProject;
import org.jetbrains.idea.maven.project.MavenProjectsManager;
import org.zeroturnaround.jrebel.client.logger.Log;

public abstract class MavenUtils {

    private static final Log log = Log.getInstance(MavenUtils.class);

    /**
     * Chosen once during static initialisation and never re-evaluated, so enabling the Maven
     * plugin later does not change the choice.
     */
    private static final Integration INTEGRATION = createIntegration();

    /**
     * Returns "none" when the Maven plugin is missing or disabled. When the plugin reports no
     * version, it falls back to the IDE build string.
     */
    public static String getPluginVersion() {
        IdeaPluginDescriptor plugin = PluginManagerCompatibility.getPlugin(PluginId.findId("org.jetbrains.idea.maven"));
        if (plugin != null && plugin.isEnabled()) {
            String versionString = plugin.getVersion();
            if (versionString == null) {
                versionString = ApplicationInfo.getInstance().getBuild().toString();
            }
            return versionString;
        } else {
            return "none";
        }
    }

    public static boolean isMavenModule(@NotNull Module module) {
        return INTEGRATION.isMavenModule(module);
    }

    public static @Nullable String getMavenPackaging(@NotNull Module module) {
        return INTEGRATION.getMavenPackaging(module);
    }

    public static @Nullable String getMavenArtifactId(@NotNull Module module) {
        return INTEGRATION.getMavenArtifactId(module);
    }

    public static @Nullable String getMavenGroupId(@NotNull Module module) {
        return INTEGRATION.getMavenGroupId(module);
    }

    public static @Nullable Path getMavenResourceFolder(@NotNull Module module) {
        return INTEGRATION.getMavenResourceFolder(module);
    }

    public static ExternalGenerationResult generateRebelXml(@NotNull Module module) {
        return INTEGRATION.generateRebelXml(module);
    }

    /**
     * Class.forName probes for the Maven classes. NoClassDefFoundError is caught alongside
     * ClassNotFoundException, so a failure to link the class also falls back to the dummy.
     */
    private static Integration createIntegration() {
        try {
            Class.forName("org.jetbrains.idea.maven.project.MavenProjectsManager");
            return new IntegrationImpl();
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            return new DummyIntegration();
        }
    }

    interface Integration {
        boolean isMavenModule(@NotNull Module module);

        String getMavenPackaging(@NotNull Module module);

        String getMavenArtifactId(@NotNull Module module);

        String getMavenGroupId(@NotNull Module module);

        Path getMavenResourceFolder(@NotNull Module module);

        ExternalGenerationResult generateRebelXml(@NotNull Module module);
    }

    private static class IntegrationImpl implements Integration {

        /**
         * Returns null when there is no manager or the module is not mavenized; otherwise it
         * returns findProject's result. Every method below treats null as "not Maven".
         */
        private MavenProject getMavenProject(@NotNull Module module) {
            MavenProjectsManager manager = MavenProjectsManager.getInstance(module.getProject());
            return manager != null && manager.isMavenizedModule(module) ? manager.findProject(module) : null;
        }

        @Override
        public boolean isMavenModule(@NotNull Module module) {
            return getMavenProject(module) != null;
        }

        @Override
        public String getMavenPackaging(@NotNull Module module) {
            MavenProject mavenProject = getMavenProject(module);
            return mavenProject == null ? null : mavenProject.getPackaging();
        }

        @Override
        public String getMavenArtifactId(@NotNull Module module) {
            MavenProject mavenProject = getMavenProject(module);
            if (mavenProject == null) {
                return null;
            }
            String artifactId = mavenProject.getMavenId().getArtifactId();
            // The literal id "Unknown" is reported as null, the same as a missing id.
            return artifactId == null || artifactId.equals("Unknown") ? null : artifactId;
        }

        @Override
        public String getMavenGroupId(@NotNull Module module) {
            MavenProject mavenProject = getMavenProject(module);
            if (mavenProject == null) {
                return null;
            }
            String groupId = mavenProject.getMavenId().getGroupId();
            // As with the artifact id, a group id of "Unknown" becomes null.
            return groupId == null || groupId.equals("Unknown") ? null : groupId;
        }

        @Override
        public @Nullable Path getMavenResourceFolder(@NotNull Module module) {
            MavenProject mavenProject = getMavenProject(module);
            if (mavenProject == null) {
                return null;
            }
            // find xml files from maven resources
            List<String> dirs = new ArrayList<>();
            for (MavenResource res : mavenProject.getResources()) {
                if (!isValidResourceDir(res)) {
                    continue;
                }
                // add valid path
                dirs.add(res.getDirectory());
            }
            if (dirs.isEmpty()) {
                return null;
            }
            // sort and get first
            // TODO: find if that folder contains rebel.xml
            dirs.sort(String.CASE_INSENSITIVE_ORDER);
            if (dirs.size() > 1) {
                log.warn("Multiple resource dirs support rebel.xml, choosing first '{}'", dirs.get(0));
            }
            return Paths.get(dirs.get(0));
        }

        @Override
        public ExternalGenerationResult generateRebelXml(@NotNull Module module) {
            // Adds the isMavenizedModule check before delegating, which MavenExternalXmlUtils does
            // not perform itself.
            if (!isMavenModule(module)) {
                return ExternalGenerationResult.unsupported();
            }
            return MavenExternalXmlUtils.generateRebelXml(module);
        }

        /**
         * Decides whether XML files would be copied from this resource by testing its patterns
         * against the sample name "filename.xml". A null or blank directory is rejected. A
         * non-empty include list must have at least one pattern matching the sample, while an
         * empty list imposes no restriction. Any exclude pattern that matches the sample rejects
         * the resource.
         */
        private static boolean isValidResourceDir(MavenResource res) {
            // exclude problematic and not configured resources
            if (res.getDirectory() == null || res.getDirectory().trim().isEmpty()) {
                return false;
            }
            String anyXmlFile = "filename.xml";
            AntPathMatcher matcher = new AntPathMatcher();
            if (!res.getIncludes().isEmpty()) {
                boolean matches = false;
                for (String include : res.getIncludes()) {
                    if (matcher.match(include, anyXmlFile)) {
                        matches = true;
                        break;
                    }
                }
                if (!matches) {
                    // none of include rules matched
                    // so it does not make sense continuing
                    log.info("Includes do not match xml files: {}. {}", res.getIncludes(), res);
                    return false;
                }
            }
            if (!res.getExcludes().isEmpty()) {
                for (String exclude : res.getExcludes()) {
                    if (matcher.match(exclude, anyXmlFile)) {
                        // an exclude rule matches xml files
                        // so it does not make sense continuing
                        log.info("Excludes match xml files: {}. {}", res.getExcludes(), res);
                        return false;
                    }
                }
            }
            return true;
        }
    }

    /**
     * Used when the Maven classes cannot be loaded, so that callers get neutral answers instead of
     * linkage errors.
     */
    private static class DummyIntegration implements Integration {

        @Override
        public boolean isMavenModule(@NotNull Module module) {
            return false;
        }

        @Override
        public String getMavenPackaging(@NotNull Module module) {
            return null;
        }

        @Override
        public String getMavenArtifactId(@NotNull Module module) {
            return null;
        }

        @Override
        public String getMavenGroupId(@NotNull Module module) {
            return null;
        }

        @Override
        public @Nullable Path getMavenResourceFolder(@NotNull Module module) {
            return null;
        }

        @Override
        public ExternalGenerationResult generateRebelXml(@NotNull Module module) {
            return ExternalGenerationResult.unsupported();
        }
    }
}
