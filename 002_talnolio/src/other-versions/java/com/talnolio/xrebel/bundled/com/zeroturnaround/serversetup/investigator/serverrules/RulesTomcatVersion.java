/*
 * Detects plain Tomcat in three ways, held in this order. The first reads Implementation-Version
 * from lib/catalina.jar. The second takes the highest bracketed version in a RELEASE-NOTES*.txt
 * file. The third takes the first "Tomcat Version" line of a file named RELEASE-NOTES. Every
 * detector first throws if a tomee-catalina jar is in lib, and the two release-notes detectors
 * also throw when server/lib/catalina.jar carries an Implementation-Version.
 */
package com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.serverrules;

import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ContainerInfo;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ContainerRule;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ServerDSLContext;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ServerType;
import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ServerVersion;
import com.talnolio.xrebel.XRebelException;

import java.util.Arrays;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Collects all the rule logic for detecting Tomcat container versions.
 */
public class RulesTomcatVersion extends ContainerRule {

  private final Collection<ContainerDetector> containerDetectors = Arrays.asList(
      (ContainerDetector)new ContainerDetector() {
        public ContainerInfo detect() {
          return RulesTomcatVersion.this.detectVersion();
        }
      },
      (ContainerDetector)new ContainerDetector() {
        public ContainerInfo detect() {
          return RulesTomcatVersion.this.detectOldVersionBasedOnReleaseNotesTxt();
        }
      },
      (ContainerDetector)new ContainerDetector() {
        public ContainerInfo detect() {
          return RulesTomcatVersion.this.detectVeryOldVersionBasedOnTextAtReleaseNotes();
        }
      }
  );

  private ContainerInfo detectVersion() {
    assertNotTomee();

    // Navigation starts afresh here because assertNotTomee has just reset the context; the version
    // text is parsed without trimming.
    String version =
        getContext().path(new String[] {"lib"}).jarEntry("catalina.jar!META-INF/MANIFEST.MF")
            .attribute("Implementation-Version").valueAfter(':');
    
    return new ContainerInfo(getContext().getServerRoot(), ServerType.TOMCAT, ServerVersion.parse(version), null);
  }

  private void assertNotTomee() {
    boolean detcted = false;
    try {
      getContext().path(new String[] { "lib" }).jarEntry("tomee-catalina-*.jar!META-INF/MANIFEST.MF");
      detcted = true;
    } catch (XRebelException xre) {
      // It's not TomEE, continue
    } finally {
      // Resetting in finally puts the context back to its start whether or not the TomEE jar was
      // found, so the caller's next lookup does not begin where this probe left off.
      getContext().reset();
    }
    if (detcted) {
      throw new XRebelException("It's TomEE, not Tomcat");
    }
    
  }
  
  private void assertNotNewerVersion() {
    boolean detected = false;
    try {
      // Control reaches the next line only if both the jar entry and its attribute were found; a
      // failed lookup throws XRebelException, which is caught below.
      getContext().path("server", "lib").jarEntry("catalina.jar!META-INF/MANIFEST.MF").attribute("Implementation-Version");
      detected = true;
    } catch(XRebelException e) {
      // not a newer version, the rule may apply
    }
    if(detected) // we have detected a newer version and so the rule does not match
      throw new XRebelException("It's newer version of Tomcat than processing by the rule");
  }
  
  private ContainerInfo detectOldVersionBasedOnReleaseNotesTxt() {
    assertNotTomee();
    assertNotNewerVersion();
    // tomcat-jk.jar must be present before the release notes are read, so that file alone does not
    // identify Tomcat.
    getContext().path("tomcat-jk.jar"); // checking it, so RELEASE-NOTES will lead us to Tomcat
    String releaseNoteContent = getContext().reset().file("RELEASE-NOTES*.txt").content();
    ServerVersion version = findMajorServerVersionAtReleaseNotes(releaseNoteContent);
    if (version != null) {
      return new ContainerInfo(getContext().getServerRoot(), ServerType.TOMCAT, version, null);
    }
    return null;
  }
  
  private ContainerInfo detectVeryOldVersionBasedOnTextAtReleaseNotes() {
    assertNotTomee();
    assertNotNewerVersion();
    //Tomcat Version 4.1.30
    //Tomcat Version 5.0.16
    String content = getContext().reset().file("RELEASE-NOTES").content();
    // The match is case-insensitive, so "Tomcat Version 5.0.16" gives group 1 = "5.0.16"; the
    // optional dot also captures a sentence-ending period, as in "4.1.30.".
    Pattern pattern = Pattern.compile("tomcat\\s+version\\s+((\\d+\\.{0,1})+){1}", Pattern.CASE_INSENSITIVE);
    Matcher matcher = pattern.matcher(content);
    // Returns on the first match, so only the first "Tomcat Version" line counts.
    while (matcher.find()) {
      String version = content.substring(matcher.start(1),matcher.end(1));
      return new ContainerInfo(getContext().getServerRoot(), ServerType.TOMCAT, ServerVersion.parse(version), null);
    }
    return null;
  }
  
  /**
   * Detects the major version according to the highest version found within
   * the [] parenthesised values of the release notes text.
   * 
   * @param releaseNoteContent content of the release notes text file
   * @return the highest version found, or null if none was found
   */
  static ServerVersion findMajorServerVersionAtReleaseNotes(String releaseNoteContent) {
    // Matches brackets that hold only digits and optional dots, with spaces allowed, such as
    // [5.5.23] or [ 6 . 0 ]; brackets that hold letters, like [rc1], do not match.
    Pattern pattern = Pattern.compile("\\[(\\s*\\d+\\s*\\.{0,1}\\s*)+\\]");
    Matcher matcher = pattern.matcher(releaseNoteContent);
    ServerVersion fresherVersion = null;
    while(matcher.find()) {
      // we extract version at square brackets
      String versionWithBrakets = releaseNoteContent.substring(matcher.start(), matcher.end());
      // Cuts off the two brackets, so [5.5.23] becomes 5.5.23 before parsing.
      String versionString = versionWithBrakets.substring(1, versionWithBrakets.length() - 1);
      ServerVersion serverVersion = ServerVersion.parse(versionString);
      if (fresherVersion == null) {
        fresherVersion = serverVersion;
      } else {
        // The kept version is replaced only when isNewerThan says so, so equal versions keep the
        // first one seen; text with no bracketed numbers leaves null.
        fresherVersion = serverVersion.isNewerThan(fresherVersion.getNumbers()) ? serverVersion : fresherVersion;
      }
    }
    return fresherVersion;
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
