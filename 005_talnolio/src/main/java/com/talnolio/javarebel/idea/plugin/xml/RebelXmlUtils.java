/*
 * Builds or refreshes a rebel.xml-style file for an IntelliJ module and decides where such a file
 * lives. The constructor resolves a Gradle module to its ":main" sibling (mainModule), while the
 * module it was given (originalModule) keys stored state, facet settings and build-tool
 * generation. generate either restores a backup whose stored invariant token still matches, or
 * creates the target file inside a write action and then fills it, either from the IDE project
 * model (output and resource paths as classpath, web facet roots as web entries) or from an
 * external build-tool helper. getXmlRoot picks the target directory, and isRebelXmlAllowed gates
 * which modules should get a file at all.
 */
package com.talnolio.javarebel.idea.plugin.xml;

import com.intellij.facet.Facet;
import com.intellij.facet.FacetManager;
import com.intellij.javaee.web.WebRoot;
import com.intellij.javaee.web.facet.WebFacet;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.compiler.CompilerPaths;
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.ui.configuration.ModulesConfigurator;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.talnolio.javarebel.idea.plugin.ExternalGenerationResult;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacet;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacetConfiguration;
import com.talnolio.javarebel.idea.plugin.gradle.GradleRebelXMLUtils;
import com.talnolio.javarebel.idea.plugin.javaee.JavaeeUtils;
import com.talnolio.javarebel.idea.plugin.module.IntellijIdeModule;
import com.talnolio.javarebel.idea.plugin.module.ModuleUtil;
import com.talnolio.javarebel.idea.plugin.notifications.popup.styled.BalloonAction;
import com.talnolio.javarebel.idea.plugin.util.UiUtil;
import com.talnolio.javarebel.idea.plugin.xml.external.ExternalXmlGenerationFailure;
import com.talnolio.javarebel.idea.plugin.xml.external.RebelXmlExternalHelper;
import com.talnolio.javarebel.idea.plugin.xml.external.RebelXmlGenerationResult;
import com.talnolio.jrebel.idea.plugin.maven.MavenUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.jps.model.java.JavaResourceRootType;
import org.jetbrains.jps.model.java.JavaSourceRootType;
import org.zeroturnaround.common.xml.XmlUtil;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.xmlgen.CommonRebelXmlUtils;
import org.zeroturnaround.jrebel.client.xmlgen.RebelXml;
import org.zeroturnaround.jrebel.client.xmlgen.RebelXml.Dir;
import org.zeroturnaround.jrebel.client.xmlgen.RebelXml.Product;
import org.zeroturnaround.jrebel.ide.common.notifications.Area;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.Repeat;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

/**
 * Each instance is bound to one module pair and one file name; all path lookups read the live IDE
 * model on every call, so nothing is cached beyond mainModule.
 */
public class RebelXmlUtils {

  /**
   * Storage key for the text token derived from the last IDE-generated contents; generate hands it
   * to restoreFromBackup so an unchanged backup can be reused instead of regenerating.
   */
  private static final String REBEL_XML_GENERATION_INVARIANT_TOKEN = "rebelXmlGenerationInvariantToken";

  private static final Log log = Log.getInstance(RebelXmlUtils.class);

  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(RebelXmlUtils.class);

  /**
   * Equals originalModule except for Gradle modules whose ":main" source-set sibling was found;
   * supplies classpath, web and resource-root lookups.
   */
  private final Module mainModule;
  private final Module originalModule;
  /**
   * Used in log and error messages only; the output path comes from the requestor, and
   * existing-file detection still searches for the literal name "rebel.xml".
   */
  private final String forFile;

  /**
   * Handle rebel.xml generation for the given module
   * 
   * @param module the module to generate rebel.xml for
   */
  public RebelXmlUtils(@NotNull Module module) {
    this(module, "rebel.xml");
  }

  /**
   * Handle generation of the given file for the given module
   * 
   * @param module the module to generate the file for
   * @param forFile name of the generated file
   */

