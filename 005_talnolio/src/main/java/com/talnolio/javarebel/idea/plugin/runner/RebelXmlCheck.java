/*
 * Warns the user when deployed jar or war artifacts lack a rebel.xml.
 * checkRebelXmlAndDisplayNotification is the entry point: it asks the run profile reflectively for
 * its deployed artifacts, opens each existing jar or war output as a zip, and collects the names
 * of those without rebel.xml in any of three known locations. If any names are found, it sends an
 * IDE warning notification with an HTML list and writes a matching console warning. A failure on
 * one artifact is logged at debug level and does not stop the scan.
 */
package com.talnolio.javarebel.idea.plugin.runner;

import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.packaging.artifacts.Artifact;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipFile;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.common.util.HtmlUtils;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.notifications.Area;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationType;
import org.zeroturnaround.jrebel.ide.common.notifications.Repeat;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;
import org.zeroturnaround.jrebel.ide.common.utils.Pluraliser;

public class RebelXmlCheck {
  /**
   * The notification lists at most this many names by name; getMissingText summarises the rest as
   * a count.
   */
  private static final int MAX_NUMBER_OF_ARTIFACTS_LISTED = 3;
  private static final Log log = Log.getInstance(RebelXmlCheck.class);
  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(RebelXmlCheck.class);

  /**
   * Combines the artifact lookup with the zip scan and logs each offending artifact at info level
   * before returning the names.
   */
  private static List<String> getListOfDeployedArtifactsWithoutRebelXml(ExecutionEnvironment environment) {
    List<Artifact> artifacts = getDeployedArtifacts(environment.getRunProfile());
    List<String> artifactsNotContainingRebelXml = getListOfArtifactsNotContainingRebelXml(artifacts);
    for (String artifactName : artifactsNotContainingRebelXml) {
      log.info("{} did not contain rebel.xml", artifactName);
    }
    return artifactsNotContainingRebelXml;
  }

  @NotNull
  private static List<Artifact> getDeployedArtifacts(RunProfile profile) {
    try {
      // Looked up reflectively so that non-application-server profiles are simply skipped
      return (List<Artifact>)profile.getClass().getMethod("getDeployedArtifacts").invoke(profile);
    }
    catch (Throwable e) {
      log.debug("Not checking for rebel.xml as profile is not instance of CommonStrategy, but {}", profile.getClass());
      return Collections.emptyList();
    }
  }

  @NotNull
  private static List<String> getListOfArtifactsNotContainingRebelXml(@NotNull List<Artifact> artifacts){
    final List<String> list = new ArrayList<String>();

    for (Artifact artifact : artifacts) {
      try {
        // Artifacts with no output path are skipped rather than reported.
        if (artifact.getOutputFilePath() == null){
          continue;
        }

        final File file = new File(artifact.getOutputFilePath());
        // Missing files and paths not ending in jar or war are skipped; a directory whose name
        // ends in war passes this test, but ZipFile then throws and the artifact is not reported.
        if (file.exists() && (file.getAbsolutePath().endsWith("jar") || file.getAbsolutePath().endsWith("war"))) {
          boolean xmlExists = false;

          // Try-with-resources closes the zip even when the lookup throws.
          try (ZipFile zf = new ZipFile(file)) {
            // These are the usual class roots of a plain jar, a war and a Spring Boot jar; finding
            // rebel.xml at any one of them is enough.
            for (String entry : new String[] { "rebel.xml", "WEB-INF/classes/rebel.xml", "BOOT-INF/classes/rebel.xml"}) {
              if (zf.getEntry(entry) != null) {
                xmlExists = true;
                break;
              }
            }
          }

          if (!xmlExists) {
            list.add(artifact.getName());
          }
        }
      }
      catch (Exception e) {
        log.debug(e);
      }
    }

    return list;
  }

  public static void checkRebelXmlAndDisplayNotification(@NotNull ExecutionEnvironment environment) {
    final List<String> list = getListOfDeployedArtifactsWithoutRebelXml(environment);

    // An empty list means no notification and no console output.
    if (!list.isEmpty()) {
      final String text = getMissingText(list);
      UserNotifications.getInstance().startNotification(Repeat.ONCE, Area.IDE, Level.WARNING)
          .immediate()
          .setMessage(new HtmlMessageProducer("JRebel may not be configured correctly", text))
          .setType(NotificationType.INTELLIJ_ARTIFACTS_MISSING_REBEL_XML)
          .send();

      // The names are joined with a comma and space, and the word artifact is passed through
      // Pluraliser with the count.
      consoleLog.warn("Unable to find rebel.xml in {} {}. This file is required to enable JRebel reloading.",
          Pluraliser.pluralise("artifact", list.size()),
          StringUtils.join(list, ", ")
      );
    }
  }

  /**
   * Builds the HTML body: a large heading with the count, the names separated by line breaks, then
   * two command links.
   */
  private static String getMissingText(final Collection<String> strings) {
    final StringBuilder sb = new StringBuilder();

    sb.append(HtmlUtils.largeText(strings.size() + " artifact" + (strings.size() == 1 ? " is" : "s are") + " missing rebel.xml<br/>"));
    int i = 0;

    for (final Iterator<String> iterator = strings.iterator(); iterator.hasNext(); ) {
      // i is compared before it is incremented. With 5 names, names 0 to 2 are appended, then at i
      // equal to 3 the check passes because 5 is greater than 4, so "2 more artifacts..." is
      // added. With exactly 4 names all four are listed, which avoids a "1 more" line.
      if (i++ == MAX_NUMBER_OF_ARTIFACTS_LISTED && strings.size() > MAX_NUMBER_OF_ARTIFACTS_LISTED + 1) {
        sb.append(strings.size() - MAX_NUMBER_OF_ARTIFACTS_LISTED).append(" more artifacts...");
        break;
      }

      sb.append(iterator.next());

      if (iterator.hasNext()) {
        sb.append("<br>");
      }
    }

    // The link targets are command strings; the second uses the notification type's own command.
    sb.append("<br><br>")
        .append(HtmlUtils.link("openJRebelConsole", "See more"))
        .append(HtmlUtils.whiteSpace(5))
        .append(HtmlUtils.link(NotificationType.INTELLIJ_ARTIFACTS_MISSING_REBEL_XML.command, "Don't show this again"));

    return sb.toString();
  }
}
