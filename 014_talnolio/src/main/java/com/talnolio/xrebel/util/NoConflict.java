package com.talnolio.xrebel.util;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.CtNewMethod;

/**
 * Names that do not clash with the application's own: member names added to instrumented classes
 * carry the agent's prefix, and application class and resource names are joined at run time from
 * pieces, so that relocating the agent's bundled libraries does not rewrite them.
 */
public final class NoConflict {

  private static final String PREFIX = "__xr__";

  private NoConflict() {
  }

  /**
   * The name of a field or method that the agent adds to an instrumented class.
   */
  public static String name(String name) {
    return PREFIX + name;
  }

  /**
   * The application class name {@code packagePrefix + "." + rest}.
   */
  public static String unshaded(String packagePrefix, String rest) {
    return packagePrefix + "." + rest;
  }

  /**
   * The application resource path {@code pathPrefix + "/" + rest}.
   */
  public static String unshadedResource(String pathPrefix, String rest) {
    return pathPrefix + "/" + rest;
  }

  /**
   * Adds a copy of the method, with its original body, to its declaring class under a name made
   * with {@link #name(String)}, and returns the copy. The caller then rewrites the original method
   * and calls the copy from it.
   */
  public static CtMethod copyMethod(CtMethod method) throws CannotCompileException {
    CtClass declaring = method.getDeclaringClass();
    String copyName = name(method.getName());
    for (int i = 1; hasMethod(declaring, copyName, method.getSignature()); i++) {
      copyName = name(method.getName() + i);
    }
    CtMethod copy = CtNewMethod.copy(method, copyName, declaring, null);
    declaring.addMethod(copy);
    return copy;
  }

  private static boolean hasMethod(CtClass clazz, String name, String descriptor) {
    for (CtMethod m : clazz.getDeclaredMethods()) {
      if (m.getName().equals(name) && m.getSignature().equals(descriptor)) {
        return true;
      }
    }
    return false;
  }
}
