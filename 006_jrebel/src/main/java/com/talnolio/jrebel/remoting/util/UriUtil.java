package com.talnolio.jrebel.remoting.util;

import java.net.URI;
import java.net.URISyntaxException;

public class UriUtil {

  /**
   * The root of the URI's host: "http://host:8080/app/x" gives "http://host:8080/". Returns null
   * for null or a URI without scheme or host.
   */
  public static URI reduceToRootPath(URI uri) {
    if (uri == null || uri.getScheme() == null || uri.getHost() == null) {
      return null;
    }
    try {
      // User info, query and fragment are dropped, and a port of -1 stays absent.
      return new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(), "/", null, null);
    } catch (URISyntaxException e) {
      return null;
    }
  }

  /** Appends a path to the URI's path: ("http://h/app", "x/y") gives "http://h/app/x/y". */
  public static URI appendPath(URI uri, String path) {
    String base = uri.toString();
    // Only one trailing slash is removed, which avoids a doubled separator.
    if (base.endsWith("/")) {
      base = base.substring(0, base.length() - 1);
    }
    // URI.create throws IllegalArgumentException for characters the URI grammar rejects.
    return URI.create(base + "/" + path);
  }
}
