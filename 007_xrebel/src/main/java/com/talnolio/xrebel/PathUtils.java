/*
 * String helpers for slash-separated paths; each method first turns backslashes into forward
 * slashes.
 */
package com.talnolio.xrebel;

public class PathUtils {

  /**
   * Returns the text after the last separator, or the whole string if there is none; "a\\b\\c.jsp"
   * gives "c.jsp", and "dir/" gives an empty string.
   */
  public static String getFileName(String fullName) {
    String temp = fullName.replace('\\', '/');
    int ndx = temp.lastIndexOf('/');
    if (ndx > -1)
      temp = temp.substring(ndx + 1);
    return temp;
  }

  public static String getParentPath(String fullName) {
    String temp = fullName.replace('\\', '/');
    int ndx = temp.lastIndexOf('/');

    if (ndx > -1) {
      String result = temp.substring(0, ndx);
      // Only one leading slash is stripped, so "/a/b.jsp" yields "a".
      if (result.startsWith("/"))
        result = result.substring(1);
      return normalizePath(result);
    }

    // A name with no separator has no parent and gets null, not an empty string.
    return null;
  }

  public static String normalizePath(String path) {
    StringBuilder temp = new StringBuilder();
    String[] parts = StringUtils.split(path, '/');
    for (int i = 0; i < parts.length; i++) {
      // A ".." drops the segment just before it and is skipped itself: "a/b/../c" gives "a/c", and
      // "a/./b" gives "a/b".
      if (i + 1 < parts.length && parts[i + 1].equals("..")) {
        i++;
        continue;
      } else if (parts[i].equals(".")) {
        continue;
      }
      if (temp.length() > 0) {
        temp.append('/');
      }
      temp.append(parts[i]);
    }
    return temp.toString();
  }

}