  public RebelXmlUtils(@NotNull Module module, String forFile) {
    log.trace("new RebelXmlUtils for module {}, for file {}", module.getName(), forFile);
    originalModule = module;
    this.forFile = forFile;
    // Runs after the other fields are set, but depends only on the module argument.
    mainModule = findMainModule(module);
  }

  /**
   * Unless forceNew is set, a successful restore short-circuits with an already completed future.
   * Otherwise the returned future completes when the contents are saved (IDE mode) or the file is
   * refreshed (build-tool mode); a build-tool failure is thrown synchronously rather than through
   * the future.
   */
  public Future<?> generate(XMLEntity<?> requestor, boolean forceNew) {
    File rebelFile = requestor.getPath().toFile();
    if (!forceNew && requestor.restoreFromBackup(loadXmlGenerationInvariantToken())) {
      return CompletableFuture.completedFuture(null);
    }
    // The file and its parent directory are created first, under a write action, so both
    // generation paths receive an existing VirtualFile.
    return generate(doWriteAction(() -> refreshFileInUi(requestor, rebelFile)));
  }

  private String loadXmlGenerationInvariantToken() {
    return new IntellijIdeModule(originalModule).storage().getString(REBEL_XML_GENERATION_INVARIANT_TOKEN);
  }

  /**
   * invokeAndWait blocks the caller until the task has run on the event dispatch thread; the Ref
   * carries the result out of the lambda.
   */
  private static <T> T executeOnEdt(@NotNull Computable<T> task) {
    Application app = ApplicationManager.getApplication();
    Ref<T> result = Ref.create();
    app.invokeAndWait(() -> result.set(task.compute()), ModalityState.defaultModalityState());
    return result.get();

  }

  /**
   * When the caller already holds write access, the task runs in place instead of being
   * re-dispatched and wrapped in a second write action.
   */
  private static <T> T doWriteAction(@NotNull Computable<T> task) {
    Application app = ApplicationManager.getApplication();
    if (app.isWriteAccessAllowed()) {
      return task.compute();
    }
    else {
      return executeOnEdt(() -> app.runWriteAction(task));
    }
  }

  /**
   * Wraps the checked IOException, after logging it, so the call fits a Computable.
   */
  private VirtualFile refreshFileInUi(Object requestor, File rebelFile) {
    try {
      return getAndRefreshFile(requestor, rebelFile);
    }
    catch (IOException e) {
      log.error(e);
      throw new RuntimeException(e);
    }
  }

  private VirtualFile getAndRefreshFile(Object requestor, @NotNull File rebelFile) throws IOException {
    // Creates any missing parent directories; a null result is turned into an
    // IllegalStateException carrying the directory path.
    VirtualFile outDir = VfsUtil.createDirectoryIfMissing(rebelFile.getParent());
    assertNotNull("Could not create directory [" + rebelFile.getParent() + "]", outDir);
    // Creates an empty file when none exists; the requestor is recorded as the source of the
    // resulting VFS event.
    VirtualFile file = outDir.findOrCreateChildData(requestor, rebelFile.getName());
    assertNotNull("Could not create [" + rebelFile.getName() + "] in directory [" + rebelFile.getParent() + "]", file);
    // Asynchronous, non-recursive refresh so the VFS picks up whatever is on disk.
    file.refresh(true, false);
    return file;
  }

  /**
   * Synchronous refresh, skipped for a null or already deleted file.
   */
  private void refreshFileIfExists(VirtualFile file) {
    if (file != null && file.exists()) {
      file.refresh(false, false);
    }
  }

  private static void assertNotNull(String message, Object obj) {
    if (obj == null) {
      throw new IllegalStateException(message);
    }
  }

