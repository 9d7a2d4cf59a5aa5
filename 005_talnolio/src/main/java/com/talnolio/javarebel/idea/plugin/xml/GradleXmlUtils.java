/*
 * Looks up Gradle resource directories for one IDE module by reading the Gradle configuration XML
 * in the project's build system directory. getResourcePaths asks Gradle's resource configuration
 * generator to write that file when it is absent. It then parses the file and collects directory
 * or targetPath texts under the gradle-module entry named like the module. Static queries check
 * first that Gradle plugin classes are loadable and return false if they are not.
 */
package com.talnolio.javarebel.idea.plugin.xml;

import com.intellij.compiler.server.BuildManager;
import com.intellij.openapi.compiler.CompileContext;
import com.intellij.openapi.compiler.CompileScope;
import com.intellij.openapi.compiler.CompilerManager;
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.JDOMUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Content;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.gradle.config.GradleResourceCompilerConfigurationGenerator;
import org.jetbrains.plugins.gradle.settings.GradleProjectSettings;
import org.jetbrains.plugins.gradle.settings.GradleSettings;
import org.jetbrains.plugins.gradle.util.GradleConstants;
import org.zeroturnaround.jrebel.client.logger.Log;

public class GradleXmlUtils {

    private static final Log log = Log.getInstance(GradleXmlUtils.class);
    /**
     * Computed once at class load; isGradleModule and isUseModulePerSourceSet return false when it
     * is false.
     */
    private static final boolean GRADLE_PRESENT = checkIfPresent();
    private final com.intellij.openapi.module.Module module;

    private static boolean checkIfPresent() {
        boolean result = false;
        try {
            Class.forName("org.jetbrains.plugins.gradle.util.GradleConstants");
            result = true;
        } catch (ClassNotFoundException e) {
            // Ignore
        }
        return result;
    }

    public GradleXmlUtils(com.intellij.openapi.module.Module module) {
        this.module = module;
    }

    public static boolean isGradleModule(@NotNull com.intellij.openapi.module.Module module) {
        if (!GRADLE_PRESENT) return false;
        return ExternalSystemApiUtil.isExternalSystemAwareModule(GradleConstants.SYSTEM_ID, module);
    }

    public List<String> getResourcePaths(boolean source) {
        List<String> result = new ArrayList<>();
        try {
            // FIXME how to get out gradle files between resolves?
            File gradleConfigFile = getGradleConfigFileAtBuildFolder(module.getProject());
            // If the file is absent, one generation attempt is made and the file is checked again;
            // if it is still missing, the result is empty.
            if (!gradleConfigFile.isFile()) {
                // try to trigger resolve
                generateGradleModel();
                if (!gradleConfigFile.isFile()) {
                    log.info("Gradle config file is missing: {}, {}", module, gradleConfigFile);
                    return Collections.emptyList();
                }
            }

            Element document = JDOMUtil.load(gradleConfigFile);
            // getElements searches all descendants, so gradle-module entries nested at any depth
            // match; an entry without a name attribute never equals the module name.
            for (Element gradleModule : getElements(document, "gradle-module")) {
                String moduleName = module.getName();
                Attribute gradleModuleAttribute = gradleModule.getAttribute("name");
                String gradleModuleName = gradleModuleAttribute != null ? gradleModuleAttribute.getValue() : null;
                if (moduleName.equals(gradleModuleName)) {
                    for (Element resourcesElem : getElements(gradleModule, "resources")) {
                        // When source is true, a resources element containing directory
                        // src/main/resources adds that text; when false, targetPath texts are
                        // collected instead.
                        String targetName = source ? "directory" : "targetPath";
                        for (Element targetPathElem : getElements(resourcesElem, targetName)) {
                            String targetPath = targetPathElem.getText();
                            result.add(targetPath);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any parse or lookup failure is logged, and whatever paths were collected before it
            // are still returned.
            log.info("Unable to lookup gradle resource paths for {}", module, e);
        }
        return result;
    }

    public static boolean isUseModulePerSourceSet(Project project) {
        if (!GRADLE_PRESENT) return false;
        // Settings are looked up by the project base path, so a Gradle project linked at another
        // root yields null here.
        GradleProjectSettings projectSettings = GradleSettings.getInstance(project).getLinkedProjectSettings(project.getBasePath());
        if (projectSettings == null) {
            log.warn("GradleProjectSettings missing for project {}", project);
            return false;
        }
        return projectSettings.isResolveModulePerSourceSet();
    }

    @NotNull
    private static File getGradleConfigFileAtBuildFolder(Project project) {
        File projectSystemDir = BuildManager.getInstance().getProjectSystemDirectory(project);
        return new File(projectSystemDir, "gradle/configuration.xml");
    }

    private void generateGradleModel() {
        log.info("Compiling module: {}", module);

        // The scope covers the whole project, not just this module, and reaches the generator only
        // through DummyCompileContext.getCompileScope.
        CompileScope moduleScope = CompilerManager.getInstance(module.getProject()).createProjectCompileScope(module.getProject());
        CompileContext context = new DummyCompileContext(moduleScope, module.getProject());

        try {
            new GradleResourceCompilerConfigurationGenerator(module.getProject()).generateBuildConfiguration(context);
        } catch (Exception | NoSuchMethodError | NoClassDefFoundError e) {
            log.warn("Unable to generate model", e);
        }
    }

    private static List<Element> getElements(Element el, String name) {
        List<Element> result = new ArrayList<>();
        // getDescendants walks the whole subtree in document order, not just direct children, and
        // the instanceof check skips text and other non-element nodes.
        Iterator<Content> iterator = el.getDescendants();
        while (iterator.hasNext()) {
            Content content = iterator.next();
            if (content instanceof Element && name.equals(((Element) content).getName())) {
                result.add(((Element) content));
            }
        }
        return result;
    }

}
