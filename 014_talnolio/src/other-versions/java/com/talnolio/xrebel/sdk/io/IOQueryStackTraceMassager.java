/*
 * Finds the index of the first stack frame that is neither the library's own code nor
 * stack-capture machinery, so callers can skip those leading frames; a frame is skipped if any one
 * of the checks below matches.
 */
package com.talnolio.xrebel.sdk.io;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;

@Singleton
public class IOQueryStackTraceMassager {


  /**
   * An empty array falls through to return 0.
   */
  public int getStackStart(StackTraceElement[] stack) {
    for (int i = 0; i < stack.length; i++) {
      StackTraceElement el = stack[i];

      if (el.getClassName().startsWith("com.talnolio.xrebel")) {
        continue;
      }

      if (el.getMethodName().equals("getStackTrace")) {
        continue;
      }

      if (el.getClassName().equals("java.lang.Thread") && el.getMethodName().equals("getStackTraceImpl")) {
        continue;
      }

      if (el.getMethodName().startsWith("__xr__")) {
        continue;
      }
      // getFileName can be null for frames without source information, so it is checked before the
      // comparison.
      if ((el.getFileName() != null) && (el.getFileName().equals("XRebel"))) {
        continue;
      }

      return i;
    }
    // no application frame found, so the whole stack is used
    return 0;
  }
}