  /**
   * Non-Gradle modules and source-set modules are returned unchanged. Otherwise the project's
   * modules are scanned for the first whose external id equals this module's id plus ":main", e.g.
   * ":app" leads to ":app:main". A null id is trimmed to "" and so searches for ":main"; when
   * nothing matches, the given module is used.
   */
  static Module findMainModule(Module m) {
    if (!GradleXmlUtils.isGradleModule(m)) {
      return m;
    }
    if (isModuleTypeSourceSet(m)) {
      // we don't know the parent module but we do know the source set/module type
      log.warn("RebelXmlUtils called with a sourceSet module '{}' - info from parent module is unavailable", m.getName());
      return m;
    }

    String extId = StringUtils.trimToEmpty(getExternalProjectId(m));
    String mainId = extId + ":main";
    for (Module module : ModuleManager.getInstance(m.getProject()).getModules()) {
      if (mainId.equals(getExternalProjectId(module))) {
        return module;
      }
    }
    // we did get the ID but couldn't find a module.. well, we can still at least use the given module
    log.warn("Could not find gradle :main submodule for '{}', it might not be loaded yet", m.getName());
    return m;
  }

  /**
   * workaround: in unit tests, modules whose name ends with "main" or "test" are treated as source set modules
   * (see also getExternalProjectId)
   */
  private static String getExternalModuleType(Module m) {
    // In unit test mode, any module whose name ends with "main" or "test" counts as a source set,
    // whatever the external system reports.
    if (ApplicationManager.getApplication().isUnitTestMode() && (m.getName().endsWith("main") || m.getName().endsWith("test"))) {
      return "sourceSet";
    }
    return ExternalSystemApiUtil.getExternalModuleType(m);
  }

  public static boolean isModuleTypeSourceSet(Module m) {
    return "sourceSet".equals(getExternalModuleType(m));
  }

  /**
   * workaround (see javadoc for getExternalModuleType)
   */
  public static String getExternalProjectId(Module m) {
    String externalProjectId = ExternalSystemApiUtil.getExternalProjectId(m);
    // In unit test mode, a source-set module whose id lacks a ":main"/":test" suffix gets the last
    // dot-separated part of its name appended, e.g. id ":app" with name "proj.app.main" gives
    // ":app:main"; a name without a dot leaves the id unchanged.
    if (ApplicationManager.getApplication().isUnitTestMode() && !externalProjectId.endsWith(":test") && !externalProjectId.endsWith(":main") && isModuleTypeSourceSet(m)) {
      int lastDot = m.getName().lastIndexOf('.');
      return externalProjectId + (lastDot != -1 ? ":" + m.getName().substring(lastDot + 1) : "");
    }
    return externalProjectId;
  }

  private Future<?> generate(@NotNull VirtualFile rebelFile) {
    log.info("generate {} {} : {}", forFile, originalModule.getName(), rebelFile.getCanonicalPath());
    // The generation type is read from the module's stored settings on every call.
    if (isIdeXmlGeneration()) {
      return generateRebelXmlIde(rebelFile);
    }
    else {
      return generateRebelXmlBuildTool(rebelFile);
    }
  }

  /**
   * A save failure is only logged; callers and the returned future see normal completion.
   */
  private void saveFile(VirtualFile rebelFile, String contents) {
    try {
      VfsUtil.saveText(rebelFile, contents);
    }
    catch (IOException e) {
      log.warn("Unable to save {}", rebelFile, e);
    }
  }

  private Future<?> generateRebelXmlIde(@NotNull VirtualFile rebelFile) {
    String contents = generateRebelXmlContentsIde();
    // The token is stored before writing, so it reflects the generated contents even if the later
    // save fails.
    saveXmlGenerationInvariantToken(contents);

    rebelFile.setCharset(StandardCharsets.UTF_8); // only useful for creation but we call it every time so.. meh
    Application app = ApplicationManager.getApplication();
    // With write access, the save happens synchronously and a completed future is returned.
    if (app.isWriteAccessAllowed()) {
      saveFile(rebelFile, contents);
      new IntellijIdeModule(originalModule).clearSavedRebelXml();
      return CompletableFuture.completedFuture(null);
    }
    else {
      // A FutureTask with a null result, so get() returns null once the queued write action has
      // run it.
      FutureTask<?> future = new FutureTask<>(() -> saveFile(rebelFile, contents), null);
      // most note-worthy usages are done with invokeLater anyway..
      app.invokeLater(() -> app.runWriteAction(future), ModalityState.defaultModalityState());
      // so we consider it "clearSavedRebelXml" bit to be also "under app.invokeLater"
      new IntellijIdeModule(originalModule).clearSavedRebelXml();
      return future;
    }
  }

