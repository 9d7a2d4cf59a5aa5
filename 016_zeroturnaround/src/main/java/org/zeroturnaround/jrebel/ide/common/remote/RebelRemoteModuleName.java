package org.zeroturnaround.jrebel.ide.common.remote;

/**
 * The id of a module on a remote server (rebel-remote.xml): groupId:artifactId when the build
 * tool gives them, else the artifact id or the IDE module name.
 */
public class RebelRemoteModuleName {

  public static String constructModuleName(String moduleName, String groupId, String artifactId) {
    // A blank artifact id (null, empty or spaces) falls back to the module name: ("web",
    // "com.acme", "shop") gives "com.acme:shop", ("web", "com.acme", "") gives "com.acme:web",
    // ("web", null, null) gives "web".
    String name = isBlank(artifactId) ? moduleName : artifactId;
    return isBlank(groupId) ? name : groupId + ":" + name;
  }

  /** Only letters, digits, '.', '-' and '_' stay; every other character becomes '_'. */
  public static String sanitizeName(String name) {
    // Keeps the length, and ':' becomes '_': "com.acme:shop" gives "com.acme_shop". Non-ASCII
    // letters stay; a null name throws.
    StringBuilder b = new StringBuilder(name.length());
    for (char c : name.toCharArray()) {
      b.append(Character.isLetterOrDigit(c) || c == '.' || c == '-' || c == '_' ? c : '_');
    }
    return b.toString();
  }

  private static boolean isBlank(String s) {
    return s == null || s.trim().isEmpty();
  }
}
