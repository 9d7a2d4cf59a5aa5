package com.talnolio.xrebel.bundled.javassist;

import java.io.InputStream;
import java.net.URL;

/**
 * A <code>ClassPath</code> supplies an input stream for reading a class file.
 */
public interface ClassPath {
  /**
   * Opens a class file for reading as an input stream.
   *
   * @param classname    a fully-qualified class name.
   * @return null if the class file has not been found.
   */
  InputStream openClassfile(String classname)
    throws NotFoundException;

  /**
   * Obtains the URL of the specified class file.
   *
   * @param classname    a fully-qualified class name.
   * @return null if the class file has not been found.
   */
  URL find(String classname);

  /**
   * Closes or disconnects the class path.
   */
  default void close() {}
}
