package com.talnolio.jdi.util;

import com.sun.jdi.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * Stack locations the debugger should not show: those in methods the agent generated.
 */
public class StackFrameUtil {

  public static List<Location> filterJRebelledStringNumbers(List<Location> locations) {
    List<Location> result = new ArrayList<>(locations.size());
    for (Location location : locations) {
      // Locations without a method are kept. Order is preserved, and the input list is left
      // untouched.
      if (location.method() == null || !RebelConventions.isRebelMethodName(location.method().name())) {
        result.add(location);
      }
    }
    return result;
  }
}
