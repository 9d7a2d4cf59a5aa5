/*
 * Recognises Jetty in one of two ways. The first is a start.jar manifest whose Main-Class is
 * org.eclipse.jetty.start.Main. The second is a server root that is a version folder under a
 * jetty-maven-plugin directory. Both take the version from the Implementation-Version manifest
 * attribute. detectServerTypeOnly always returns null, so Jetty has no type-only check.
 */
package com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.serverrules;

import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ContainerInfo;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ContainerRule;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ServerDSLContext;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ServerType;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ServerVersion;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

public class RulesJettyVersion extends ContainerRule {
  private final Collection<ContainerDetector> containerDetectors =
      Arrays.asList((ContainerDetector)new ContainerDetector() {
        public ContainerInfo detect() {
          return RulesJettyVersion.this.detectVersion();
        }
      }, (ContainerDetector)new ContainerDetector() {
        public ContainerInfo detect() {
          return RulesJettyVersion.this.detectMavenVersion();
        }
      });

  private ContainerInfo detectVersion() {
    getContext().jarEntry("start.jar!META-INF/MANIFEST.MF");
    // The version is read before the Main-Class test, so a missing version attribute fails the
    // detector even when the main class would not match.
    String mainClass = getContext().attribute("Main-Class").valueAfter(':').trim();
    String version = getContext().attribute("Implementation-Version").valueAfter(':').trim();
    if(!mainClass.equals("org.eclipse.jetty.start.Main"))
      return null;

    return new ContainerInfo(getContext().getServerRoot(), ServerType.JETTY, ServerVersion.parse(version), null);
  }

  private ContainerInfo detectMavenVersion() {
    try {
      File serverRoot = getContext().getServerRoot();
      // For example, a root of .../jetty-maven-plugin/9.2.3 gives the jar name
      // jetty-maven-plugin-9.2.3.jar; a root with no parent throws a NullPointerException, which
      // the catch turns into null.
      String parentName = serverRoot.getParentFile().getName();
      if(!parentName.equals("jetty-maven-plugin"))
        return null;
      String jarName = parentName + "-" + serverRoot.getName() + ".jar";
      getContext().jarEntry(jarName + "!META-INF/MANIFEST.MF");
      String version = getContext().attribute("Implementation-Version").valueAfter(':').trim();
      return new ContainerInfo(serverRoot, ServerType.JETTY, ServerVersion.parse(version), null);
    } catch(Throwable e) {
      return null;
    }
  }

  @Override
  public Collection<ContainerDetector> getContainerDetectors() {
    return containerDetectors;
  }

  @Override
  public ContainerInfo detectServerTypeOnly(ServerDSLContext context) {
    return null;
  }

}
