/*
 * Reads a server's version from a JSON response and decides from it whether links are supported,
 * which requires version 4.5 or later. The version text is taken from the implementationVersion
 * field. When reading the JSON fails with an IOException, the error is logged and UNKNOWN is
 * returned.
 */
package com.talnolio.xrebel.couchbase.sdk;

import com.talnolio.xrebel.bundled.com.fasterxml.jackson.databind.JsonNode;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.databind.ObjectMapper;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;

public class ServerVersion {

  private static final Logger log = LoggerFactory.getLogger("Couchbase");

  /**
   * Used when the version cannot be read; it treats links as supported rather than disabling them.
   */
  public static final ServerVersion UNKNOWN = new ServerVersion("Unknown", true);

  private static final Version VERSION_4_5 = new Version("4.5");

  public final String versionString;
  public final boolean linksSupported;

  ServerVersion(String version) {
    // Link support is fixed once, at construction, by comparing against 4.5.
    this(version, new Version(version).isAtLeast(VERSION_4_5));
  }

  private ServerVersion(String version, boolean linksSupported) {
    this.versionString = version;
    this.linksSupported = linksSupported;
  }

  public static ServerVersion parseVersionResponse(InputStream is) {
    ObjectMapper mapper = new ObjectMapper();
    try {
      JsonNode versionInfo = mapper.readTree(is);
      return new ServerVersion(versionInfo.get("implementationVersion").asText());
    } catch (IOException e) {
      log.error("Failed to parse server version", e);
      return UNKNOWN;
    }
  }

  static class Version {
    private final String[] parts;

    Version(String version) {
      // Splits on a literal dot, so "4.5.1" becomes the parts 4, 5 and 1.
      parts = version.split("\\.");
    }

    /**
     * Works only for very simple cases
     */
    public boolean isAtLeast(Version other) {
      // Parts are compared as strings, character by character, not as numbers. Example: against
      // "4.5", the version "4.6.1" gives "4" equal, then "6" greater than "5", so true is
      // returned.
      for (int i = 0; i < Math.min(parts.length, other.parts.length); i++) {
        int comparison = parts[i].compareTo(other.parts[i]);
        if (comparison < 0) {
          return false;
        } else if (comparison > 0) {
          return true;
        }
      }

      // Reached when all shared parts are equal. For example, "4.5" against "4.5" returns true,
      // and "4" against "4.5" returns false.
      return this.parts.length >= other.parts.length;
    }
  }
}
