package com.talnolio.jrebel.remoting.io;

/**
 * Where a synchronized resource belongs on the server: on the class path or in the web root.
 */
public enum ResType {
  /**
   * Dir.containsResource compares these to keep class path and web files apart.
   */
  classpath,
  web
}
