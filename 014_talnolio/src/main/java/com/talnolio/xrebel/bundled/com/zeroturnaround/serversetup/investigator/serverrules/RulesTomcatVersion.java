/*
 * Identifies a Tomcat install and its version through three detectors, each of which first rules
 * out TomEE and tcServer by probing lib for their jars. The first reads Implementation-Version
 * from the lib/catalina.jar manifest. The other two run only when that attribute cannot be read,
 * and instead scan release-notes text. One needs server/lib/tomcat-jk.jar and takes the newest
 * bracketed version in RELEASE-NOTES*.txt; the other looks for "tomcat version N.N" in
 * RELEASE-NOTES. detectServerTypeOnly returns null, so this rule gives no type-only answer.
 */
package com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.serverrules;

import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ContainerInfo;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.InvestigatorContext;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.InvestigatorException;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ContainerIdentifier;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerType;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerVersion;

import java.util.Arrays;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RulesTomcatVersion extends ContainerIdentifier {

  /**
   * Each anonymous detector calls a private method of this object, so all three read through the
   * same getContext(). The list runs from the manifest-based reading to the oldest release-notes
   * layout.
   */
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
    // TomEE installs also carry lib/catalina.jar, as the TomEE rule reads it there. Without these
    // guards this detector would report them as plain Tomcat.
    assertNotTomee();
    assertNotTcServer();
    String version = getContext().readManifestAttribute("Implementation-Version", "lib", "catalina.jar");
    return new ContainerInfo(ServerType.TOMCAT, ServerVersion.parse(version));
  }

  private void assertNotTomee() {
    boolean exists;
    try {
      // resolve serves only as an existence probe: its result is discarded, and an
      // InvestigatorException from it is taken to mean no matching jar.
      getContext().resolve("lib", "tomee-catalina-*.jar");
      exists = true;
    } catch (InvestigatorException e) {
      exists = false;
    }
    // The throw sits outside the try so that the catch above cannot swallow it.
    if (exists) {
      throw new InvestigatorException("It's TomEE, not Tomcat");
    }
  }

  private void assertNotTcServer() {
    boolean exists;
    try {
      getContext().resolve("lib", "tcServer*.jar");
      exists = true;
    } catch (InvestigatorException e) {
      exists = false;
    }
    if (exists) {
      throw new InvestigatorException("It's tcServer, not Tomcat");
    }
  }

  /**
   * Throws when lib/catalina.jar carries an Implementation-Version, so the release-notes
   * detectors leave that layout to a manifest-based reading.
   */
  private void assertNotNewerVersion() {
    boolean exists;
    try {
      getContext().readManifestAttribute("Implementation-Version", "lib", "catalina.jar");
      exists = true;
    } catch (InvestigatorException e) {
      exists = false;
    }
    if (exists) {
      throw new InvestigatorException("It's newer version of Tomcat than processing by the rule");
    }
  }


  private ContainerInfo detectOldVersionBasedOnReleaseNotesTxt() {
    assertNotTomee();
    assertNotTcServer();
    assertNotNewerVersion();
    // The resolved path is discarded. The call only gates this detector on
    // server/lib/tomcat-jk.jar, and any exception from it ends this detection.
    getContext().resolve("server", "lib", "tomcat-jk.jar");
    ServerVersion version = findMajorServerVersionAtReleaseNotes(getContext().readText("RELEASE-NOTES*.txt"));
    // A null version means the notes held no bracketed number, and the detector then yields null
    // rather than a versionless Tomcat.
    if (version != null) {
      return new ContainerInfo(ServerType.TOMCAT, version);
    }
    return null;
  }

  /**
   * Based on "tomcat version ..." text at "RELEASE-NOTES" file
   */
  private ContainerInfo detectVeryOldVersionBasedOnTextAtReleaseNotes() {
    assertNotTomee();
    assertNotTcServer();
    assertNotNewerVersion();
    String releaseNotes = getContext().readText("RELEASE-NOTES");
    // Case-insensitive, and only the first match is used. For "Apache Tomcat Version 4.1.31",
    // group 1 is "4.1.31", the digit runs with their separating dots.
    Matcher matcher = Pattern.compile("tomcat\\s+version\\s+((\\d+\\.{0,1})+){1}", Pattern.CASE_INSENSITIVE).matcher(releaseNotes);
    if (matcher.find()) {
      String versionText = releaseNotes.substring(matcher.start(1), matcher.end(1));
      return new ContainerInfo(ServerType.TOMCAT, ServerVersion.parse(versionText));
    }
    return null;

  }

  /**
   * Returns the newest of all bracketed number groups, or null when there are none. Whitespace is
   * allowed inside the brackets, so "[ 5.0.28 ]" matches and " 5.0.28 " is handed to
   * ServerVersion.parse. A later match replaces the current result only when isNewerThan reports
   * it newer than the result's numbers.
   */
  static ServerVersion findMajorServerVersionAtReleaseNotes(String releaseNotes) {
    ServerVersion result = null;
    Matcher matcher = Pattern.compile("\\[(\\s*\\d+\\s*\\.{0,1}\\s*)+\\]").matcher(releaseNotes);
    while (matcher.find()) {
      String text = releaseNotes.substring(matcher.start(), matcher.end());
      // The substring call drops the first and last characters, which are always the brackets
      // because the regex starts and ends with them.
      ServerVersion version = ServerVersion.parse(text.substring(1, text.length() - 1));
      // The first match seeds the result, since there is nothing yet to compare against.
      if (result == null) {
        result = version;
        continue;
      }
      if (version.isNewerThan(result.getNumbers())) {
        result = version;
      }
    }
    return result;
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