  /**
   * Any failure while tokenizing or storing is logged as a warning and leaves the previously
   * stored token in place.
   */
  private void saveXmlGenerationInvariantToken(String contents) {
    try {
      String xmlInvariantToken = XmlUtil.convertXMLToTextToken(contents);
      new IntellijIdeModule(originalModule).storage().setString(REBEL_XML_GENERATION_INVARIANT_TOKEN, xmlInvariantToken);
      log.trace("Saved rebel.xml IDE generation invariant token: {}", xmlInvariantToken);
    }
    catch (Exception ex) {
      log.warn("Failed to create rebel.xml generation invariant token", ex);
    }
  }

  private String generateRebelXmlContentsIde() {
    // A disallowed module only logs an error; generation still proceeds and produces contents.
    if (!isRebelXmlAllowed()) {
      log.error(forFile + " is not supposed to be created for module [" + mainModule.getName() + "]");
    }

    RebelXml rebelXml = new RebelXml(Product.INTELLIJ);

    // Keys are output or resource paths. Insertion order fixes classpath order, and a path found
    // twice keeps its first position while its value is replaced by the later module.
    Map<String, Module> modules = new LinkedHashMap<>();

    rebelXml.setModuleID(RemoteModuleName.constructRemoteModuleID(mainModule, false));
    boolean useRelativePathsInXml = isUseRelativePathsInXml();
    // Under Gradle build delegation, classpath entries and web paths come from Gradle, each web
    // path is mapped at context "/", and web facets are not consulted.
    if (GradleRebelXMLUtils.isGradleBuildDelegation(mainModule)) {
      log.info("{} is using gradle build delegation for {} paths", mainModule, forFile);
      modules.putAll(GradleRebelXMLUtils.getGradleOutputPaths(mainModule));
      generateClasspath(modules, rebelXml, useRelativePathsInXml);

      Map<String, Module> webPaths = GradleRebelXMLUtils.getGradleWebappPath(mainModule);
      for (String path : webPaths.keySet()) {
        rebelXml.addToWeb("/", new Dir(getPortablePath(path, useRelativePathsInXml)));
      }
    }
    else {
      log.info("{} is using IDE project model for {} paths", mainModule, forFile);
      // Main module's own outputs come first, then outputs of Grails 2 dependencies found
      // recursively.
      appendModule(mainModule, modules);
      appendGrailsModules(mainModule, modules);

      generateClasspath(modules, rebelXml, useRelativePathsInXml);
      // Web entries are added only when Java EE support is available in the IDE.
      if (JavaeeUtils.isJavaeePresent()) {
        generateWeb(rebelXml, modules, useRelativePathsInXml);
      }
    }
    return rebelXml.build();
  }

  @NotNull
  String getPortablePath(String outputPath, boolean useRelativePaths) {
    if (!useRelativePaths) {
      return outputPath;
    }
    Path moduleRoot = getModulePath(originalModule);
    Path projectRoot = Paths.get(originalModule.getProject().getBasePath()).toAbsolutePath();
    return CommonRebelXmlUtils.getPortablePath(outputPath, moduleRoot, projectRoot, mainModule.getName());
  }

