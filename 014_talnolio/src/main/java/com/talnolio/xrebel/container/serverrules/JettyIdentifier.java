/*
 * Recognises Jetty through two detectors. The first reads the start.jar manifest and accepts
 * either of two launcher main classes. The second recognises a root directory whose parent is
 * named jetty-maven-plugin and reads the version from a jar named after those two directories.
 * identifyContainer wraps the inherited identification with logging and turns any Throwable into
 * null. Both detectors log InvestigatorException and RuntimeException at debug level and rethrow
 * them; detectServerTypeOnly returns null.
 */
package com.talnolio.xrebel.container.serverrules;

import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ContainerIdentifier;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ContainerInfo;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.InvestigatorContext;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.InvestigatorException;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerType;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerVersion;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

public class JettyIdentifier extends ContainerIdentifier {

  private final Collection<ContainerDetector> containerDetectors = Arrays.asList(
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

  private static final Logger log = LoggerFactory.getLogger("JettyIdentifier");

  @Override
  public ContainerInfo identifyContainer(File directory) {
    try {
      log.debug("Checking Jetty");
      ContainerInfo containerInfo = super.identifyContainer(directory);
      log.debug("Jetty check done. Answer is " + containerInfo);
      return containerInfo;
    } catch (Throwable throwable) {
      log.error("Failed check for Jetty", throwable);
      return null;
    }
  }

  private ContainerInfo detectJettyVersion() {
    try {
      log.debug("detectJettyVersion");
      // A failure here is not covered by the lowercase retry below and goes straight to the outer
      // catch.
      String mainClass = HeaderValueParser.valueAfterColon(getContext().readManifestAttribute("Main-Class", "start.jar"));

      String version;
      try {
        // If this read throws, the lowercase attribute name is tried next; if that also throws,
        // the exception leaves through the outer catch.
        version = HeaderValueParser.valueAfterColon(getContext().readManifestAttribute("Implementation-Version", "start.jar"));
      } catch (InvestigatorException e) {
        version = HeaderValueParser.valueAfterColon(getContext().readManifestAttribute("implementation-version", "start.jar"));
      }

      // The version has already been read by this point, so a start.jar missing both spellings of
      // the version attribute throws even when its main class would not match.
      if (mainClass.equals("org.eclipse.jetty.start.Main") || mainClass.equals("org.mortbay.start.Main")) {
        return new ContainerInfo(ServerType.JETTY, ServerVersion.parse(version));
      } else {
        return null;
      }
    } catch (InvestigatorException ie) {
      log.debug("Server setup exception:" + ie.getMessage());
      throw ie;
    } catch (RuntimeException e) {
      log.debug("Got exception", e);
      throw e;
    }
  }

  private ContainerInfo detectJettyMavenVersion() {
    try {
      log.debug("detectJettyMavenVersion");
      File containerDir = getContext().getRoot();
      // Returns null rather than throwing when there is no root or the root has no parent, such as
      // a filesystem root.
      if (containerDir == null || containerDir.getParentFile() == null) return null;
      String groupId = containerDir.getParentFile().getName();

      if (!groupId.equals("jetty-maven-plugin")) {
        return null;
      }

      String artifactId = containerDir.getName();
      // For example, a root of .../jetty-maven-plugin/9.4.8 gives the jar name
      // "jetty-maven-plugin-9.4.8.jar".
      String jarName = groupId + "-" + artifactId + ".jar";

      String version = HeaderValueParser.valueAfterColon(getContext().readManifestAttribute("Implementation-Version", jarName));
      return new ContainerInfo(ServerType.JETTY, ServerVersion.parse(version));

    } catch (InvestigatorException ie) {
      log.debug("Server setup exception:" + ie.getMessage());
      throw ie;
    } catch (RuntimeException e) {
      log.debug("Got exception", e);
      throw e;
    } catch (Throwable t) {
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
