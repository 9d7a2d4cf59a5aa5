/*
 * Identifies Tomcat through three detectors, in list order: the Implementation-Version in
 * lib/catalina.jar, bracketed versions in a RELEASE-NOTES*.txt file, and a "Tomcat Version" phrase
 * in a plain RELEASE-NOTES file. Each detector first rejects TomEE. The two release-notes
 * detectors also throw when catalina.jar carries a readable version, so they only accept layouts
 * the manifest detector cannot read. Rejections are InvestigatorExceptions, which the detectors
 * log and rethrow, and identifyContainer turns any Throwable into a null result.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TomcatIdentifier extends ContainerIdentifier {

  private final Collection<ContainerDetector> containerDetectors = Arrays.asList(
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

  private static final Logger log = LoggerFactory.getLogger("TomcatIdentifier");

  @Override
  public ContainerInfo identifyContainer(File directory) {
    // This stays null when super.identifyContainer throws, so a failure reaches the caller only as
    // a null result plus an error log.
    ContainerInfo containerInfo = null;
    try {
      log.debug("Checking_Tomcat");
      containerInfo = super.identifyContainer(directory);
      log.debug("Tomcat check done. Answer is " + containerInfo);
    } catch (Throwable throwable) {
      log.error("Failed check for tomcat", throwable);
    }

    return containerInfo;
  }

  private ContainerInfo detectTomcatVersion() {
    try {
      log.debug("rule_TomcatVersion");
      assertNotTomee();

      String version = HeaderValueParser.valueAfterColon(getContext().readManifestAttribute("Implementation-Version", "lib", "catalina.jar"));

      return new ContainerInfo(ServerType.TOMCAT, ServerVersion.parse(version));

    } catch (InvestigatorException ie) {
      log.debug("Server setup exception:" + ie.getMessage());
      throw ie;
    } catch (RuntimeException e) {
      log.debug("Got exception", e);
      throw e;
    }
  }

  private void assertNotTomee() {

    // The flag is inverted: a successful resolve of lib/tomee-catalina-*.jar means TomEE, and only
    // a failing resolve clears it.
    boolean result = true;
    try {
      getContext().resolve("lib", "tomee-catalina-*.jar");
    } catch (InvestigatorException ie) {
      result = false;
    }
    // Throwing, rather than returning a boolean, lets each detector reject the directory through
    // its InvestigatorException path.
    if (result) throw new InvestigatorException("It's TomEE, not Tomcat");

  }

  /**
   * Throws when lib/catalina.jar has a version, leaving that layout to the manifest rule.
   */
  private void assertNotNewerVersion() {

    // This follows the same inverted pattern as assertNotTomee: a readable catalina.jar version is
    // the failure case.
    boolean result = true;
    try {
      getContext().readManifestAttribute("Implementation-Version", "lib", "catalina.jar");
    } catch (InvestigatorException ie) {
      result = false;
    }
    if (result) throw new InvestigatorException("It's newer version of Tomcat than processing by the rule");
  }

  private ContainerInfo detectOldVersionBasedOnReleaseNotesTxt() {
    log.debug("rule_TomcatVersion_OldVersion_basedOnReleaseNotesTxt");
    try {
      assertNotTomee();
      assertNotNewerVersion();

      // The call is made only for its effect: a missing server/lib/tomcat-jk.jar throws and
      // rejects this layout.
      getContext().resolve("server", "lib", "tomcat-jk.jar");
      String releaseNotes = getContext().readText("RELEASE-NOTES*.txt");
      ServerVersion version = findMajorServerVersionAtReleaseNotes(releaseNotes);
      // Notes with no bracketed version give null rather than an exception.
      if (version == null) {
        return null;
      }
      return new ContainerInfo(ServerType.TOMCAT, version);

    } catch (InvestigatorException ie) {
      log.debug("Server setup exception:" + ie.getMessage());
      throw ie;
    } catch (RuntimeException e) {
      log.debug("Got exception", e);
      throw e;
    }
  }


  private ContainerInfo detectVeryOldVersionBasedOnTextAtReleaseNotes() {
    log.debug("rule_TomcatVersion_VeryOldVersion_basedOnTextAtReleaseNotes");
    try {
      assertNotTomee();
      assertNotNewerVersion();

      String releaseNotes = getContext().readText("RELEASE-NOTES");

      // Group 1 is the digit-and-dot run after "tomcat version". For example, "Tomcat Version
      // 3.3.2" yields "3.3.2", and a sentence-ending dot is captured too, so "Tomcat Version 4.0."
      // yields "4.0.".
      Matcher matcher = Pattern.compile("tomcat\\s+version\\s+((\\d+\\.{0,1})+){1}",
          Pattern.CASE_INSENSITIVE).matcher(releaseNotes);

      // Only the first occurrence in the notes is used.
      if (!matcher.find()) {
        return null;
      }

      String versionText = releaseNotes.substring(matcher.start(1), matcher.end(1));

      return new ContainerInfo(ServerType.TOMCAT, ServerVersion.parse(versionText));
    } catch (InvestigatorException ie) {
      log.debug("Server setup exception:" + ie.getMessage());
      throw ie;
    } catch (RuntimeException e) {
      log.debug("Got exception", e);
      throw e;
    }
  }

  /**
   * Scans every bracketed run of digits and dots, strips the brackets, and keeps whichever version
   * isNewerThan reports as newer. For example, notes containing "[4.1.31]" and then "[5.5.23]"
   * return 5.5.23, and notes with no brackets return null.
   */
  static ServerVersion findMajorServerVersionAtReleaseNotes(String releaseNotes) {
    ServerVersion result = null;

    Matcher matcher = Pattern.compile("\\[(\\s*\\d+\\s*\\.{0,1}\\s*)+\\]").matcher(releaseNotes);

    while (matcher.find()) {
      String extracted = releaseNotes.substring(matcher.start(), matcher.end());

      ServerVersion next = ServerVersion.parse(extracted.substring(1, extracted.length() - 1));
      if (result == null) {
        result = next;
      } else {
        result = next.isNewerThan(result.getNumbers()) ? next : result;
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