  private Future<?> generateRebelXmlBuildTool(VirtualFile file) {
    // The helper works on originalModule, not mainModule. On OK, the content and build tool are
    // stored on the module and a refresh of the file is queued on the event dispatch thread; any
    // other code throws a failure built from the result.
    RebelXmlGenerationResult result = RebelXmlExternalHelper.generateBuildToolRebelXml(originalModule);
    if (result.result == ExternalGenerationResult.Code.OK) {
      new IntellijIdeModule(originalModule).setSavedRebelXml(result.rebelXmlContent, result.buildTool);
      FutureTask<?> future = new FutureTask<>(() -> refreshFileIfExists(file), null);
      ApplicationManager.getApplication().invokeLater(future);
      return future;
    }
    else {
      throw ExternalXmlGenerationFailure.create(result);
    }
  }

  /**
   * Gradle modules contribute every resource path reported by getResourcePaths(false). The output
   * directory is the Grails 2 classes directory when one is detected, else the compiler's
   * production output path. E.g. a Gradle module with one resource root and output out/production
   * yields two map entries. A missing output path only logs a warning.
   */
  private static void appendModule(@NotNull final Module module, @NotNull Map<String, Module> modules) {
    String path = null;

    if (GradleXmlUtils.isGradleModule(module)) {
      final List<String> resourcePaths = new GradleXmlUtils(module).getResourcePaths(false);
      for (final String resourcePath : resourcePaths) {
        modules.put(resourcePath, module);
      }
    }

    final Grails2Project grails2Project = getGrails2Project(module);
    if (grails2Project != null) {
      path = grails2Project.getClassesDirectory().toString();
    }

    if (path == null) {
      path = CompilerPaths.getModuleOutputPath(module, false);
    }

    if (path != null) {
      log.debug("Considering module for rebel.xml [" + module.getName() + "] path[" + path + "]");
      modules.put(path, module);
    }
    else {
      log.warn("Could not detect output path of module [" + module.getName() + "]");
    }
  }

  /**
   * Each map key becomes one classpath dir, in map order.
   */
  private void generateClasspath(Map<String, Module> modules, RebelXml rebelXml, boolean useRelativePathsInXml) {
    for (Entry<String, Module> entry : modules.entrySet()) {
      log.debug("Adding dir to {}: [" + entry.getKey() + "] for module [" + entry.getValue().getName() + "]", forFile);
      rebelXml.addToClassPath(new Dir(getPortablePath(entry.getKey(), useRelativePathsInXml)));
    }
  }

  /**
   * True for a module with a facet named "GrailsWeb", or one whose root holds a Grails 2 project
   * that reports itself as a user plugin.
   */
  private static boolean isGrails2Module(Module module) {
    for (Facet<?> facet : FacetManager.getInstance(module).getAllFacets()) {
      if ("GrailsWeb".equals(facet.getName())) {
        return true;
      }
    }

    final Grails2Project grails2Project = getGrails2Project(module);
    return grails2Project != null && grails2Project.isUserPlugin();
  }

  /**
   * Returns null when the module root does not exist on disk; an IllegalStateException raised
   * during detection is logged and also yields null.
   */
  private static Grails2Project getGrails2Project(Module module) {
    try {
      Path moduleRoot = getModulePath(module);
      if (!Files.exists(moduleRoot)) {
        return null;
      }
      return Grails2Project.getInstance(moduleRoot);
    }
    catch (IllegalStateException ex) {
      log.warn("Could not detect module path for [" + module.getName() + "]", ex);
      return null;
    }
  }

  private static void appendGrailsModules(final Module parentModule, final Map<String, Module> outputPathToModuleMap) {
    // A fresh visited set per top-level call keeps recursion bounded within that call.
    appendGrailsModules(parentModule, outputPathToModuleMap, new HashSet<>());
  }

  /**
   * Walks direct dependencies depth-first. A qualifying dependency is appended every time it is
   * reached (the map collapses repeated paths) but recursed into only once, so dependency cycles
   * end. Modules named "...-grailsPlugins" are skipped together with everything reachable only
   * through them.
   */
  private static void appendGrailsModules(final Module parentModule, final Map<String, Module> outputPathToModuleMap, final Set<Module> processedModules) {
    for (Module moduleDependency : ModuleRootManager.getInstance(parentModule).getDependencies()) {
      if (isGrails2Module(moduleDependency) && !isGrails2MagicPluginsModule(moduleDependency)) {
        appendModule(moduleDependency, outputPathToModuleMap);
        if (!processedModules.contains(moduleDependency)) {
          processedModules.add(moduleDependency);
          appendGrailsModules(moduleDependency, outputPathToModuleMap, processedModules);
        }
      }
    }
  }

