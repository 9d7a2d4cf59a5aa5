/*
 * Identifies Jetty and its version, either from the start.jar of a standalone install or from a
 * jetty-maven-plugin artifact directory. The two detectors are independent, and each returns null
 * when its layout does not match. detectServerTypeOnly always returns null, so Jetty never gets a
 * type-only answer.
 */
package com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.serverrules;

import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ContainerIdentifier;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ContainerInfo;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.InvestigatorContext;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerType;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerVersion;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

public class RulesJettyVersion extends ContainerIdentifier {

  private final Collection<ContainerDetector> containerDetectors = Arrays.asList(
      new ContainerDetector() {
        @Override
        public ContainerInfo detect() {
          return detectVersion();
        }
      },
      new ContainerDetector() {
        @Override
        public ContainerInfo detect() {
          return detectMavenVersion();
        }
      });

  private ContainerInfo detectVersion() {
    String mainClass = getContext().readManifestAttribute("Main-Class", "start.jar");
    String versionStr = getContext().readManifestAttribute("Implementation-Version", "start.jar");
    // The version is used only when start.jar names org.eclipse.jetty.start.Main as its main
    // class; any other start.jar gives null.
    if (mainClass.equals("org.eclipse.jetty.start.Main")) {
      return new ContainerInfo(ServerType.JETTY, ServerVersion.parse(versionStr));
    }
    return null;
  }

  private ContainerInfo detectMavenVersion() {
    try {
      File root = getContext().getRoot();
      if (root.getParentFile().getName().equals("jetty-maven-plugin")) {
        // The jar name joins the parent and root directory names, so a root of
        // jetty-maven-plugin/9.4.0 gives jetty-maven-plugin-9.4.0.jar.
        String versionStr = getContext().readManifestAttribute("Implementation-Version", root.getParentFile().getName() + '-' + root.getName() + ".jar");
        return new ContainerInfo(ServerType.JETTY, ServerVersion.parse(versionStr));
      }
      return null;
    } catch (Throwable e) {
      return null;
    }
  }

  @Override
  public Collection<ContainerDetector> getContainerDetectors() {
    return containerDetectors;
  }

  @Override
  public ContainerInfo detectServerTypeOnly(InvestigatorContext context) {
    return null;
  }
}
