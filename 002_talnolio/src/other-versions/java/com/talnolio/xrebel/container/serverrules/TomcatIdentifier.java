/*
 * Identifies Tomcat and its version through three detectors tried in list order. The first reads
 * Implementation-Version from lib/catalina.jar. The second takes a bracketed version chosen from a
 * RELEASE-NOTES*.txt file, and the third takes a "Tomcat Version x.y.z" phrase in RELEASE-NOTES.
 * Each detector first rejects TomEE by probing for a tomee-catalina jar, and the two release-notes
 * detectors also reject installs with server/lib/catalina.jar. Both rejections throw
 * XRebelException. Navigation state lives in the shared context, so reset() is called between
 * probes. detectContainer turns any Throwable into a logged null.
 */
package com.talnolio.xrebel.container.serverrules;

import com.talnolio.xrebel.XRebelException;
import com.talnolio.xrebel.XRebelRuntimeException;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ContainerInfo;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ContainerRule;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ServerDSLContext;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ServerType;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ServerVersion;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;

import java.util.Arrays;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A rule to identify the Tomcat container version
 */
public class TomcatIdentifier extends ContainerRule {

  private static final Logger log = LoggerFactory.getLogger("TomcatIdentifier");

  private final Collection<ContainerRule.ContainerDetector> containerDetectors = Arrays.asList(
    new ContainerDetector() {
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
   * Any Throwable from the inherited detection is logged at error level and detected stays null,
   * so callers see no Tomcat rather than a failure.
   */
  @Override
  public ContainerInfo detectContainer() {
    ContainerInfo detected = null;
    try {
      log.debug("Checking_Tomcat");
      detected = super.detectContainer();
      log.debug("Tomcat check done. Answer is " + detected);
    } catch (Throwable e) {
      log.error("Failed check for tomcat", e);
    }
    return detected;
  }

  private ContainerInfo detectTomcatVersion() {
    try {
      log.debug("rule_TomcatVersion");
      log.debug("Current folder: " + getContext().getCurrentFolder());
      // XRebelException is thrown here without a throws clause, so it is unchecked, and it leaves
      // through the RuntimeException handler below.
      assertNotTomee();

      String version = getContext().enter("lib")
        .openFile("catalina.jar!META-INF/MANIFEST.MF")
        .attribute("Implementation-Version")
        .valueAfter(':');

      return new ContainerInfo(getContext().getHomeDir(), ServerType.TOMCAT, ServerVersion.parse(version), null);
    } catch (XRebelRuntimeException e) {
      log.debug("Server setup exception:" + e.getMessage());
      throw e;
    } catch (RuntimeException e) {
      log.debug("Got exception", e);
      throw e;
    }
  }

  private void assertNotTomee() {
    boolean isTomeeServer = false;

    try {
      // The wildcard accepts any tomee-catalina jar name, and reaching the next line means the
      // open succeeded, which marks a TomEE install.
      getContext().enter("lib").openFile("tomee-catalina-*.jar!META-INF/MANIFEST.MF");
      isTomeeServer = true;
    } catch (XRebelException e) {
      // if file not found, we're on the right track!
    } finally {
      // Because reset() is in finally, it runs on both the found and not-found paths before the
      // caller navigates again.
      getContext().reset();
    }

    if (isTomeeServer) {
      throw new XRebelException("It's TomEE, not Tomcat");
    }

  }

  private void assertNotNewerVersion() {
    boolean found = false;
    try {
      // Reading the attribute from server/lib/catalina.jar sets found, and the calling detectors
      // call reset() themselves before searching for release notes.
      getContext().enter("server", "lib").openFile("catalina.jar!META-INF/MANIFEST.MF").attribute("Implementation-Version");
      found = true;
    } catch (XRebelException e) {
      // if not found, it's the right way to go
    }

    if (found) {
      throw new XRebelException("It's newer version of Tomcat than processing by the rule");
    }
  }

  private ContainerInfo detectOldVersionBasedOnReleaseNotesTxt() {
    log.debug("rule_TomcatVersion_OldVersion_basedOnReleaseNotesTxt");
    log.debug("Current folder: " + getContext().getCurrentFolder());
    try {
      assertNotTomee();
      assertNotNewerVersion();

      getContext().enter("tomcat-jk.jar");
      // The text of the RELEASE-NOTES*.txt file found after reset() is scanned, and a null version
      // means no bracketed entry, so the detector returns null.
      ServerVersion version = findMajorServerVersionAtReleaseNotes(getContext().reset().findFile("RELEASE-NOTES*.txt").readText());

      if (version == null) {
        return null;
      }
      return new ContainerInfo(getContext().getHomeDir(), ServerType.TOMCAT, version, null);
    } catch (XRebelRuntimeException e) {
      log.debug("Server setup exception:" + e.getMessage());
      throw e;
    } catch (RuntimeException e) {
      log.debug("Got exception", e);
      throw e;
    }
  }

  private ContainerInfo detectVeryOldVersionBasedOnTextAtReleaseNotes() {
    log.debug("rule_TomcatVersion_VeryOldVersion_basedOnTextAtReleaseNotes");
    log.debug("Current folder: " + getContext().getCurrentFolder());
    try {
      assertNotTomee();
      assertNotNewerVersion();

      String releaseNotesText = getContext().reset().findFile("RELEASE-NOTES").readText();
      // The match is case-insensitive, and group 1 captures digits with optional dots. For example
      // "Tomcat Version 3.3.1" gives 3.3.1, and "version 4.1." keeps the trailing dot.
      String searchForText = "tomcat\\s+version\\s+((\\d+\\.{0,1})+){1}";
      Matcher matcher = Pattern.compile(searchForText, Pattern.CASE_INSENSITIVE).matcher(releaseNotesText);

      if (!matcher.find()) {
        return null;
      }
      String versionText = releaseNotesText.substring(matcher.start(1), matcher.end(1));
      return new ContainerInfo(getContext().getHomeDir(),
        ServerType.TOMCAT, ServerVersion.parse(versionText), null);
    } catch (XRebelRuntimeException e) {
      log.debug("Server setup exception:" + e.getMessage());
      throw e;
    } catch (RuntimeException e) {
      log.debug("Got exception", e);
      throw e;
    }
  }

  // Picks one version out of the bracketed [x.y] version entries found in the release notes text
  static ServerVersion findMajorServerVersionAtReleaseNotes(String releaseNotes) {
    // Matches a bracketed run of digits and dots with optional whitespace, such as "[5.5]" or "[ 6
    // . 0 ]", and brackets holding no digit never match.
    String searchForText = "\\[(\\s*\\d+\\s*\\.{0,1}\\s*)+\\]";
    ServerVersion result = null;

    Matcher matcher = Pattern.compile(searchForText).matcher(releaseNotes);
    while (matcher.find()) {
      String versionText = releaseNotes.substring(matcher.start(), matcher.end());
      // remove brackets [ and ]
      versionText = versionText.substring(1, versionText.length() - 1);
      ServerVersion version = ServerVersion.parse(versionText);
      // The first match seeds result, and a later match replaces it only when isPreferredOver
      // returns true, otherwise the earlier one is kept.
      if (result == null) {
        result = version;
      } else {
        result = version.isPreferredOver(result.getValue()) ? version : result;
      }
    }
    // Null when the text holds no bracketed version.
    return result;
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