  private static boolean isGrails2MagicPluginsModule(@NotNull Module module) {
    return module.getName().endsWith("-grailsPlugins");
  }

  /**
   * Several paths can map to the same module; each distinct module is processed once.
   */
  private void generateWeb(@NotNull RebelXml rebelXml, @NotNull Map<String, Module> modules, boolean useRelativePathsInXml) {
    final Set<Module> distinctModules = new HashSet<>();
    for (Entry<String, Module> entry : modules.entrySet()) {
      if (distinctModules.add(entry.getValue())) {
        generateWeb(rebelXml, entry.getValue(), useRelativePathsInXml);
      }
    }
  }

  /**
   * Only the first web facet is used. Each root with a resolvable file adds a URI-to-directory web
   * entry; each unresolved root sends an error notification with a link that opens the facet
   * settings dialog.
   */
  private void generateWeb(@NotNull RebelXml rebelXml, @NotNull final Module module, boolean useRelativePathsInXml) {
    final Collection<WebFacet> webFacets = WebFacet.getInstances(module);
    if (!webFacets.isEmpty()) {
      final WebFacet webFacet = webFacets.iterator().next();
      List<WebRoot> roots = webFacet.getWebRoots(false);
      for (WebRoot root : roots) {
        VirtualFile file = root.getFile();
        if (file != null) {
          rebelXml.addToWeb(root.getURI(), new Dir(getPortablePath(file.getPath(), useRelativePathsInXml)));
        }
        else {
          BalloonAction balloonAction = new BalloonAction("showFacetSettings", new Runnable() {

            @Override
            public void run() {
              ModulesConfigurator.showFacetSettingsDialog(webFacet, null);
            }
          });
          String message = String.format("Webroot is missing<br><a href=\"%s\">%s</a>", balloonAction.href(), root.getDirectoryUrl());
          UserNotifications.getInstance()
              .startNotification(Repeat.ONCE, Area.JREBEL, Level.ERROR)
              .setMessage(new HtmlMessageProducer("JRebel", message))
              .addProperty("contextProjectName", module.getProject().getName())
              .send();
        }
      }
    }
  }

  private boolean isIdeXmlGeneration() {
    return new IntellijIdeModule(originalModule).isIdeRebelXmlGenerationType();
  }

  /**
   * Resolution order is first content root, then project base path, then an
   * IllegalArgumentException.
   */
  @NotNull
  public static Path getModulePath(@NotNull Module module) {
    final Path firstContentRoot = ModuleUtil.getFirstModuleRoot(module);
    if (firstContentRoot != null) {
      return firstContentRoot;
    }

    // Fallback to project root
    if (module.getProject() != null) {
      return Paths.get(module.getProject().getBasePath());
    }

    throw new IllegalArgumentException("Module has no content roots");
  }

  /**
   * Order is facet override, then a root of mainModule that already contains rebel.xml, then the
   * standard lookup; findStandardXMLRoot ends in getModulePath, so the result is never null.
   */
  @NotNull
  public Path getXmlRoot() {
    log.trace("getXmlRoot for {}", forFile);
    Path sourceRoot = getOverrideXmlDir();
    if (sourceRoot == null) {
      sourceRoot = getExistingRebelXmlRoot(mainModule);
    }
    if (sourceRoot == null) {
      sourceRoot = findStandardXMLRoot();
    }

    log.info("Using '{}' as {} dir, exists={}", sourceRoot, forFile, Files.exists(sourceRoot));
    return sourceRoot;
  }

