/*
 * Builds the agent's JVM arguments for IDE run configurations and helps the runner prepare a
 * launch. patch picks a path formatter for the target JVM, has getArgChanges assemble the argument
 * changes, and applies them to the VM parameter list. Agent lookup goes through getJRebel, which
 * may copy the agent folder to a temp directory without spaces or fall back to the embedded agent.
 * Other helpers rewrite a WebSphere server.xml, check the license and ask the user to activate,
 * and turn the "maven.use.scripts" registry flag off and back on around a Maven run.
 */
package com.talnolio.javarebel.idea.plugin.runner;

import com.intellij.execution.configurations.JavaParameters;
import com.intellij.execution.configurations.ParametersList;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.j2ee.webSphere.runDebug.configuration.WebSphereModel;
import com.intellij.openapi.externalSystem.util.ExternalSystemUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.registry.Registry;
import com.talnolio.javarebel.idea.plugin.actions.ActivateAction;
import com.talnolio.javarebel.idea.plugin.activation.JRebelIntegration;
import com.talnolio.javarebel.idea.plugin.notifications.IdeaNotificationServer;
import com.talnolio.javarebel.idea.plugin.runner.args.DetectJVM;
import com.talnolio.javarebel.idea.plugin.runner.args.OuterProgressMonitor;
import com.talnolio.javarebel.idea.plugin.runner.args.ParametersListArgStore;
import com.talnolio.javarebel.idea.plugin.runner.args.ProjectsPathProvider;
import com.talnolio.javarebel.idea.plugin.settings.dialog.JRebelDialogWrapper;
import com.talnolio.javarebel.idea.plugin.settings.state.RebelSettingsService;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.idea.maven.execution.MavenRunConfiguration;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.ArgFormatter;
import org.zeroturnaround.common.args.store.WebSphereXmlArgStore;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.common.util.AgentValidationUtil;
import org.zeroturnaround.common.util.EnvironmentUtil;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.args.LaunchingArgs;
import org.zeroturnaround.jrebel.client.args.RebelArgs;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;

public class JRebelRunUtils {

  private static final Log log = Log.getInstance(JRebelRunUtils.class);
  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(JRebelRunUtils.class);
  private static final String WIN_TMP = "C:\\Temp";
  private static final String UNIX_TMP = "/tmp";

  /**
   * The profile must be a RunConfiguration, or the cast throws. A run configuration without a
   * project is left untouched. If computing or applying the changes throws, the error is only
   * logged and the launch goes on with whatever parameters remain.
   */
  public static void patch(JavaParameters javaParameters, RunProfile profile, JavaVM jvm) {
    log.trace("Patching arguments for '{}', vm: '{}'", profile, jvm.pathToJavaExe());
    RunConfiguration rc = (RunConfiguration) profile;
    Project project = rc.getProject();
    if (project == null) {
      return;
    }
    ParametersList parameters = javaParameters.getVMParametersList();
    log.trace("Initial arguments are '{}'", parameters.getParametersString());
    ParametersListArgStore argStore = new ParametersListArgStore(parameters, pickArgFormatter(javaParameters, jvm));
    try {
      ArgChanges changes = getArgChanges(jvm, rc, project);
      argStore.apply(changes);
    } catch (Exception e) {
      log.error(e);
    }
    log.trace("Patched arguments are '{}'", parameters.getParametersString());
  }

  /**
   * On Windows the JDK home comes from the parameters first and then from the detected JVM. A home
   * under "//wsl$/" selects the WSL formatter, and any other home, or none, selects short file
   * names. On other systems the ID formatter is used.
   */
  private static ArgFormatter pickArgFormatter(JavaParameters javaParameters, JavaVM jvm) {
    if (EnvironmentUtil.isWindows()) {
      String javaHome = javaParameters.getJdk() != null ? javaParameters.getJdk().getHomePath() : null;
      if (javaHome == null && jvm.getJavaHome() != null) {
        javaHome = jvm.getJavaHome().getAbsolutePath();
      }
      return javaHome != null && javaHome.startsWith("//wsl$/") ? ArgFormatter.WSL : ArgFormatter.SHORT_FILE_NAMES;
    } else {
      return ArgFormatter.ID;
    }
  }

