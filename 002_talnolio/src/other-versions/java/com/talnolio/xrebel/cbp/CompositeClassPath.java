/*
 * Chains class paths and returns the first non-null result, searching in list order. A
 * NotFoundException from one entry is swallowed so the search continues, and openClassfile returns
 * null rather than throwing when no entry has the class. close closes every entry in order.
 */
package com.talnolio.xrebel.cbp;

import com.talnolio.xrebel.bundled.javassist.ClassPath;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

public class CompositeClassPath implements ClassPath {

  public final List<ClassPath> paths;

  public CompositeClassPath(List<ClassPath> paths) {
    this.paths = paths;
  }

  public InputStream openClassfile(String classname) throws NotFoundException {
    for (ClassPath cp : paths) {
      try {
        InputStream stream = cp.openClassfile(classname);
        if (stream != null) {
          return stream;
        }
      } catch (NotFoundException e) {
      }
    }
    return null;
  }

  public URL find(String classname) {
    for (ClassPath cp : paths) {
      URL url = cp.find(classname);
      if (url != null) return url;
    }
    return null;
  }

  public void close() {
    for (ClassPath cp : paths) {
      cp.close();
    }
  }
}
