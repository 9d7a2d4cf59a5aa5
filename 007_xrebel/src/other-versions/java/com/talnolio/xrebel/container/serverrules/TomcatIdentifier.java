/*
 * Detects Tomcat through three detectors, listed from newest to oldest layout. The first reads the
 * version from the lib/catalina.jar manifest. The second takes the highest bracketed version in
 * RELEASE-NOTES*.txt when server/lib/tomcat-jk.jar exists. The third reads "Tomcat Version x.y"
 * text from RELEASE-NOTES. Each detector throws for a TomEE install, and the two release-notes
 * detectors also throw when catalina.jar carries a version. identifyContainer logs the result and
 * turns any Throwable into null.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TomcatIdentifier extends ServerRuleSet {

  private final static Logger log = LoggerFactory.getLogger("TomcatIdentifier");

  private final Collection<ContainerDetector> containerDetectors =
    Arrays.<ContainerDetector>asList(new ContainerDetector() {
      @Override
      public ContainerInfo detect() {
        return detectTomcatVersion();
      }
    },
    new ContainerDetector() {
      @Override
      public ContainerInfo detect() {
        return detectOldVersionBasedOnReleaseNotesTxt();
      }
    },
    new ContainerDetector() {
      @Override
      public ContainerInfo detect() {
        return detectVeryOldVersionBasedOnTextAtReleaseNotes();
      }
    }
  );

  /**
   * Catches everything so that a failed Tomcat check yields null instead of propagating.
   */
  public ContainerInfo identifyContainer(File root) {

    ContainerInfo container = null;
    try {
      log.debug("Checking_Tomcat");
      container = super.identifyContainer(root);
      log.debug("Tomcat check done. Answer is "+container);
    } catch (Throwable e) {
      log.error("Failed check for tomcat",e);
    }
    return container;
  }

  private ContainerInfo detectTomcatVersion() {
    try {
      log.debug("rule_TomcatVersion");

      // A TomEE install also has catalina.jar, so it is rejected before it can be reported as
      // plain Tomcat.
      assertNotTomee();

      // The path parts lib and catalina.jar locate the jar whose manifest supplies the version.
      String version = ManifestValues.normalize(getContext().getManifestAttribute("Implementation-Version", "lib", "catalina.jar"));

      return new ContainerInfo.Builder(ServerType.TOMCAT)
          .rootDir(getContext().getRootDir())
          .version(ServerVersion.parse(version))
          .build();
    } catch (InvestigatorException ex) {
      log.debug("Server setup exception:"+ex.getMessage());
      throw ex;
    } catch (RuntimeException e) {
      // Investigator exception is one type of RuntimeException but we should bubble this up
      log.debug("Got exception", e);
      throw e;
    }

  }

  private void assertNotTomee() {

    boolean hasTomeeJar;
    try {
      // The returned file is not used: the call matters only for whether it throws, and a throw
      // means no TomEE jar matched the pattern.
      getContext().findFile("lib", "tomee-catalina-*.jar");
      hasTomeeJar = true;
    } catch (InvestigatorException ex) {
      hasTomeeJar = false;
    }

    if (hasTomeeJar) {
      // Thrown after the try block so that its own catch cannot swallow it.
      throw new InvestigatorException("It's TomEE, not Tomcat");
    }

  }

  /**
   * Throws when lib/catalina.jar has a version attribute, so these release-notes rules
   * defer to the manifest rule.
   */
  private void assertNotNewerVersion() {
    // if we have newer version, stop here.
    boolean hasNewerVersion;
    try {
      // Only the presence of the attribute matters here; its value is discarded.
      getContext().getManifestAttribute("Implementation-Version", "lib", "catalina.jar");
      hasNewerVersion = true;
    } catch (InvestigatorException ex) {
      hasNewerVersion = false;
    }

    if (hasNewerVersion) {
      // Thrown outside the try, so these older-layout rules stop whenever the manifest rule can
      // apply.
      throw new InvestigatorException("It's newer version of Tomcat than processing by the rule");
    }
  }

  private ContainerInfo detectOldVersionBasedOnReleaseNotesTxt() {
    log.debug("rule_TomcatVersion_OldVersion_basedOnReleaseNotesTxt");

    try {
      assertNotTomee();
      assertNotNewerVersion();

      // Requires server/lib/tomcat-jk.jar. If it is missing, findFile throws and this rule ends
      // with that exception.
      getContext().findFile("server", "lib", "tomcat-jk.jar");
      // The glob accepts variants such as RELEASE-NOTES.txt.
      String releaseNotes = getContext().readFile("RELEASE-NOTES*.txt");

      ServerVersion serverVersion = findMajorServerVersionAtReleaseNotes(releaseNotes);
      // No bracketed version in the notes means this rule reports nothing.
      if (serverVersion == null) {
        return null;
      }

      return
          new ContainerInfo.Builder(ServerType.TOMCAT)
              .rootDir(getContext().getRootDir())
              .version(serverVersion)
              .build();
    } catch (InvestigatorException ex) {
      log.debug("Server setup exception:"+ex.getMessage());
      throw ex;
    } catch (RuntimeException e) {
      // Investigator exception is one type of RuntimeException but we should bubble this up
      log.debug("Got exception", e);
      throw e;
    }

  }

  private ContainerInfo detectVeryOldVersionBasedOnTextAtReleaseNotes() {
    log.debug("rule_TomcatVersion_VeryOldVersion_basedOnTextAtReleaseNotes");
    try {

      assertNotTomee();
      assertNotNewerVersion();

      String releaseNotes = getContext().readFile("RELEASE-NOTES");

      // Matches "tomcat", whitespace, "version" and whitespace, ignoring case, and captures the
      // digit-and-dot run as group 1. For example, "Tomcat Version 3.3.1" captures "3.3.1".
      Matcher matcher = Pattern.compile("tomcat\\s+version\\s+((\\d+\\.{0,1})+){1}", Pattern.CASE_INSENSITIVE).matcher(releaseNotes);

      // Only the first match in the notes is used.
      if (!matcher.find()) {
        return null;
      }

      // This substring is the text of capture group 1.
      String versionStr = releaseNotes.substring(matcher.start(1), matcher.end(1));

      return
          new ContainerInfo.Builder(ServerType.TOMCAT)
              .rootDir(getContext().getRootDir())
              .version(ServerVersion.parse(versionStr))
              .build();
    } catch (InvestigatorException ex) {
      log.debug("Server setup exception:"+ex.getMessage());
      throw ex;
    } catch (RuntimeException e) {
      // Investigator exception is one type of RuntimeException but we should bubble this up
      log.debug("Got exception", e);
      throw e;
    }

  }

  /**
   * Package-private and static, so it can be called without a context, for example from tests in
   * the same package.
   */
  static ServerVersion findMajorServerVersionAtReleaseNotes(String releaseNotes) {
    ServerVersion bestVersion = null;
    // Matches square-bracketed runs of digit groups, each optionally followed by a dot, with
    // spaces allowed, such as "[5.5.23]" or "[ 5 . 5 ]".
    Matcher m = Pattern.compile("\\[(\\s*\\d+\\s*\\.{0,1}\\s*)+\\]").matcher(releaseNotes);
    while (m.find()) {
      String v = releaseNotes.substring(m.start(), m.end());

      // strip the brackets
      v = v.substring(1, v.length() - 1);
      // The text between the brackets is parsed as it is, including any spaces inside them.
      ServerVersion current = ServerVersion.parse(v);

      if (bestVersion == null) {
        bestVersion = current;
      } else {
        // Keeps the newest version seen, and an equal version keeps the earlier one. For notes
        // listing [5.5.20] and then [5.5.23], the result is 5.5.23.
        if (current.isNewerThan(bestVersion.getVersion())) {
          bestVersion = current;
        }
      }
    }

    // Null when the notes contain no bracketed version.
    return bestVersion;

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
