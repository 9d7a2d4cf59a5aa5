/*
 * Recognises Jetty either as a standalone install with start.jar at the server root or as a server
 * root inside a jetty-maven-plugin directory. The first detector accepts start.jar only when its
 * Main-Class is org.eclipse.jetty.start.Main. The second builds the plugin jar name from the
 * directory names. detectServerTypeOnly never identifies Jetty and always returns null.
 */
package com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.serverrules;

import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ContainerInfo;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.InvestigatorContext;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerRuleSet;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerType;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerVersion;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

public class RulesJettyVersion extends ServerRuleSet {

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
    String mainClass = getContext().getManifestAttribute("Main-Class", "start.jar");
    // The version is read before the Main-Class check, but it is discarded whenever that check
    // fails.
    String version = getContext().getManifestAttribute("Implementation-Version", "start.jar");
    if (!"org.eclipse.jetty.start.Main".equals(mainClass)) {
      return null;
    }

    return new ContainerInfo.Builder(ServerType.JETTY)
        .version(ServerVersion.parse(version))
        .serverRoot(getContext().getServerRoot())
        .build();
  }

  private ContainerInfo detectMavenVersion() {
    try {
      File path = getContext().getServerRoot();
      // The parent directory name is compared, so this matches only when the root's parent
      // directory is named "jetty-maven-plugin".
      if (!path.getParentFile().getName().equals("jetty-maven-plugin")) {
        return null;
      }

      // The jar name joins the parent and root directory names, e.g. a root of
      // .../jetty-maven-plugin/9.4.0 gives jetty-maven-plugin-9.4.0.jar, passed as a single path
      // segment.
      String version = getContext().getManifestAttribute("Implementation-Version", path.getParentFile().getName() + "-" + path.getName() + ".jar");

      return new ContainerInfo.Builder(ServerType.JETTY)
          .version(ServerVersion.parse(version))
          .serverRoot(path)
          .build();
    } catch (Throwable t) {
      // Any Throwable, such as one caused by a root that has no parent directory, becomes null
      // instead of propagating.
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
