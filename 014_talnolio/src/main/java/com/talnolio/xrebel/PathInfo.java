package com.talnolio.xrebel;

import java.util.Arrays;

/**
 * The segments of a request path below the web UI, e.g. "resources", "app", "activate.html".
 * The first segment names the route; the sub path is what the route itself sees.
 */
public class PathInfo {

  public final String[] segments;

  public PathInfo(String... segments) {
    // The array is kept as given, not copied.
    this.segments = segments;
  }

  public boolean isEmpty() {
    return segments.length == 0;
  }

  public int getSegmentCount() {
    return segments.length;
  }

  /**
   * The first segment, or null for an empty path.
   */
  public String getSegment() {
    return isEmpty() ? null : segments[0];
  }

  public String lastSegment() {
    return isEmpty() ? null : segments[segments.length - 1];
  }

  /**
   * The name of the route: the first segment.
   */
  public String getHandlerName() {
    return getSegment();
  }

  /**
   * The path without its first segment.
   */
  public PathInfo getSubPath() {
    // An empty path returns itself, and "resources/app/activate.html" gives "app/activate.html".
    return isEmpty() ? this : new PathInfo(Arrays.copyOfRange(segments, 1, segments.length));
  }

  /**
   * The segments that follow the first segment equal to the given one, or null when there is none.
   */
  public PathInfo subRequestAfter(String segment) {
    // When the matching segment is the last one, the result is an empty path, not null.
    for (int i = 0; i < segments.length; i++) {
      if (segments[i].equals(segment)) {
        return new PathInfo(Arrays.copyOfRange(segments, i + 1, segments.length));
      }
    }
    return null;
  }

  @Override
  public String toString() {
    // Segments are joined with '/' and no leading slash; an empty path gives "".
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < segments.length; i++) {
      if (i > 0) sb.append('/');
      sb.append(segments[i]);
    }
    return sb.toString();
  }
}
