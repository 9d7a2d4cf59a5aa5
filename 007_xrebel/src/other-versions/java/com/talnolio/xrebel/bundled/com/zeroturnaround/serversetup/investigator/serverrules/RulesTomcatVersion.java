/*
 * Recognises plain Tomcat installs through three detectors for successively older layouts. The
 * first reads the Implementation-Version of lib/catalina.jar. The second takes the highest
 * bracketed version in RELEASE-NOTES*.txt when server/lib/tomcat-jk.jar exists, and the third
 * takes the number after "Tomcat Version" in RELEASE-NOTES. Each detector first calls
 * assertNotTomee, which throws InvestigatorException when a TomEE jar is present. The two
 * release-notes detectors also call assertNotNewerVersion, so they stand aside when catalina.jar
 * carries a version. detectServerTypeOnly always returns null.
 */
package com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.serverrules;

import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ContainerInfo;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.InvestigatorContext;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.InvestigatorException;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerRuleSet;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerType;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerVersion;

import java.util.Arrays;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RulesTomcatVersion extends ServerRuleSet {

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
        return detectOldVersionBasedOnReleaseNotesTxt();
      }
    },
    new ContainerDetector() {
      @Override
      public ContainerInfo detect() {
        return detectVeryOldVersionBasedOnTextAtReleaseNotes();
      }
    });

  private ContainerInfo detectVersion() {
    assertNotTomee();
    String version = getContext().getManifestAttribute("Implementation-Version", "lib", "catalina.jar");
    return new ContainerInfo.Builder(ServerType.TOMCAT)
        .version(ServerVersion.parse(version))
        .serverRoot(getContext().getServerRoot())
        .build();
  }

  private void assertNotTomee() {
    boolean found;
    // A successful getFile is taken to mean the TomEE jar is present, and an InvestigatorException
    // from it means absent.
    try {
      getContext().getFile("lib", "tomee-catalina-*.jar");
      found = true;
    } catch (InvestigatorException e) {
      found = false;
    }
    if (found) { // that's tomee, not tomcat
      throw new InvestigatorException("It's TomEE, not Tomcat");
    }
  }

  private void assertNotNewerVersion() {
    boolean found;
    try {
      // An older-layout rule must not claim an install that has lib/catalina.jar with a
      // version. That install is left to the manifest-based detector.
      getContext().getManifestAttribute("Implementation-Version", "lib", "catalina.jar");
      found = true;
    } catch (InvestigatorException e) {
      found = false;
    }
    if (found) {
      throw new InvestigatorException("It's newer version of Tomcat than processing by the rule");
    }
  }

  /**
   * Requires server/lib/tomcat-jk.jar and takes the highest bracketed version from RELEASE-NOTES*.txt.
   */
  private ContainerInfo detectOldVersionBasedOnReleaseNotesTxt() {
    assertNotTomee();
    assertNotNewerVersion();
    // The returned File is unused; the call acts as a presence check, relying on getFile throwing,
    // as assertNotTomee expects, when tomcat-jk.jar is missing.
    getContext().getFile("server", "lib", "tomcat-jk.jar");

    ServerVersion version = findMajorServerVersionAtReleaseNotes(getContext().readFile("RELEASE-NOTES*.txt"));

    if (version != null) {
      return new ContainerInfo.Builder(ServerType.TOMCAT)
          .version(version)
          .serverRoot(getContext().getServerRoot())
          .build();
    }
    return null;
  }

  /**
   * Reads the version following "Tomcat Version" in RELEASE-NOTES.
   */
  private ContainerInfo detectVeryOldVersionBasedOnTextAtReleaseNotes() {
    assertNotTomee();
    assertNotNewerVersion();
    String notes = getContext().readFile("RELEASE-NOTES");

    // Case-insensitive, so "Tomcat Version 4.1.31" matches and group 1 spans "4.1.31"; a dot
    // directly after the last digits would also fall inside the group.
    Matcher m = Pattern.compile("tomcat\\s+version\\s+((\\d+\\.{0,1})+){1}", Pattern.CASE_INSENSITIVE).matcher(notes);
    if (m.find()) {
      String versionText = notes.substring(m.start(1), m.end(1));
      return new ContainerInfo.Builder(ServerType.TOMCAT)
          .version(ServerVersion.parse(versionText))
          .serverRoot(getContext().getServerRoot())
          .build();
    }
    return null;
  }

  static ServerVersion findMajorServerVersionAtReleaseNotes(String notes) {
    ServerVersion version = null;
    // Matches bracketed dotted numbers with optional inner spaces, such as "[5.5.23]" or "[ 5 . 5
    // ]".
    Matcher m = Pattern.compile("\\[(\\s*\\d+\\s*\\.{0,1}\\s*)+\\]").matcher(notes);
    while (m.find()) {
      String line = notes.substring(m.start(), m.end()); // full match
      // Strips the brackets, so "[5.5.23]" is parsed as "5.5.23".
      ServerVersion ver = ServerVersion.parse(line.substring(1, line.length() - 1));
      if (version == null) {
        version = ver;
      } else {
        // Keeps the first match and replaces it only when isNewerThan reports the candidate newer,
        // e.g. [5.5.20] followed by [5.5.23] yields 5.5.23; with no match the method returns null.
        if (ver.isNewerThan(version.getNumbers())) {
          version = ver;
        }
      }
    }
    return version;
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
