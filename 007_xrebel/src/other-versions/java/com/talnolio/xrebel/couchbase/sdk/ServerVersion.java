/*
 * Holds a Couchbase server version string and whether it is 4.5 or later, which sets
 * linksSupported. parseVersionResponse builds it from the JSON body of a versions response.
 * Version splits strings on dots and compares them part by part.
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
   * UNKNOWN reports links as supported, so an unreadable response gets the same link handling as a
   * 4.5 or later server.
   */
  public static final ServerVersion UNKNOWN = new ServerVersion("Unknown", true);
  private static final Version VERSION_4_5 = new Version("4.5");

  public final String versionString;
  public final boolean linksSupported;

  ServerVersion(String versionString) {
    this(versionString, new Version(versionString).isAtLeast(VERSION_4_5));
  }

  private ServerVersion(String versionString, boolean linksSupported) {
    this.versionString = versionString;
    this.linksSupported = linksSupported;
  }

  public static ServerVersion parseVersionResponse(InputStream inputStream) {
    ObjectMapper objectMapper = new ObjectMapper();
    try {
      JsonNode tree = objectMapper.readTree(inputStream);
      return new ServerVersion(tree.a("implementationVersion").a_4());
    } catch (IOException e) {
      log.error("Failed to parse server version", e);
    }
    return UNKNOWN;
  }

  static class Version {
    private final String[] parts;

    Version(String version) {
      this.parts = version.split("\\.");
    }

    public boolean isAtLeast(Version other) {
      // Parts compare as strings. For 4.6 against 4.5, the first parts tie and 6 beats 5, giving
      // true. For 4 against 4.5, the loop ends level and the shorter length gives false.
      for (int i = 0; i < Math.min(parts.length, other.parts.length); i++) {
        int comparison = parts[i].compareTo(other.parts[i]);
        if (comparison < 0) {
          return false;
        } else if (comparison > 0) {
          return true;
        }
      }
      return parts.length >= other.parts.length;
    }
  }
}
