/*
 * Joins several class paths into one, asking each in list order and answering with the first hit.
 */
package com.talnolio.xrebel.cbp;

import com.talnolio.xrebel.bundled.javassist.ClassPath;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

public class CompositeClassPath implements ClassPath {

  /**
   * Public so callers can unpack the members, as SdkBytecodeProcessor does when filling a
   * ClassPool.
   */
  public final List<ClassPath> classPaths;

  public CompositeClassPath(List<ClassPath> classPaths) {
    this.classPaths = classPaths;
  }

  public InputStream openClassfile(String classname) throws NotFoundException {
    for (ClassPath classPath : classPaths) {
      try {
        InputStream inputStream = classPath.openClassfile(classname);
        if (inputStream != null) {
          return inputStream;
        }
      } catch (NotFoundException ex) {
        // A member's NotFoundException only moves the search on to the next member.
        continue;
      }
    }
    // When no member has the class, including for an empty list, the result is null rather than an
    // exception.
    return null;
  }

  public URL find(String classname) {
    for (ClassPath classPath : classPaths) {
      URL url = classPath.find(classname);
      if (url != null) {
        return url;
      }
    }
    return null;
  }

}
