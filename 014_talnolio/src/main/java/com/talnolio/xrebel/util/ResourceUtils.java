package com.talnolio.xrebel.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Helpers for resource URLs that point into jar files.
 */
public final class ResourceUtils {

  /**
   * Only the first separator counts. For example, "a.jar!/b.jar!/c" yields the outer a.jar.
   */
  private static final String JAR_URL_SEPARATOR = "!/";

  private ResourceUtils() {
  }

  /**
   * True for "jar:", "zip:" and "wsjar:" URLs, the forms a class loader gives for a class inside a
   * jar.
   */
  public static boolean isJarURL(URL url) {
    String protocol = url.getProtocol();
    return "jar".equals(protocol) || "zip".equals(protocol) || "wsjar".equals(protocol);
  }

  /**
   * "jar:file:/a/b.jar!/c/D.class" gives "file:/a/b.jar".
   */
  public static URL extractJarFileURL(URL jarUrl) {
    // For "jar:file:/a/b.jar!/c", getFile() returns "file:/a/b.jar!/c".
    String urlFile = jarUrl.getFile();
    int separatorIndex = urlFile.indexOf(JAR_URL_SEPARATOR);
    if (separatorIndex != -1) {
      String jarFile = urlFile.substring(0, separatorIndex);
      try {
        return new URL(jarFile);
      } catch (MalformedURLException ex) {
        // a plain path without the "file:" protocol
        if (!jarFile.startsWith("/")) {
          // For example, "C:/x.jar" fails as a URL because "C" reads as an unknown protocol, so it
          // becomes "file:/C:/x.jar".
          jarFile = "/" + jarFile;
        }
        try {
          return new URL("file:" + jarFile);
        } catch (MalformedURLException e) {
          throw new IllegalArgumentException("Not a jar URL: " + jarUrl, e);
        }
      }
    }
    // A URL without "!/" is returned unchanged.
    return jarUrl;
  }

  /**
   * The file a "file:" URL names; null for other protocols.
   */
  public static File getFile(URL url) {
    if (!"file".equals(url.getProtocol())) {
      return null;
    }
    try {
      // toURI decodes escapes, so "file:/a%20b.jar" gives "/a b.jar".
      return new File(url.toURI().getSchemeSpecificPart());
    } catch (URISyntaxException ex) {
      // Used when the URL is not a valid URI, for example one with a raw space. Here any escapes
      // stay undecoded.
      return new File(url.getFile());
    }
  }
}