  @NotNull
  public Path findStandardXMLRoot() {
    Path sourceRoot = getStandardJavaResourceDir(mainModule);
    if (sourceRoot == null) {
      sourceRoot = MavenUtils.getMavenResourceFolder(mainModule);
    }
    if (sourceRoot == null) {
      sourceRoot = getGradleResourceRoot(mainModule);
    }
    if (sourceRoot == null) {
      sourceRoot = getFirstResourcePath(mainModule);
    }
    if (sourceRoot == null) {
      // Fallback to the module root
      sourceRoot = getModulePath(mainModule);
    }
    return sourceRoot;
  }

  /**
   * Only applies when the facet exists and its override flag is set. The directory is resolved
   * against originalModule's root; an override flag without a directory logs an error and falls
   * through to the next lookup.
   */
  private Path getOverrideXmlDir() {
    JRebelFacetConfiguration config = getFacetConfiguration();
    if (config == null) {
      return null;
    }
    if (!config.isOverrideStandardXmlFolder()) {
      return null;
    }
    if (config.getXmlDir() == null) {
      log.error("Facet configuration for module {} is invalid, override xml dir not set:\n{}", mainModule, config.getState());
      return null;
    }
    Path modulePath = getModulePath(originalModule);
    return modulePath.resolve(config.getXmlDir());
  }

  @Nullable
  private JRebelFacetConfiguration getFacetConfiguration() {
    JRebelFacet facet = JRebelFacet.getInstance(originalModule);
    if (facet == null) {
      log.trace("facet is missing. Cannot get JRebelFacetConfiguration");
      return null;
    }
    return facet.getConfiguration();
  }

  /**
   * Without a facet, absolute paths are written.
   */
  private boolean isUseRelativePathsInXml() {
    JRebelFacetConfiguration config = getFacetConfiguration();
    if (config == null) {
      return false;
    }
    return config.isUseRelativePathsInXml();
  }

  /**
   * Resource roots are searched before source roots; only a direct child named "rebel.xml" counts.
   */
  @Nullable
  private static Path getExistingRebelXmlRoot(@NotNull Module module) {
    final ModuleRootManager moduleManager = ModuleRootManager.getInstance(module);
    // Try to find rebel.xml in resource and source roots
    Path path = getExistingRebelXmlRoot(moduleManager.getSourceRoots(JavaResourceRootType.RESOURCE));
    if (path != null) {
      return path;
    }
    return getExistingRebelXmlRoot(moduleManager.getSourceRoots(JavaSourceRootType.SOURCE));
  }

  @Nullable
  private static Path getExistingRebelXmlRoot(@NotNull List<VirtualFile> candidateRoots) {
    for (VirtualFile root : candidateRoots) {
      if (root.findChild("rebel.xml") != null) {
        return VfsUtil.virtualToIoFile(root).toPath();
      }
    }
    return null;
  }

  @Nullable
  private static Path getStandardJavaResourceDir(@NotNull Module module) {
    final ModuleRootManager moduleManager = ModuleRootManager.getInstance(module);
    List<VirtualFile> resources = moduleManager.getSourceRoots(JavaResourceRootType.RESOURCE);
    for (VirtualFile vf : resources) {
      // Plain string suffix test, e.g. "/proj/app/src/main/resources" matches while
      // "/proj/app/src/main/resources2" does not.
      if (vf.getPath().endsWith("src/main/resources")) {
        log.debug("Using default resource dir: {}", module);
        return VfsUtil.virtualToIoFile(vf).toPath();
      }
    }
    return null;
  }

  @Nullable
  private static Path getFirstResourcePath(@NotNull Module module) {
    ModuleRootManager moduleManager = ModuleRootManager.getInstance(module);
    Path dir = getFirstResourcePath(moduleManager.getSourceRoots(JavaResourceRootType.RESOURCE));
    if (dir != null) {
      return dir;
    }
    return getFirstResourcePath(moduleManager.getSourceRoots(JavaSourceRootType.SOURCE));
  }