  /**
   * Changes are built in a fixed order: installation args, then the share-classes option for
   * WebSphere, then the notification URL, then merged environment args and project path args. The
   * rc argument may be null, in which case the WebSphere step is skipped.
   */
  public static ArgChanges getArgChanges(JavaVM jvm, @Nullable RunConfiguration rc, @NotNull Project project) throws Exception {
    AgentSelection selection = RebelAgentSelectionManager.getInstance(project).getSelection();
    // The suppliers delay agent resolution until LaunchingArgs asks for an agent. A disabled agent
    // gets a null supplier rather than one that returns null.
    LaunchingArgs launchingArgs = new LaunchingArgs(
      selection.isJRebelEnabled() ? () -> getJRebel() : null,
      selection.isXRebelEnabled() ? () -> JRebelIntegration.getInstance().getXRebel() : null,
      ProjectsPathProvider.getInstance(project));
    ArgChanges changes = launchingArgs.getInstallationArgs(jvm, new OuterProgressMonitor(project));

    if (rc != null && isWebSphere(rc)) {
      WebSphereModel was = getWebSphereModel(rc);
      // Only a null or non-empty profile path counts as non-Liberty and gets the option that turns
      // shared classes off.
      boolean liberty = was.PROFILE_PATH != null && was.PROFILE_PATH.length() == 0;
      if (!liberty) {
        changes.add(RebelArgs.SHARECLASSES_NONE);
      }
    }

    addNotificationServer(changes, project);

    changes.merge(launchingArgs.getEnvironmentArgs());
    changes.merge(launchingArgs.getRebelProjectPathArgs());
    return changes;
  }

  /**
   * No argument is added when the project has no notification URL.
   */
  private static void addNotificationServer(ArgChanges changes, @NotNull Project project) {
    String notificationUrl = IdeaNotificationServer.getNotificationUrl(project);
    if (notificationUrl != null) {
      changes.add(RebelArgs.notificationUrl(notificationUrl));
    }
  }

  /**
   * USE ONLY WHEN JREBEL AGENT MUST BE VALID
   */
  @NotNull
  public static JRebel getJRebel() {
    // The configured path is first passed through fixJRebelPath, and switching to the embedded
    // agent is allowed. Any remaining null becomes a NullPointerException from getJRebelOrCrash.
    return getJRebelOrCrash(fixJRebelPath(), true);
  }

  /**
   * USE ONLY WHEN JREBEL AGENT MUST BE VALID
   */
  @NotNull
  public static JRebel getJRebelOrCrash(String rebelPath, boolean canSwitchToEmbedded) {
    return Objects.requireNonNull(getJRebel(rebelPath, canSwitchToEmbedded));
  }

  @Nullable
  public static JRebel getJRebel(String rebelPath, boolean canSwitchToEmbedded) {
    JRebel jrebel = AgentValidationUtil.getValidJRebel(rebelPath);
    if (jrebel != null) {
      return jrebel;
    } else if (isUsingEmbeddedAgent(JRebelClientAdapter.getInstance().getClientSettings())) {
      return JRebelIntegration.getInstance().getGriffinJRebel();
    } else if (canSwitchToEmbedded) {
      log.debug("{} isn't valid agent path, switching to embedded agent", rebelPath);
      return switchToEmbedded();
    } else {
      consoleLog.warn("JRebel not found for path: {}", rebelPath);
      return null;
    }
  }

  /**
   * The switch is checked by reading the settings' agent selection again afterwards, and null is
   * returned if it is still not GRIFFIN.
   */
  private static JRebel switchToEmbedded() {
    JRebelClientSettings settings = JRebelClientAdapter.getInstance().getClientSettings();
    settings.switchJRebelClientToGriffin();
    if (!isUsingEmbeddedAgent(settings)) {
      consoleLog.info("Switching to embedded JRebel Agent did not succeed");
      return null;
    } else {
      AgentValidationUtil.logSwitchedToEmbedded();
    }
    return JRebelIntegration.getInstance().getGriffinJRebel();
  }

