/*
 * Keeps a registry of entry points in which each registered EntryPointInfo is identified by its
 * index in a list; register hands out that index and get looks it up, both synchronized on the
 * registry.
 */
package com.talnolio.xrebel.customprofiling;

import com.talnolio.xrebel.bundled.com.google.common.base.Optional;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.profilingconf.EntryPointName;
import com.talnolio.xrebel.sdk.request.RootMethodInfo;

import java.util.ArrayList;
import java.util.List;

@Singleton
public class EntryPointInfos {

  private final List<EntryPointInfo> entryPoints = new ArrayList<EntryPointInfo>(0);

  @Inject
  public EntryPointInfos() {

  }

  /**
   * Ids start at 0 and grow by one per call; registering the same object twice gives it two ids.
   */
  public synchronized int register(EntryPointInfo entryPoint) {
    entryPoints.add(entryPoint);
    return entryPoints.size() - 1;
  }

  /**
   * An id never returned by register throws IndexOutOfBoundsException.
   */
  public synchronized EntryPointInfo get(int id) {
    return entryPoints.get(id);
  }

  public static class EntryPointInfo {

    public final String className;
    public final String methodName;
    public final String description;
    public final Optional<EntryPointName> name;
    public final RootMethodInfo rootMethod;
    public final boolean enabled;
    /** Puts this entry point's name segment in front of the name so far; no configuration sets it. */
    public final boolean prepend = false;

    public EntryPointInfo(String className, String methodName, String description, Optional<EntryPointName> name, boolean enabled) {
      this.className = className;
      this.methodName = methodName;
      this.description = description;
      this.name = name;
      this.enabled = enabled;

      // The root method label is class and method joined by a dot, e.g. Foo and run give Foo.run.
      this.rootMethod = new RootMethodInfo(className + "." + methodName, description);
    }
  }

}
