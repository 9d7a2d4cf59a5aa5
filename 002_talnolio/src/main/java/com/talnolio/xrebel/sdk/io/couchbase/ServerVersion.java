/*
 * Holds a Couchbase server's version string and whether it supports links, which is derived by
 * comparing the version with 4.5. parseVersionResponse reads the implementationVersion field of a
 * JSON body, and an IOException while reading gives UNKNOWN.
 */
package com.talnolio.xrebel.sdk.io.couchbase;

import com.talnolio.xrebel.bundled.com.fasterxml.jackson.databind.JsonNode;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.databind.ObjectMapper;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;

public class ServerVersion
{

  private final static Logger log= LoggerFactory.getLogger("Couchbase");

  /**
   * Fallback used when the version cannot be read; it reports links as supported.
   */
  public static final ServerVersion UNKNOWN= new ServerVersion("Unknown", true);
  private static final Version VERSION_4_5= new Version("4.5");
  public final String versionString;
  public final boolean linksSupported;

  ServerVersion(String versionString)
  {
    this(versionString, new Version(versionString).isAtLeast(VERSION_4_5));
  }

  private ServerVersion(String versionString, boolean linksSupported)
  {
    this.versionString= versionString;
    this.linksSupported= linksSupported;
  }

  public static ServerVersion parseVersionResponse(InputStream content)
  {
    ObjectMapper mapper= new ObjectMapper();
    try
    {
      JsonNode root= mapper.readTree(content);
      return new ServerVersion(root.get("implementationVersion").asText());
    }
    catch (IOException e)
    {
      log.error("Failed to parse server version", e);
      return UNKNOWN;
    }
  }

  static class Version
  {

    private final String[] parts;

    Version(String versionString)
    {
      parts= versionString.split("\\.");
    }

    public boolean isAtLeast(Version other)
    {
      for (int i= 0; i < Math.min(this.parts.length, other.parts.length); i++)
      {
        // Parts are compared as strings, pair by pair, and the first difference decides: 4.1
        // against 4.5 gives false, while 5.0 against 4.5 gives true.
        int partCompare= this.parts[i].compareTo(other.parts[i]);
        if (partCompare < 0)
          return false;
        else if (partCompare > 0)
          return true;
      }
      // When all shared parts match, a version with at least as many parts wins, so 4.5.1 and 4.5
      // count as at least 4.5 but 4 does not.
      return this.parts.length >= other.parts.length;
    }

  }

}