  private static boolean isUsingEmbeddedAgent(JRebelClientSettings settings) {
    return settings.getAgentSelection() == JRebelClientSettings.AgentSelection.GRIFFIN;
  }

  /**
   * A path without spaces is returned as is. Otherwise the agent's folder is copied to the
   * configured temp directory, or to C:\Temp or /tmp if that path also has a space. For example,
   * "C:\Program Files\agent\jrebel.jar" becomes "C:\Temp\jrebel-" plus the agent version, followed
   * by "\jrebel.jar". On any failure the original path is returned.
   */
  private static String fixJRebelPath() {
    String rebelPath = RebelSettingsService.getRebelPath();
    if (!rebelPath.contains(" ")) {
      return rebelPath;
    }

    String tmpDirPath = JRebelConfiguration.getDefault().getTempDirectory().getAbsolutePath();
    if (tmpDirPath.contains(" ")) {
      tmpDirPath = EnvironmentUtil.isWindows() ? WIN_TMP : UNIX_TMP;
    }

    try {
      File tmpDir = new File(tmpDirPath);
      if (!tmpDir.exists()) {
        tmpDir.mkdirs();
      }
      return copyFileDir(rebelPath, tmpDirPath);
    } catch (Exception e) {
      log.error("Error while trying to fix JRebel path", e);
      return rebelPath;
    }
  }

  /**
   * Copies the whole parent folder of the agent jar, not only the jar, into a subfolder named
   * after the agent's implementation version. If that subfolder already exists it is reused
   * without copying, so one copy serves all launches of that version. Each check failure or copy
   * error is logged, and the original path is returned.
   */
  private static String copyFileDir(String rebelPath, String toFolder) {
    try {
      File rebelFile = new File(rebelPath);
      File jrebelParentFolder = rebelFile.getParentFile();

      if (!rebelFile.exists()) {
        throw new IOException("File not found: " + rebelPath);
      } else if (!rebelFile.isFile()) {
        throw new IOException("Can't copy directories: " + rebelPath);
      } else if (!rebelFile.canRead()) {
        throw new IOException("Can't read file: " + rebelPath);
      } else if (!new File(toFolder).canWrite()) {
        throw new IOException("Can't write to: " + toFolder);
      } else {
        JRebel jrebelAgent = new JRebel(rebelFile);
        String dstFolderName = String.format("jrebel-%s", jrebelAgent.getImplementationVersion());
        File tempFolder = new File(toFolder, dstFolderName);

        if (!tempFolder.exists()) {
          FileUtils.copyDirectory(jrebelParentFolder, tempFolder);
          log.info("Make copy of folder {} to {}", jrebelParentFolder, tempFolder);
        } else {
          log.info("Detected already existing folder {}", tempFolder);
        }

        File tempJRebelJar = new File(tempFolder, rebelFile.getName());
        return tempJRebelJar.getAbsolutePath();
      }
    } catch (Exception e) {
      log.error("Can't copy JRebel to temp dir: " + toFolder + " from " + rebelPath);
      log.error(e);
      return rebelPath;
    }
  }

