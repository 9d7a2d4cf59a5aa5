/*
 * Reads single main-manifest attributes from a jar, such as specification or implementation title
 * and version or a custom implementation attribute, and formats compact build timestamps for
 * display. Every getter goes through getJarManifestEntry, which opens the jar, reads one attribute
 * and closes it again, so each call reopens the file. Any failure yields null.
 */
package org.zeroturnaround.common.util;

import java.io.File;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.Version;

public class JarUtil {

  private static final Attributes.Name JREBEL_IMPLEMENTATION = new Attributes.Name("JRebel-Implementation");

  public static String getJarSpecificationTitle(File file) {
    return getJarManifestEntry(file, Attributes.Name.SPECIFICATION_TITLE);
  }

  public static String getJarImplementationTitle(File file) {
    return getJarManifestEntry(file, Attributes.Name.IMPLEMENTATION_TITLE);
  }

  public static String getJRebelImplementation(File file) {
    return getJarManifestEntry(file, JREBEL_IMPLEMENTATION);
  }

  @NotNull
  public static Version getJarSpecificationVersion(File file) {
    String specVer = getJarSpecificationVersionString(file);
    // A missing, unreadable or blank version maps to 0.0.0, so this method never returns null.
    if (specVer == null || "".equals(specVer.trim())) {
      return new Version("0.0.0");
    }
    else {
      return new Version(specVer);
    }
  }

  public static String getJarSpecificationVersionString(File file) {
    return getJarManifestEntry(file, Attributes.Name.SPECIFICATION_VERSION);
  }

  public static String getJarImplementationVersionString(File file) {
    return getJarManifestEntry(file, Attributes.Name.IMPLEMENTATION_VERSION);
  }

  @NotNull
  public static String jrebelBuildTimestamp2HumanView(@Nullable String dateTime) {
    String result = "";
    if (dateTime != null) {
      // The anchors ^ and $ make find behave as a full match on exactly twelve digits. These are
      // split as yyyyMMddHHmm into yyyy-MM-dd HH:mm.
      Pattern timestampPattern = Pattern.compile("^(\\d\\d\\d\\d)(\\d\\d)(\\d\\d)(\\d\\d)(\\d\\d)$");
      Matcher matcher = timestampPattern.matcher(dateTime);
      if (matcher.find()) {
        return matcher.group(1) + '-' + matcher.group(2) + '-' + matcher.group(3) + ' ' + matcher.group(4) + ':' + matcher.group(5);
      }
      else {
        // Input that is not exactly twelve digits is returned unchanged, and null input gives the
        // empty string.
        result = dateTime;
      }
    }
    return result;
  }

  private static String getJarManifestEntry(File file, Attributes.Name field) {
    try (JarFile jar = new JarFile(file)) {
      // getManifest returns null for a jar without a manifest. The NullPointerException that
      // follows is caught below, and the method returns null.
      java.util.jar.Attributes manifest = jar.getManifest().getMainAttributes();
      return manifest.getValue(field);
    }
    catch (Exception e) {
      // unreadable jar or missing manifest: no entry
    }
    return null;
  }

}
