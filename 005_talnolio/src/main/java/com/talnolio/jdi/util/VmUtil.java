package com.talnolio.jdi.util;

import com.sun.jdi.ThreadReference;

import java.util.ArrayList;
import java.util.List;

/**
 * Threads of the debuggee that belong to the agent (named "rebel-..."), hidden from the debugger.
 */
public class VmUtil {

  public static List<ThreadReference> filterThreads(List<ThreadReference> threads) {
    List<ThreadReference> result = new ArrayList<>(threads.size());
    for (ThreadReference thread : threads) {
      String name;
      // Any RuntimeException from name() makes the thread count as unnamed.
      try {
        name = thread.name();
      } catch (RuntimeException e) {
        name = null;
      }
      // Unnamed threads are kept. The prefix is case-sensitive: "rebel-x" is hidden, but "Rebel-x"
      // is shown.
      if (name == null || !name.startsWith("rebel-")) {
        result.add(thread);
      }
    }
    return result;
  }
}
