/*
 * Returns the index of the first frame that matches none of the skip rules.
 */
package com.talnolio.xrebel.sdk.io;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;

/**
 * Finds where the meaningful part of a stack trace starts, skipping leading XRebel internal frames.
 */
@Singleton
public class IOQueryStackTraceMassager {
  /**
   * Skipping stops at the first kept frame, so matching frames deeper in the stack stay. Example:
   * getStackTrace, then a frame in the sdk.io package, then an application frame gives 2. An empty
   * array or one where every frame is skipped gives 0.
   */
  public int getStackStart(StackTraceElement[] stack) {
    int j = 0;
    for (int i = 0; i < stack.length; i++) {
      StackTraceElement e = stack[i];
      boolean xrebel = (e.getClassName().startsWith("com.talnolio.xrebel.analyzer") && e.getClassName().endsWith("Spy"));
      if (xrebel || e.getMethodName().equals("getStackTrace")) {
        continue;
      } else if (e.getClassName().equals("java.lang.Thread") && e.getMethodName().equals("getStackTraceImpl")) {
        continue;
      } else if (e.getClassName().startsWith("com.talnolio.xrebel.sdk.io.")) {
        continue;
      } else if (e.getClassName().startsWith("com.talnolio.xrebel.io.")) {
        continue;
      } else if (e.getMethodName().startsWith("__xr__")) {
        continue;
      } else if (e.getFileName() != null && e.getFileName().equals("XRebel")) {
        continue;
      }

      j = i;
      break;
    }

    return j;
  }

}
