/*
 * Detects Jetty through two detectors, listed in this order: one reads the manifest of start.jar,
 * and the other relies on a jetty-maven-plugin/<version> directory layout. Both read through
 * getContext(), inherited from ServerRuleSet, and build a JETTY ContainerInfo from the parsed
 * Implementation-Version. identifyContainer wraps the base class lookup and logs it. It turns any
 * Throwable into null, so a failed Jetty check never propagates to the caller.
 */
package com.talnolio.xrebel.container.serverrules;

import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ContainerInfo;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.InvestigatorContext;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.InvestigatorException;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerRuleSet;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerType;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerVersion;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

public class JettyIdentifier extends ServerRuleSet {

  private static final Logger log = LoggerFactory.getLogger("JettyIdentifier");

  /**
   * The start.jar launcher check comes first and the Maven plugin layout check second.
   */
  private final Collection<ContainerDetector> containerDetectors =
  Arrays.<ContainerDetector>asList(new ContainerDetector() {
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
  });

  /**
   * Catches even Errors, so a broken detector makes the answer null rather than ending the wider
   * investigation.
   */
  public ContainerInfo identifyContainer(File root) {

    try {
      log.debug("Checking Jetty");
      ContainerInfo container = super.identifyContainer(root);
      log.debug("Jetty check done. Answer is "+container);
      return container;

    } catch (Throwable e) {
      log.error("Failed check for Jetty",e);
      return null;
    }
  }

  private ContainerInfo detectJettyVersion() {
    try {
      log.debug("detectJettyVersion");
      // Main-Class is read before the version check. A missing attribute surfaces as an
      // InvestigatorException, which is logged and rethrown below.
      String mainClass = ManifestValues.normalize(getContext().getManifestAttribute("Main-Class", "start.jar"));
      
      String version;
      // If the usual capitalisation of Implementation-Version is not found, the lowercase name is
      // tried. If that also throws, the exception leaves through the outer catch.
      try {
        version = ManifestValues.normalize(getContext().getManifestAttribute("Implementation-Version", "start.jar"));
      } catch (InvestigatorException ex) {
        // Fall back to the lowercase attribute name.
        version = ManifestValues.normalize(getContext().getManifestAttribute("implementation-version", "start.jar"));
      }

      // Accept both the Eclipse and the Mortbay launcher.
      if (!mainClass.equals("org.eclipse.jetty.start.Main") && !mainClass.equals("org.mortbay.start.Main")) {
        // Any other launcher means this start.jar is not Jetty's, so the rule returns null rather
        // than throwing.
        return null;
      }

      return new ContainerInfo.Builder(ServerType.JETTY)
          .rootDir(getContext().getRootDir())
          .version(ServerVersion.parse(version))
          .build();
      
    } catch (InvestigatorException ex) {
      // Rethrown after logging, so the caller still sees why this rule failed.
      log.debug("Server setup exception:"+ex.getMessage());
      throw ex;
    } catch (RuntimeException e) {
      log.debug("Got exception", e);
      throw e;
    }
  }

  private ContainerInfo detectJettyMavenVersion() {
    try {
      log.debug("detectJettyMavenVersion");
      File rootDir = getContext().getRootDir();

      // A root with no parent cannot sit inside a jetty-maven-plugin folder.
      if (rootDir == null || rootDir.getParentFile() == null) {
        return null;
      }

      String folderName = rootDir.getParentFile().getName();
      
      // Example: for root .../jetty-maven-plugin/9.4.0 the parent name matches and the check goes
      // on.
      if (!folderName.equals("jetty-maven-plugin")) {
        return null;
      }

      // the plugin jar is named <artifact>-<version>.jar
      String suspectedJarName = folderName + "-" + rootDir.getName() + ".jar";
      // Continuing the example, the version is read from the manifest of
      // jetty-maven-plugin-9.4.0.jar.
      String version = ManifestValues.normalize(getContext().getManifestAttribute("Implementation-Version", suspectedJarName));
      
      // Uses the local rootDir, which is the same directory as the context root.
      return new ContainerInfo.Builder(ServerType.JETTY)
          .rootDir(rootDir)
          .version(ServerVersion.parse(version))
          .build();

    } catch (InvestigatorException ex) {
      log.debug("Server setup exception:"+ex.getMessage());
      throw ex;
    } catch (RuntimeException e) {
      // Investigator exception is one type of RuntimeException but we should bubble this up
      log.debug("Got exception", e);
      // Only runtime exceptions are rethrown; checked exceptions and Errors caught below make this
      // rule return null.
      throw e;
    } catch (Throwable e) {
      // ignore non runtime exceptions for this one
      return null;
    }
  }


  /**
   * Type-only detection is not supported, so this always returns null.
   */
  public ContainerInfo detectServerTypeOnly(InvestigatorContext ctx) {
    return null;
  }

  public Collection<ContainerDetector> getContainerDetectors() {
    return containerDetectors;
  }
}