  /**
   * Sorts the given list in place, case-insensitively by path, and takes the first, e.g. "/p/a"
   * comes before "/p/B".
   */
  private static Path getFirstResourcePath(List<VirtualFile> resources) {
    if (resources.isEmpty()) {
      return null;
    }
    resources.sort(RebelXmlUtils::compareVirtualFiles);
    return VfsUtil.virtualToIoFile(resources.get(0)).toPath();
  }

  private static int compareVirtualFiles(VirtualFile f1, VirtualFile f2) {
    return String.CASE_INSENSITIVE_ORDER.compare(f1.getPath(), f2.getPath());
  }

  @Nullable
  private static Path getGradleResourceRoot(@NotNull Module module) {
    if (!GradleXmlUtils.isGradleModule(module)) {
      return null;
    }

    GradleXmlUtils gu = new GradleXmlUtils(module);
    // Sorted case-insensitively so the choice does not depend on the order Gradle reports paths.
    List<String> resourcePaths = gu.getResourcePaths(true);
    if (!resourcePaths.isEmpty()) {
      resourcePaths.sort(String.CASE_INSENSITIVE_ORDER);
      return Paths.get(resourcePaths.get(0));
    }
    return null;
  }

  public boolean isRebelXmlAllowed() {
    // Disposed modules are rejected before any model lookup touches them.
    if (originalModule.isDisposed() || mainModule.isDisposed()) {
      return false;
    }

    // Requires a usable module type and rejects Gradle main/test source sets of originalModule,
    // Maven "pom" packaging and Grails 2 sub-modules of mainModule.
    return hasCorrectTypeForJRebel()

        //Ignore grails child modules e.g. myapp-web-app, myapp-grailsPlugins
        && !isExcludedGradleModule(originalModule) && isNotMavenPomProject(mainModule) && !isGrailsSubModule(mainModule);
  }

  /**
   * Non-Maven modules always pass; Maven modules fail only with "pom" packaging.
   */
  private boolean isNotMavenPomProject(Module module) {
    if (MavenUtils.isMavenModule(module)) {
      return !"pom".equals(MavenUtils.getMavenPackaging(module));
    }
    return true;
  }

  private boolean hasCorrectTypeForJRebel() {
    // A module registering ModuleRootManager, or one known as a JVM module, qualifies.
    return mainModule.hasComponent(ModuleRootManager.class) || ModuleUtil.isAKnownJvmModule(mainModule);
  }

  /**
   * A Grails 2 module counts as a sub-module when any non-disposed module depending on it is
   * itself a Grails 2 module.
   */
  private static boolean isGrailsSubModule(Module m) {
    if (m.isDisposed()) {
      return false;
    }
    if (isGrails2Module(m)) {
      for (Module dependentModule : ModuleManager.getInstance(m.getProject()).getModuleDependentModules(m)) {
        if (!dependentModule.isDisposed() && isGrails2Module(dependentModule)) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Only Gradle source-set modules can be excluded. In unit test mode all of them are; otherwise
   * only those whose external id ends with ":main" or ":test".
   */
  private static boolean isExcludedGradleModule(Module m) {
    if (GradleXmlUtils.isGradleModule(m) && isModuleTypeSourceSet(m)) {
      if (ApplicationManager.getApplication().isUnitTestMode()) {
        return true; // workaround (see javadoc for getExternalModuleType)
      }
      String extId = StringUtils.trimToEmpty(getExternalProjectId(m));
      return extId.endsWith(":main") || extId.endsWith(":test"); //:test for test source sets
    }
    return false;
  }

  /**
   * Logging and opening the console both run inside a UI action, so callers on any thread can
   * report errors.
   */
  public static void handleError(final String msg) {
    UiUtil.uiAction(() -> {
      consoleLog.error(msg);
      ConsoleLog.open();
    });
  }


  /**
   * Same as above, with the exception passed to the console log.
   */
  public static void handleError(final String msg, final Exception e) {
    UiUtil.uiAction(() -> {
      consoleLog.error(msg, e);
      ConsoleLog.open();
    });
  }
}
