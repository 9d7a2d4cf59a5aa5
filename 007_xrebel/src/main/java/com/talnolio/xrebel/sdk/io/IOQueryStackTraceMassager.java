/*
 * Finds where the application's part of a captured stack trace begins by skipping the frames that
 * belong to the Java agent's own instrumentation.
 */
package com.talnolio.xrebel.sdk.io;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;

@Singleton
public class IOQueryStackTraceMassager {
  /**
   * Scans from the top of the array and returns the index of the first frame that matches none of
   * the skip rules. For example, [Thread.getStackTrace, com.talnolio.xrebel.analyzer.FooSpy,
   * app.Main.run] gives 2. If every frame matches, or the array is empty, it returns 0, so the
   * whole trace is kept.
   */
  public int getStackStart(StackTraceElement[] stackTrace) {
    for (int i = 0; i < stackTrace.length; i++) {
      final StackTraceElement frame = stackTrace[i];
      // Get rid of stuff from Java agent itself
      if (
          (frame.getClassName().startsWith("com.talnolio.xrebel.analyzer") && frame.getClassName().endsWith("Spy"))
              || frame.getMethodName().equals("getStackTrace")
              || (frame.getClassName().equals("java.lang.Thread") && frame.getMethodName().equals("getStackTraceImpl"))
              || frame.getClassName().startsWith("com.talnolio.xrebel.sdk.io.")
              || frame.getClassName().startsWith("com.talnolio.xrebel.io.")
              || frame.getMethodName().startsWith("__xr__")
              || (frame.getFileName() != null && frame.getFileName().equals("XRebel"))
         )
        continue; // This stack frame is related to XRebel, continue

      return i;
    }

    return 0;
  }
}
