/*
 * Works out which Java VM a run configuration will launch under. getJVM first asks whether the
 * configuration is an application-server one. If it is not, it uses the launch JDK from the
 * JavaParameters or else the project SDK. If it is, getServerJvm tries per-server strategies
 * chosen by the configuration type id, and these read the server model through getServerModel plus
 * the server's own scripts or config files. When no strategy yields a VM, the JAVA_HOME
 * environment variable is used, or failing that a bare "java" executable.
 */
package com.talnolio.javarebel.idea.plugin.runner.args;

import com.intellij.execution.configurations.JavaParameters;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.j2ee.webSphere.runDebug.configuration.WebSphereModel;
import com.intellij.javaee.oss.server.JavaeeServerModel;
import com.intellij.javaee.weblogic.runDebug.configuration.WeblogicModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.JavaSdkType;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.io.FileUtil;
import com.talnolio.javarebel.idea.plugin.util.IntellijVersionUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.common.server.jboss.JBossVariables;
import org.zeroturnaround.common.server.weblogic.WLSVariables;
import org.zeroturnaround.common.server.websphere.WASLibertyVariables;
import org.zeroturnaround.common.server.websphere.WASVariables;
import org.zeroturnaround.common.util.EnvironmentUtil;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class DetectJVM {

  private static final Log log = Log.getInstance(DetectJVM.class);

  /**
   * The IDE temp folder from the client settings; it is handed to the JBoss and WebLogic variable
   * readers.
   */
  private static File getIntelliJTempDir() {
    return JRebelClientAdapter.getInstance().getClientSettings().getIdeTempFolder();
  }

  @NotNull
  public static JavaVM getJVM(final JavaParameters javaParameters, RunConfiguration rc) {
    JavaVM jvm;

    boolean isServer = isServerConfiguration(rc);

    if (!isServer) {
      jvm = getProjectJVM(javaParameters, rc.getProject());
    } else {
      jvm = getServerJvm(javaParameters, rc);
    }

    if (jvm != null) {
      return jvm;
    } else {
      // Fallback when no strategy found a VM: a non-empty JAVA_HOME is used as the home, while an
      // unset or empty one gives a JavaVM with no home directory and the executable name "java".
      String javaHome = System.getenv("JAVA_HOME");

      log.trace("JAVA_HOME jvm: {}", javaHome);
      return javaHome != null && javaHome.length() > 0
        ? JavaVM.getJavaJVM(javaHome)
        : JavaVM.getJavaJVM((File)null, "java");
    }
  }

  @Nullable
  private static JavaVM getServerJvm(JavaParameters javaParameters, RunConfiguration rc) {
    // These four types take the launch JDK, then the project SDK. If both are null, control falls
    // through the later checks, which cannot match this type id, so the method returns null.
    if (configTypeMatches(rc, "TomeeConfiguration")
        || configTypeMatches(rc, "#com.intellij.j2ee.web.tomcat.TomcatRunConfigurationFactory")
        || configTypeMatches(rc, "com.intellij.dmserver.run.DMServerRunConfigurationType:id")
        || configTypeMatches(rc, "JettyConfiguration")) {
      JavaVM jvm = getProjectJVM(javaParameters, rc.getProject());

      if (jvm != null) {
        return jvm;
      }
    }

    // For JBoss the launch JDK is preferred, and the server's startup scripts are evaluated only
    // when no launch JDK is set.
    if (configTypeMatches(rc, "JBossConfiguration")) {
      log.debug("Reading JBoss JVM from javaParameters");
      JavaVM jvm = getLaunchJVM(javaParameters);

      if (jvm == null) {
        jvm = getJBossJVM(javaParameters, rc);
      }

      if (jvm != null) {
        return jvm;
      }
    }

    if (configTypeMatches(rc, "WebLogic Instance")) {
      JavaVM jvm = getWebLogicJVM(javaParameters, rc);

      if (jvm != null) {
        return jvm;
      }
    }

    if (configTypeMatches(rc, "WebSphereRunConfigurationType")) {
      JavaVM jvm = getWebSphereJVM(rc);

      if (jvm != null) {
        return jvm;
      }
    }

    // Reached for a type with no branch here or when every strategy gave null; getJVM then falls
    // back to JAVA_HOME.
    return null;
  }

  /**
   * True only in the IU product, and only if the configuration's runtime class extends or
   * implements CommonModel. That class is loaded by name, so if it is absent a warning is logged
   * and the configuration counts as not a server one.
   */
  private static boolean isServerConfiguration(RunConfiguration rc) {
    if(IntellijVersionUtil.getBuildNumberUtils().getProductCode().equals("IU")) {
      try {
        Class<?> commonModelClass = Class.forName("com.intellij.javaee.appServers.run.configuration.CommonModel");

        return commonModelClass.isAssignableFrom(rc.getClass());
      } catch (ClassNotFoundException e) {
        log.warn("Failed to check if the runtime configuration is a server configuration", e);
        return false;
      }
    } else {
      return false;
    }
  }

  @Nullable
  private static JavaVM getLaunchJVM(JavaParameters javaParameters) {
    // A null JavaParameters is tolerated and treated as having no launch JDK.
    Sdk jdk = javaParameters != null ? javaParameters.getJdk() : null;
    log.trace("Launch jvm: {}", jdk);
    return jdk != null ? getJavaVM(jdk) : null;
  }

  @Nullable
  private static JavaVM getProjectJVM(JavaParameters javaParameters, Project project) {
    JavaVM vm = getLaunchJVM(javaParameters);

    if (vm == null) {
      // The project SDK is consulted only when the launch parameters carry no JDK.
      Sdk jdk = ProjectRootManager.getInstance(project).getProjectSdk();

      if (jdk != null) {
        vm = getJavaVM(jdk);
      }
    }

    return vm;
  }

  public static JavaVM getJavaVM(final Sdk sdk) {
    // The SDK home is always passed; the VM executable path is resolved only for a JavaSdkType SDK
    // and is null for any other SDK type.
    return JavaVM.getJavaJVM(
      sdk.getHomePath(),
      sdk.getSdkType() instanceof JavaSdkType
        ? ((JavaSdkType)sdk.getSdkType()).getVMExecutablePath(sdk)
        : null
    );
  }

  public static Object getServerModel(RunConfiguration rc) {
    try {
      // getServerModel is looked up at runtime because it is not part of RunConfiguration. If no
      // public no-arg method exists, or invoking it fails, the reflective failure is wrapped in an
      // unchecked RuntimeException.
      Method getServerModel = rc.getClass().getMethod("getServerModel");

      return getServerModel.invoke(rc);
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
  }

  @Nullable
  private static JavaVM getJBossJVM(JavaParameters javaParameters, RunConfiguration rc) {
    log.debug("Reading JBoss JVM from env after executing JBoss conf scripts");

    JavaeeServerModel server = (JavaeeServerModel) getServerModel(rc);
    File serverHome = new File(server.getHome());
    // The launch environment is passed to JBossVariables, or an empty map when there are no launch
    // parameters.
    Map<String, String> env = Collections.emptyMap();

    if (javaParameters != null) {
      env = javaParameters.getEnv();
    }

    // The default script is "run"; "standalone" wins when bin/standalone.sh (or .bat on Windows)
    // exists. For example, home /opt/jb on Linux with /opt/jb/bin/standalone.sh present gives
    // "standalone".
    String scriptName = "run";
    String ext = EnvironmentUtil.isWindows() ? ".bat" : ".sh";

    if (new File(serverHome, "bin/standalone" + ext).exists()) {
      scriptName = "standalone";
    }

    JBossVariables vars = new JBossVariables(serverHome, scriptName, getIntelliJTempDir(), env);
    Maybe<String> javaHome = vars.getJavaHome();

    return javaHome.isDefined() ? JavaVM.getJavaJVM(javaHome.get()) : null;
  }

  @Nullable
  private static JavaVM getWebSphereJVM(RunConfiguration rc) {
    WebSphereModel was = (WebSphereModel) getServerModel(rc);
    // Example: PROFILE_PATH /p, cell c1, node n1 and server s1 give
    // /p/config/cells/c1/nodes/n1/servers/s1/server.xml.
    String xmlName = String.format("%s/config/cells/%s/nodes/%s/servers/%s/server.xml", was.PROFILE_PATH, was.CELL_NAME, was.NODE_NAME, was.SERVER_NAME);
    File serverXmlPath = new File(xmlName);
    WASVariables wasVars = WASVariables.fromServerXmlPath(serverXmlPath);
    // When server.xml yields no Java home, the Liberty server config is read from the server home
    // and SERVER_NAME instead.
    Maybe<String> javaHome = wasVars.getJavaHome().orElse(() -> {
      WASLibertyVariables wasConfig = WASLibertyVariables.fromServerConfig(new File(was.getHome()), was.SERVER_NAME);

      return wasConfig.getJavaHome();
    });

    return javaHome.isDefined() ? JavaVM.getJavaJVM(javaHome.get()) : null;
  }

  @Nullable
  private static JavaVM getWebLogicJVM(JavaParameters javaParameters, RunConfiguration rc) {
    WeblogicModel weblogic = (WeblogicModel) getServerModel(rc);
    // DOMAIN_PATH is converted to the operating system's separators before use.
    File domainHome = new File(FileUtil.toSystemDependentName(weblogic.DOMAIN_PATH));
    WLSVariables wlsVars = new WLSVariables(Maybe.none(), domainHome, getIntelliJTempDir());
    String vendor = null;

    if (javaParameters != null) {
      Map<String, String> env = javaParameters.getEnv();

      vendor = env.get("JAVA_VENDOR");
    }

    // The vendor-specific lookup is used when the launch environment defines JAVA_VENDOR;
    // otherwise the default lookup is used.
    Maybe<String> javaHome = vendor != null ? wlsVars.getJavaHome(vendor) : wlsVars.getJavaHome();

    return javaHome.isDefined() ? JavaVM.getJavaJVM(javaHome.get()) : null;
  }

  private static boolean configTypeMatches(RunConfiguration rc, String typeId) {
    // The comparison is exact and case-sensitive. Calling equals on typeId means a null type id
    // gives false rather than throwing.
    return typeId.equals(rc.getType().getId());
  }

}
