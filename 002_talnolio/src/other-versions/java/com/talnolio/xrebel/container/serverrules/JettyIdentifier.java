/*
 * Identifies a standalone Jetty install or a jetty-maven-plugin folder from jar manifests reached
 * through the rule's context. The first of the two listed detectors reads start.jar's manifest and
 * accepts either of two launcher Main-Class values. The second checks whether the home folder sits
 * directly under a folder named jetty-maven-plugin and, if so, reads that plugin jar's manifest.
 * Both report the trimmed Implementation-Version parsed by ServerVersion together with the home
 * folder. detectContainer wraps the inherited detection so that any Throwable is logged and
 * becomes a null result.
 */
package com.talnolio.xrebel.container.serverrules;

import com.talnolio.xrebel.XRebelRuntimeException;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ContainerInfo;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ContainerRule;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ServerDSLContext;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ServerType;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ServerVersion;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

public class JettyIdentifier extends ContainerRule {

  private static final Logger log = LoggerFactory.getLogger("JettyIdentifier");

  private final Collection<ContainerRule.ContainerDetector> containerDetectors = Arrays.asList(
    new ContainerDetector() {
      @Override
      public ContainerInfo detect() {
        return detectJettyVersion();
      }
    },
    new ContainerDetector() {
      @Override
      public ContainerInfo detect() {
        return detectJettyMavenVersion();
      }
    }
  );

  /**
   * Catching Throwable means exceptions the detectors rethrow are logged at error level here, and
   * the caller receives null instead of a failure.
   */
  @Override
  public ContainerInfo detectContainer() {
    try {
      log.debug("Checking Jetty");

      ContainerInfo detected = super.detectContainer();

      log.debug("Jetty check done. Answer is " + detected);
      return detected;
    } catch (Throwable e) {
      log.error("Failed check for Jetty", e);
    }
    return null;
  }

  private ContainerInfo detectJettyVersion() {
    try {
      log.debug("detectJettyVersion");
      getContext().openFile("start.jar!META-INF/MANIFEST.MF");
      String mainClass = getContext().attribute("Main-Class").valueAfter(':').trim();

      String version = null;

      // If reading the capitalised attribute throws XRebelRuntimeException, the lowercase spelling
      // is tried, and a failure on that second read goes to the outer handlers.
      try {
        version = getContext().attribute("Implementation-Version").valueAfter(':').trim();
      } catch (XRebelRuntimeException e) {
        version = getContext().attribute("implementation-version").valueAfter(':').trim();
      }

      // Both the org.eclipse.jetty and org.mortbay launcher classes count as Jetty, and any other
      // Main-Class yields null even though a version was read.
      if (mainClass.equals("org.eclipse.jetty.start.Main") || mainClass.equals("org.mortbay.start.Main")) {
        return new ContainerInfo(getContext().getHomeDir(), ServerType.JETTY, ServerVersion.parse(version), null);
      }
    } catch (XRebelRuntimeException e) {
      log.debug("Server setup exception:" + e.getMessage());
      throw e;
    } catch (RuntimeException e) {
      log.debug("Got exception", e);
      throw e;
    }
    return null;
  }

  // Detects a jetty-maven-plugin setup: the home folder is a version folder below "jetty-maven-plugin"
  private ContainerInfo detectJettyMavenVersion() {
    try {
      log.debug("detectJettyMavenVersion");
      File currentFolder = getContext().getHomeDir();

      // With no home folder or no parent there is nothing to compare, so the detector returns null
      // instead of throwing.
      if (currentFolder == null || currentFolder.getParentFile() == null) {
        return null;
      }
      String folderName = currentFolder.getParentFile().getName();
      if (!folderName.equals("jetty-maven-plugin")) {
        return null;
      }

      // right folder
      String fileName = folderName + "-" + currentFolder.getName() + ".jar";

      // read version from file
      getContext().openFile(fileName + "!META-INF/MANIFEST.MF");

      String version = getContext().attribute("Implementation-Version").valueAfter(':').trim();

      return new ContainerInfo(currentFolder, ServerType.JETTY, ServerVersion.parse(version), null);
    } catch (XRebelRuntimeException e) {
      log.debug("Server setup exception:" + e.getMessage());
      throw e;
    } catch (RuntimeException e) {
      log.debug("Got exception", e);
      throw e;
    } catch (Throwable e) {
      return null;
    }
  }

  @Override
  public Collection<ContainerRule.ContainerDetector> getContainerDetectors() {
    return containerDetectors;
  }

  @Override
  public ContainerInfo detectServerTypeOnly(ServerDSLContext context) {
    return null;
  }
}
