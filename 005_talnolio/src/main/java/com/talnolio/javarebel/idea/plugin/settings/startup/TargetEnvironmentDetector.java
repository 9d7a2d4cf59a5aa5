/*
 * Guesses which single server or framework a project targets, returning a name only when the
 * evidence points to exactly one. Names are collected into an insertion-ordered set from two
 * sources. The first is run configurations whose type id is a key of a static map; the second is a
 * module scan for a library whose name contains spring-boot and for a module that
 * GradleXmlUtils.isGradleModule accepts. The set drops duplicates, so several configurations
 * mapping to one name still count once. Any exception during detection is logged and yields null.
 */
package com.talnolio.javarebel.idea.plugin.settings.startup;

import com.intellij.execution.RunManager;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.OrderEnumerator;
import com.talnolio.javarebel.idea.plugin.util.PluginUtil;
import com.talnolio.javarebel.idea.plugin.xml.GradleXmlUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.logger.Log;

public final class TargetEnvironmentDetector {

    private static final Log log = Log.getInstance(TargetEnvironmentDetector.class);

    /**
     * Maps a run configuration type id to the environment names it implies; LinkedHashMap keeps
     * the entries in insertion order.
     */
    private static final Map<String, List<String>> CONFIG_TYPE_TO_ENVIRONMENTS = new LinkedHashMap<>();

    static {
        CONFIG_TYPE_TO_ENVIRONMENTS.put("#com.intellij.j2ee.web.tomcat.TomcatRunConfigurationFactory",
                Collections.singletonList("Tomcat"));
        CONFIG_TYPE_TO_ENVIRONMENTS.put("TomeeConfiguration",
                Collections.singletonList("Tomcat"));
        CONFIG_TYPE_TO_ENVIRONMENTS.put("GlassfishConfiguration",
                Collections.singletonList("GlassFish"));
        // With two names for one id, a project whose only evidence is this configuration type
        // still yields a set of size 2, so detect returns null.
        CONFIG_TYPE_TO_ENVIRONMENTS.put("JBossConfiguration",
                Arrays.asList("JBoss EAP", "WildFly"));
        CONFIG_TYPE_TO_ENVIRONMENTS.put("JettyConfiguration",
                Collections.singletonList("Jetty"));
        CONFIG_TYPE_TO_ENVIRONMENTS.put("WebLogic Instance",
                Collections.singletonList("WebLogic"));
        CONFIG_TYPE_TO_ENVIRONMENTS.put("WebSphereRunConfigurationType",
                Collections.singletonList("WebSphere"));
    }

    private TargetEnvironmentDetector() {
    }

    /**
     * Detects the target environment for the project associated with the given UI component.
     * Uses {@link com.talnolio.javarebel.idea.plugin.util.PluginUtil#guessCurrentProject(JComponent)}
     * to find the associated project.
     * Returns the environment name only if exactly one target environment is detected.
     *
     * @param contextComponent a UI component within the IDE
     * @return the detected environment name (e.g. "Tomcat") or null if not determinable
     */
    @Nullable
    public static String detect(@Nullable JComponent contextComponent) {
        // With no guessed project, or only the default project, there is nothing to inspect, so
        // null is returned without logging.
        Project project = PluginUtil.guessCurrentProject(contextComponent);
        if (project == null || project.isDefault()) {
            return null;
        }
        return detect(project);
    }

    /**
     * Detects the target environment for the given project.
     * Returns the environment name only if exactly one target environment is detected.
     *
     * @param project the IntelliJ project to analyze
     * @return the detected environment name or null
     */
    @Nullable
    public static String detect(@NotNull Project project) {
        try {
            log.info("Detecting target environment for project '{}'", project.getName());
            Set<String> environments = detectAll(project);

            // For example, configurations of the first two map keys add the same single name,
            // giving a set of size 1 that is returned. Adding a spring-boot library makes the size
            // 2 and the result null.
            if (environments.size() == 1) {
                String environment = environments.iterator().next();
                log.info("Auto-detected target environment: {}", environment);
                return environment;
            }

            if (environments.size() > 1) {
                log.info("Multiple target environments detected (" + environments + "), not preselecting");
            } else {
                log.info("No target environment detected");
            }
            return null;
        } catch (Exception e) {
            // Errors from the platform services are caught here, so callers see only a name or
            // null.
            log.warn("Failed to detect target environment", e);
            return null;
        }
    }

    @NotNull
    private static Set<String> detectAll(@NotNull Project project) {
        // Insertion order follows detection order: run configurations first, then project-model
        // findings, as shown in the multiple-environments log line.
        Set<String> environments = new LinkedHashSet<>();
        detectFromRunConfigurations(project, environments);
        detectFromProjectModel(project, environments);
        return environments;
    }

    private static void detectFromRunConfigurations(@NotNull Project project, @NotNull Set<String> environments) {
        // Configurations whose type id is not a map key add nothing.
        for (RunConfiguration configuration : RunManager.getInstance(project).getAllConfigurationsList()) {
            String configTypeId = configuration.getType().getId();
            List<String> mapped = CONFIG_TYPE_TO_ENVIRONMENTS.get(configTypeId);
            if (mapped != null) {
                environments.addAll(mapped);
            }
        }
    }

    private static void detectFromProjectModel(@NotNull Project project, @NotNull Set<String> environments) {
        Module[] modules = ModuleManager.getInstance(project).getModules();
        // Each check runs per module until its flag is set, and the loop ends once both are found;
        // a project with no modules adds neither name.
        boolean hasSpringBoot = false;
        boolean hasGradle = false;
        for (Module module : modules) {
            if (!hasSpringBoot && hasSpringBootLibrary(module)) {
                hasSpringBoot = true;
            }
            if (!hasGradle && GradleXmlUtils.isGradleModule(module)) {
                hasGradle = true;
            }
            if (hasSpringBoot && hasGradle) {
                break;
            }
        }
        if (hasSpringBoot) {
            environments.add("Spring Boot");
        }
        if (hasGradle) {
            environments.add("Gradle Java plugins");
        }
    }

    private static boolean hasSpringBootLibrary(@NotNull Module module) {
        // A one-element array lets the lambda record the result, since a lambda cannot assign a
        // captured local.
        boolean[] found = {false};
        OrderEnumerator.orderEntries(module).librariesOnly().forEachLibrary(library -> {
            String name = library.getName();
            // Matching is by substring of the library name, and unnamed libraries are skipped.
            // Returning false stops the iteration at the first match.
            if (name != null && name.contains("spring-boot")) {
                found[0] = true;
                return false;
            }
            return true;
        });
        return found[0];
    }
}
