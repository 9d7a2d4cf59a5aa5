/*
 * Resolves the name of the class a given number of frames above a caller, using one of two
 * stack-inspection routes chosen once in the constructor of the single shared instance. The
 * preferred route uses Reflection.getCallerClass. If that route throws, the fallback reads a
 * SecurityManager class context instead. Either way, the constructor counts frames up to the first
 * class whose name starts with com.talnolio, and getCallerClassName adds that calibrated offset to
 * each requested depth.
 */
package com.talnolio.xrebel.logbook;

import sun.reflect.Reflection;

public final class CallerClassFinder {

  private static final CallerClassFinder INSTANCE = new CallerClassFinder();

  private final boolean callerLookupAvailable;
  private final int callerDepthOffset;

  /**
   * Set only in the fallback path; it stays null when constructing the probe throws
   * SecurityException.
   */
  private ClassContextProbe classContextProbe;

  private CallerClassFinder() {
    int offset = 0;
    boolean hasSunReflection = true;
    // Walks up from frame 0 until the first class under the com.talnolio prefix; that frame
    // count becomes the base offset.
    try {
      while (true) {
        String className = Reflection.getCallerClass(offset).getName();
        if (className.startsWith("com.talnolio")) {
          break;
        }
        offset++;
      }
    } catch (Throwable t) {
      hasSunReflection = false;
    }

    callerLookupAvailable = hasSunReflection;
    if (!hasSunReflection) {
      offset = 0;
      try {
        classContextProbe = new ClassContextProbe();
        Class[] context = classContextProbe.getClassContext();
        while (true) {
          String className = context[offset].getName();
          if (className.startsWith("com.talnolio")) {
            break;
          }
          offset++;
        }
        // The fallback skips one frame beyond the first matching class.
        offset++;
      } catch (SecurityException se) {
        // classContextProbe not accessible
      }
    }
    // The extra one applies to both routes, so depth 0 lands one frame past the calibrated
    // position.
    callerDepthOffset = offset + 1;
  }

  /**
   * With an offset of 3, depth 0 reads frame 3. Returns null when neither route is usable.
   */
  public static String getCallerClassName(int depth) {
    if (INSTANCE.callerLookupAvailable) {
      return Reflection.getCallerClass(depth + INSTANCE.callerDepthOffset).getName();
    } else if (INSTANCE.classContextProbe != null) {
      return INSTANCE.classContextProbe.getClassContext()[depth + INSTANCE.callerDepthOffset].getName();
    }
    return null;
  }

  /**
   * Constructed only to reach the protected getClassContext, which lists the classes on the
   * current stack.
   */
  private final static class ClassContextProbe extends SecurityManager {

    @Override
    protected Class<?>[] getClassContext() {
      return super.getClassContext();
    }

  }

}
