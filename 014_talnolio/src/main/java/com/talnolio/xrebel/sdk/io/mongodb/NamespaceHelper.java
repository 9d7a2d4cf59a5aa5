/*
 * Removes everything up to and including the first dot of a namespace string.
 */
package com.talnolio.xrebel.sdk.io.mongodb;

public class NamespaceHelper {
  public static String dropFirst(String namespace) {
    int dotIx = namespace.indexOf('.');
    // "app.users" becomes "users". With no dot, or only a trailing dot, the input is returned
    // unchanged.
    return dotIx > -1 && dotIx + 1 < namespace.length()
        ? namespace.substring(dotIx + 1)
        : namespace;
  }
}