  /**
   * Only WebSphere configurations are touched, and every exception is swallowed so the launch is
   * never blocked.
   */
  public static void fixWebSphereServerXml(RunProfile profile) {
    try {
      RunConfiguration rc = (RunConfiguration) profile;
      if (isWebSphere(rc)) {
        WebSphereModel webSphereModel = getWebSphereModel(rc);
        fixWasSharedClasses(webSphereModel);
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * Returns false while the license status is still loading, without showing anything.
   */
  public static boolean validateLicense(Project project) {
    LicensingStatus status = Watcher.getInstance().getLastLicensingStatus();
    if (status.isLoading()) {
      // License status is not known yet
      return false;
    }

    if (!status.isValid()) {
      // The dialog is queued on the Swing event thread, so this method returns false at once
      // without waiting for the user's answer.
      SwingUtilities.invokeLater(() -> showActivationDialog(project));
    }
    return status.isValid();
  }

  private static void showActivationDialog(Project project) {
    String message = "<html><b>JRebel is not yet activated. Do you want to activate JRebel now?</b><br /><br />" +
      "In order to be able to run your application with JRebel you need to activate it first.</html>";
    JRebelDialogWrapper jRebelDialogWrapper = new JRebelDialogWrapper(project, "Activate JRebel", message,
      "Activate now", null);
    // The activation action opens only when the user confirms the dialog.
    if (jRebelDialogWrapper.showAndGet()) {
      ActivateAction.open(project, null, null);
    }
  }

  private static void fixWasSharedClasses(WebSphereModel webSphereModel) {
    WebSphereXmlArgStore argStore = new WebSphereXmlArgStore(getWasServerXml(webSphereModel));
    argStore.apply(ArgChanges.addOne(RebelArgs.SHARECLASSES_NONE));
  }

  /**
   * Resolves PROFILE_PATH/config/cells/CELL_NAME/nodes/NODE_NAME/servers/SERVER_NAME/server.xml.
   */
  private static File getWasServerXml(WebSphereModel webSphereModel) {
    File file = new File(webSphereModel.PROFILE_PATH, "config/cells");
    file = new File(file, webSphereModel.CELL_NAME);
    file = new File(file, "nodes");
    file = new File(file, webSphereModel.NODE_NAME);
    file = new File(file, "servers");
    file = new File(file, webSphereModel.SERVER_NAME);
    return new File(file, "server.xml");
  }

  private static boolean isWebSphere(RunConfiguration rc) {
    return testConfigType(rc, "WebSphereRunConfigurationType");
  }

  private static boolean testConfigType(RunConfiguration rc, String typeId) {
    return typeId.equals(rc.getType().getId());
  }

  private static WebSphereModel getWebSphereModel(RunConfiguration rc) {
    return (WebSphereModel) DetectJVM.getServerModel(rc);
  }

  /**
   * Registers the external system runner id for the executor unless one is already registered.
   */
  public static void registerRunnerId(@NotNull String executorId, @NotNull String externalSystemRunnerId) {
    if (ExternalSystemUtil.getRunnerId(executorId) == null) {
      ExternalSystemUtil.registerRunnerId(executorId, externalSystemRunnerId);
    }
  }

  /**
   * Checks that the profile is a Maven run configuration of the standard Maven configuration type.
   */
  public static boolean isMavenRunProfile(RunProfile runProfile) {
    if (runProfile instanceof MavenRunConfiguration) {
      MavenRunConfiguration conf = (MavenRunConfiguration) runProfile;
      // Compares the exact class name of the type, so a configuration whose type is a subclass of
      // the Maven type does not match.
      String typeClassName = conf.getType().getClass().getName();
      return "org.jetbrains.idea.maven.execution.MavenRunConfigurationType".equals(typeClassName);
    }
    return false;
  }

  /**
   * Temporarily turns off the "maven.use.scripts" registry flag for Maven run profiles.
   * @return true if this flag was set successfully, false otherwise
   */
  public static boolean disableRegistryMavenUseScripts(@NotNull ExecutionEnvironment env) {
    // Returns true only when the flag was on and has just been set to false. The caller uses this
    // result to decide whether the flag must be turned back on later. A missing key or other
    // RuntimeException yields false and leaves the flag alone.
    boolean isMavenRunProfile = isMavenRunProfile(env.getRunProfile());
    log.trace("isMavenRunProfile = {}", isMavenRunProfile);
    if (isMavenRunProfile) {
      try {
        boolean registryEnabled = Registry.is("maven.use.scripts");
        log.trace("registryEnabled = {}", registryEnabled);
        if (!registryEnabled) {
          return false;
        }
        Registry.get("maven.use.scripts").setValue(false);
        return true;
      } catch (RuntimeException e) {
        return false;
      }
    }
    return false;
  }

  /**
   * Should be called before the regular IDE run operation.
   * @see #disableRegistryMavenUseScripts(ExecutionEnvironment)
   */
  public static void enableRegistryMavenUseScripts() {
    log.trace("enableRegistryMavenUseScripts");
    try {
      // Sets the flag to true unconditionally, and a RuntimeException from the registry is
      // ignored.
      Registry.get("maven.use.scripts").setValue(true);
    } catch (RuntimeException ex) {
    }
  }
}
